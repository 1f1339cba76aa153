package tech.lorvovio.android.id_guard.me

/**
 * Throws a NullPointerException when backupSourceFile is null, so call it only after a source file
 * is chosen.
 */
internal fun parseBackupContainerIndex(restoreData: RestoreData) =
    BackupData.parseContainerIndex(restoreData.backupSourceFile!!)
