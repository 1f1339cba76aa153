package tech.lorvovio.android.id_guard.me

import java.io.File
import net.lingala.zip4j.ZipFile

/**
 * Opens the archive with the master password as its password and extracts everything into the
 * directory.
 */
internal fun extractZipWithPassword(file: File, masterPassword: String, directory: File) {
    val zipFile = ZipFile(file, masterPassword.toCharArray())
    zipFile.extractAll(directory.path)
}
