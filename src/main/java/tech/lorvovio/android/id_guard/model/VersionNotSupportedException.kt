/*
 * Declares an exception type carrying no message, cause or extra data of its own.
 */
package tech.lorvovio.android.id_guard.model

class VersionNotSupportedException : Exception()
