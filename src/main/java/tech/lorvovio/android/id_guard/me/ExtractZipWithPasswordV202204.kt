/*
 * Opens the given archive file with the master password via zip4j and extracts all entries into
 * the directory.
 */
package tech.lorvovio.android.id_guard.me

import java.io.File
import net.lingala.zip4j.ZipFile

internal fun extractZipWithPasswordV202204(
    zipFile: File,
    masterPassword: String,
    directory: File
) {
    val file = ZipFile(zipFile, masterPassword.toCharArray())
    file.extractAll(directory.path)
}
