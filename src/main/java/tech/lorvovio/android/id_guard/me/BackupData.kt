package tech.lorvovio.android.id_guard.me

import com.opencsv.CSVWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * Builds parameters that write one entry encrypted with 256-bit AES; a password must still be
 * supplied to the zip file for the entry to be written.
 */
fun makeEncryptedZipParameters(filePath: String): ZipParameters =
    ZipParameters().apply {
        isIncludeRootFolder = false
        // The entry is named by the caller's path instead of the source file name, and the root
        // folder is left out of that name.
        fileNameInZip = filePath
        isEncryptFiles = true
        encryptionMethod = EncryptionMethod.AES
        aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
    }

fun makeZipParameters(filePath: String): ZipParameters =
    ZipParameters().apply {
        isIncludeRootFolder = false
        fileNameInZip = filePath
    }

/**
 * Uses the default separator, quote and escape characters with CRLF line endings, as RFC 4180
 * requires.
 */
fun makeRfc4180CsvWriter(outputStream: OutputStream): CSVWriter =
    CSVWriter(OutputStreamWriter(outputStream), CSVWriter.DEFAULT_SEPARATOR,
        CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, "\r\n")

fun File.writeCsv(header: Array<String>, rows: List<Array<String>>) {
    // use closes the writer, which flushes buffered rows and closes the file stream, even if a
    // write throws.
    makeRfc4180CsvWriter(FileOutputStream(this)).use {
        it.writeNext(header)
        rows.forEach { row -> it.writeNext(row) }
    }
}

// Missing values become empty cells
fun makeRow(vararg values: String?): Array<String> = values.map { it ?: "" }.toTypedArray()
