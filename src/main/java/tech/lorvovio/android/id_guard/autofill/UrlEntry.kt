package tech.lorvovio.android.id_guard.autofill

/**
 * One named URL of an account, sent to the browser extension with the account.
 */
data class UrlEntry(
    val name: String,
    val url: String,
)
