/*
 * Holds the username, password and one-time password for a fill, plus an optional app name and URL
 * entries.
 */
package tech.lorvovio.android.id_guard.autofill

data class UsernamePassword(
    val username: String?,
    val password: String?,
    val oneTimePassword: String?,
    val appName: String? = null,
    val urls: List<UrlEntry>? = null,
)
