/*
 * Gives TagFilterView a case-insensitive order for tag names, ranking them by the unsigned bytes
 * of their encodings.
 */
@file:JvmName("TagFilterViewKt")

package tech.lorvovio.android.id_guard

import java.nio.charset.Charset

import kotlin.math.min

/**
 * 按汉字的 GB18030 编码排序（不区分大小写）
 */
fun List<String>.sortByChinese(): List<String> {
    // Both strings are re-encoded on every comparison.
    return this.sortedWith() { a, b ->
        a.uppercase().toChineseEncoding().compareTo(b.uppercase().toChineseEncoding())
    }
}

/**
 * 将字符串转化为 GB18030 编码的字节，失败时使用 UTF-8
 */
fun String.toChineseEncoding(): ByteArray {
    val gb18030: ByteArray
    try {
        val cs = Charset.forName("GB18030")
        gb18030 = this.toByteArray(cs)
    } catch (e: Throwable) {
        return this.toByteArray()
    }
    return gb18030
}

/**
 * 按无符号字节逐个比较两个 ByteArray
 */
fun ByteArray.compareTo(other: ByteArray): Int {
    for (i in 0 until min(this.size, other.size)) {
        if (this[i] != other[i]) {
            // Unsigned, so bytes from 0x80 upward sort after ASCII bytes.
            return (this[i].toUByte().compareTo(other[i].toUByte()))
        }
    }
    // A strict prefix sorts first; for example, [0x41] against [0x41, 0x42] gives -1.
    return (this.size - other.size)
}
