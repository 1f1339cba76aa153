/*
 * Holds editor input type constants. contains() accepts only the five string names, so any other
 * string gives false, and the integer constants are never matched.
 */
package tech.lorvovio.android.id_guard.model

class EditorInputType(
) {
  companion object {
    const val default = "default"
    const val textPassword = 129
    const val URL = "URL"
    const val numberPad = "numberPad"
    const val emailAddress = "emailAddress"
    const val phonePad = "phonePad"
    const val numberPassword = 18

    fun contains(type: String): Boolean {
      return when(type) {
        default, URL, numberPad, emailAddress, phonePad -> true
        else -> false
      }
    }
  }
}
