/*
 * Opens this file as a password-protected zip4j archive and extracts all its entries into the
 * directory.
 */
package tech.lorvovio.android.id_guard.me

import java.io.File
import net.lingala.zip4j.ZipFile

internal fun File.unzipWithPassword(masterPassword: String, directory: File) {
    val zipFile = ZipFile(this, masterPassword.toCharArray())
    zipFile.extractAll(directory.path)
}
