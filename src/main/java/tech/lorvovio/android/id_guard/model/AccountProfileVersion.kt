/*
 * Lists known profile versions; make parses stored text into one.
 */
package tech.lorvovio.android.id_guard.model

enum class AccountProfileVersion(val value: Int) {
    v0(0),
    unsupportedVersion(99999999),
    v20190624(20190624),
    v20190714(20190714),
    v20190731(20190731),
    v20191009(20191009);

    companion object {
        fun make(value: String): AccountProfileVersion? {
            return if (value.isEmpty()) v0
            else {
                try {
                    // Skips the first character before parsing, so "v20190714" gives v20190714;
                    // unparsable or unknown numbers give null.
                    values().firstOrNull { it.value == value.drop(1).toInt() }
                } catch (e: IllegalArgumentException) { null }
            }
        }
    }
}
