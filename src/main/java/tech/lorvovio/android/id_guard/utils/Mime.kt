/*
 * Shared MIME type strings for generic binary and ZIP content.
 */
package tech.lorvovio.android.id_guard.utils

object Mime {
    const val binary = "application/octet-stream"
    const val zip = "application/zip"
}
