/*
 * Wraps the system ClipboardManager obtained through the application context. Each method does
 * nothing, or returns null, when the service is unavailable. copySensitive marks a clip with the
 * IS_SENSITIVE extra, which Android 13 and later use to hide the clip's preview. clear overwrites
 * the clip instead of removing it.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.core.content.ContextCompat
import tech.lorvovio.android.id_guard.model.IdGuardApplication

object Clipboard {
    private fun getClipboardManager(): ClipboardManager? {
        return ContextCompat.getSystemService(
            IdGuardApplication.context,
            ClipboardManager::class.java
        )
    }

    fun copy(text: String) {
        getClipboardManager()?.let {
            it.setPrimaryClip(ClipData.newPlainText(null, text))
        }
    }

    fun copySensitive(text: String) {
        getClipboardManager()?.let {
            val clip = ClipData.newPlainText(null, text)

            clip.description.extras = PersistableBundle().apply {
                // The key is the string value of ClipDescription.EXTRA_IS_SENSITIVE, a constant
                // only available from API 33, and both branches write it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                } else {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
            }

            it.setPrimaryClip(clip)
        }
    }

    fun clear() {
        // The clip is replaced with a single space rather than emptied, so getText then returns "
        // ".
        copy(" ")
    }

    fun addClipboardListener(listener: ClipboardManager.OnPrimaryClipChangedListener) {
        getClipboardManager()?.let {
            it.addPrimaryClipChangedListener(listener)
        }
    }

    fun removeClipboardListener(listener: ClipboardManager.OnPrimaryClipChangedListener) {
        getClipboardManager()?.let {
            it.removePrimaryClipChangedListener(listener)
        }
    }

    fun getText(): String? {
        // Only the first item is read; the result is null when there is no service, no clip or no
        // item text.
        return getClipboardManager()?.primaryClip?.getItemAt(0)?.text?.toString()
    }
}
