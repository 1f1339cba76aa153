/*
 * Top-level helpers for assertions, asset URLs, pinyin initials, toasts, conditional values,
 * lazily built broadcast receivers and bit-flag tests. None of them keeps state between calls.
 */
@file:JvmName("UtilityKt")

package tech.lorvovio.android.id_guard.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination

@Suppress("NOTHING_TO_INLINE")
inline fun _assert(condition: Boolean) {
    if (!condition) {
        // Throws an Error directly, so the check runs whether or not JVM assertions are enabled.
        throw Error("assert failed!")
    }
}

inline fun makeLocalizedAssetUrl(language: String, path: String): String {
    return "file:///android_asset/$language/$path.html"
}

/**
 * Covers the CJK Unified Ideographs range U+4E00 to U+9FA5 only.
 */
fun Char.isChinese(): Boolean = this in '\u4E00'..'\u9fa5'

/**
 * Returns the lowercase first letter of the character's first toneless reading, so a reading of
 * "zhong" gives "z". Non-Chinese characters, characters with no reading and a rejected format all
 * return the character itself.
 */
inline fun Char.toPinyin(): String {
    if (!isChinese()) {
        return this.toString()
    }

    val format = HanyuPinyinOutputFormat().also {
        it.caseType = HanyuPinyinCaseType.LOWERCASE
        it.toneType = HanyuPinyinToneType.WITHOUT_TONE
    }

    return try {
        val pinyin = PinyinHelper.toHanyuPinyinStringArray(this, format)
        pinyin.firstOrNull()?.substring(0, 1) ?: this.toString()
    } catch (e: BadHanyuPinyinOutputFormatCombination) {
        this.toString()
    }
}

inline fun Context.showToast(text: String, duration: Int) {
    Toast.makeText(this, text, duration).show()
}

inline fun Context.showToast(resourceId: Int, duration: Int) = showToast(getString(resourceId), duration)

/**
 * Returns the block's result when true, or null when false.
 */
inline fun <T> Boolean.then(block: () -> T): T? = if (this) block() else null

/**
 * Wrapping the receiver in lazy builds it on first access and then reuses it, so one instance can
 * be both registered and unregistered.
 */
inline fun makeBroadcastReceiver(crossinline action: () -> Unit) = lazy {
    object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            action()
        }
    }
}

/**
 * Parsed as (this and flag) == flag, so every bit of flag must be set: 6.hasFlag(4) is true and
 * 6.hasFlag(5) is false. A flag of 0 is always true.
 */
fun Int.hasFlag(flag: Int) = this and flag == flag
