/*
 * Enumerates four character categories: numbers, letters, symbols and emoji.
 */
package tech.lorvovio.android.id_guard.model

enum class PasswordCharset {
    Number,
    Letter,
    Symbol,
    Emoji,
}
