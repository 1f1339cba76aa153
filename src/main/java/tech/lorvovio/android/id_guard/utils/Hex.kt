/*
 * Converts between byte arrays and lowercase two-digit hex strings.
 */
package tech.lorvovio.android.id_guard.utils

fun String.decodeHex(): ByteArray {
    val chars = this.toCharArray()
    require(
        chars.size % 2 == 0
                && chars.all { Character.digit(it, 16) != -1 }
    ) {
        "Illegal hexadecimal string, length ${chars.size}"
    }

    val bs = ByteArray(chars.size / 2)
    for (i in bs.indices) {
        val idx = i * 2
        // Example: "ff" gives (15 shl 4) or 15 = 255, which toByte stores as -1; require has
        // already rejected odd lengths and non-hex characters.
        bs[i] = ((Character.digit(chars[idx], 16) shl 4)
                or Character.digit(chars[idx + 1], 16) and 0xFF).toByte()
    }
    return bs
}

val ByteArray.hexString: String
    get() {
        val sb = StringBuilder()
        for (b in this) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
