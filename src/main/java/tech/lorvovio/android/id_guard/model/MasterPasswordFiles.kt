/*
 * MIME type and file extensions for master password files and key files.
 */
package tech.lorvovio.android.id_guard.model

object MasterPasswordFiles {
    const val masterPasswordFileMime = "application/x-master-password-key"
    const val masterPasswordFileExtension = "igompfile"
    const val masterPasswordKeyFileExtension = "igompkey"
}
