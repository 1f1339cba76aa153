/*
 * Shared constants for backup password file extensions and the MIME type that AttachmentInfo
 * compares against.
 */
package tech.lorvovio.android.id_guard.model

object BackupPasswordFiles {
    const val backupPasswordFileExtension = "igobpfile"
    const val backupPasswordFileMime = "application/x-backup-password-key"
    const val backupPasswordKeyFileExtension = "igobpkey"
}
