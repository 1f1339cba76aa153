/*
 * Parses the backup container index from the restore source file, which must be non-null.
 */
package tech.lorvovio.android.id_guard.me

internal fun loadBackupIndex(restoreData: RestoreData) =
    BackupData.parseContainerIndex(restoreData.backupSourceFile!!)
