/*
 * Extracts every entry of an already-opened zip4j archive into the given directory.
 */
package tech.lorvovio.android.id_guard.me

import java.io.File
import net.lingala.zip4j.ZipFile

internal fun extractZipToDirectory(zipFile: ZipFile, directory: File) {
    zipFile.extractAll(directory.absolutePath)
}
