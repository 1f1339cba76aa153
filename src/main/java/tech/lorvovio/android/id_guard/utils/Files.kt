/*
 * Helpers for turning shared or picked content into local files. Names are resolved by querying
 * the content provider through queryColumn, with several fallbacks, and content is copied into a
 * file; text files are opened with a guessed charset. Small File extensions build child paths,
 * write and read text, and create directories. Two logging functions dump an Intent and the first
 * provider row for a Uri.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Returns the number of bytes copied, or null when the resolver gives no stream; use closes both
 * streams, and an existing target file is overwritten.
 */
fun Context.copyContent(uri: Uri, to: File): Long? {
    return contentResolver.openInputStream(uri)?.use { stream ->
        FileOutputStream(to).use { stream.copyTo(it) }
    }
}

private fun isChromeExportedPasswordsFile(uri: Uri): Boolean {
    if (uri.authority != "com.android.chrome.FileProvider") {
        return false
    }

    return uri.path?.startsWith("/passwords/") ?: false
}

/**
 * The name is tried in this order: display name, the file part of the DATA column, the Uri's last
 * segment, then the title plus an extension looked up from the intent's MIME type, and finally
 * noname. Chrome password exports, matched by authority and a /passwords/ path, skip all of this
 * and become chrome.csv.
 */
fun Context.getReceivedFileName(intent: Intent, uri: Uri): String {
    if (isChromeExportedPasswordsFile(uri)) {
        return "chrome.csv"
    }
    return queryColumn(uri, OpenableColumns.DISPLAY_NAME)
        ?: run {
            queryColumn(uri, MediaStore.MediaColumns.DATA)?.let { File(it).name }
                ?: uri.lastPathSegment?.let { File(it).name }
                ?: run {
                    queryColumn(uri, MediaStore.MediaColumns.TITLE)?.let {
                        val ext = MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(intent.type)
                        "$it.$ext"
                    } ?: "noname"
                }
        }
}

/**
 * Uses the same chain without the Chrome and title steps, and returns null only when the intent
 * has no data Uri.
 */
fun Context.getPickedFileName(intent: Intent): String? {
    val uri = intent.data ?: return null

    return queryColumn(uri, OpenableColumns.DISPLAY_NAME)
        ?: run {
            queryColumn(uri, MediaStore.MediaColumns.DATA)?.let { File(it).name }
                ?: run { uri.lastPathSegment?.let { File(it).name } ?: "noname" }
        }
}

/**
 * Non-content Uris return null without a query. Otherwise all columns are requested and only the
 * first row is read, so an empty cursor or a missing column also gives null.
 */
private fun Context.queryColumn(uri: Uri, columnName: String): String? {
    if (uri.scheme != "content") return null

    // Any failure while querying the provider is treated as "no value"
    try {
        val cursor = contentResolver.query(uri, null, null, null, null)

        cursor?.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex(columnName)
                if (columnIndex >= 0) {
                    return it.getString(columnIndex)
                }
            }
        }
    } catch (e: Throwable) {
    }

    return null
}

fun debugIntent(intent: Intent) {
    Log.d("debugIntent", "intent ${intent.action} schema ${intent.scheme} data ${intent.data}")
    Log.d("debugIntent", "categories ${intent.categories}")
    Log.d("debugIntent", "component ${intent.component}")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Log.d("debugIntent", "identifier ${intent.identifier}")
    }
    Log.d("debugIntent", "package ${intent.getPackage()}")
    Log.d("debugIntent", "type ${intent.type}")
    intent.extras?.let {
        for (name in it.keySet()) {
            Log.d("debugIntent", "intent extra $name -> ${intent.extras!![name]}")
        }
    }
}

/**
 * Logs only the first row; null fields are skipped and blobs are printed through hexString.
 */
fun Context.debugUri(uri: Uri) {
    Log.d("debugUri", "authority ${uri.authority}")
    Log.d("debugUri", "path ${uri.path}")

    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            for (name in cursor.columnNames) {
                val idx = cursor.getColumnIndex(name)
                when (cursor.getType(idx)) {
                    Cursor.FIELD_TYPE_NULL -> {
                    }

                    Cursor.FIELD_TYPE_INTEGER ->
                        Log.d("debugUri", "resolved int   $name -> ${cursor.getInt(idx)}")

                    Cursor.FIELD_TYPE_FLOAT ->
                        Log.d("debugUri", "resolved float $name -> ${cursor.getFloat(idx)}")

                    Cursor.FIELD_TYPE_STRING ->
                        Log.d("debugUri", "resolved text  $name -> '${cursor.getString(idx)}'")

                    Cursor.FIELD_TYPE_BLOB ->
                        Log.d("debugUri", "resolved blob  $name -> ${cursor.getBlob(idx).hexString}")

                    else ->
                        Log.d("debugUri", "resolved $name -> type ${cursor.getType(idx)}")
                }
            }
        }
    }
}

// Picks the first charset that decodes the whole content, falling back to UTF-8
private fun detectEncoding(bs: ByteArray): Charset {
    // Decoders from newDecoder report malformed input by throwing, so the first charset whose
    // decode completes is returned.
    for (encoding in listOf(
        Charsets.UTF_8,
        Charsets.US_ASCII,
        charset("GBK"),
    )) {
        try {
            encoding.newDecoder().decode(ByteBuffer.wrap(bs))
            return encoding
        } catch (e: Throwable) {
        }
    }
    return Charsets.UTF_8
}

/**
 * Reads the whole file into memory. Files under 25 bytes use the platform default charset; longer
 * ones drop a leading UTF-8 BOM from the stream, while detection still sees all the bytes.
 */
fun File.makeEncodedInputStreamReader(): InputStreamReader {
    val bs = this.readBytes()
    if (bs.size < 25) {
        return InputStreamReader(bs.inputStream())
    }

    // Skip a UTF-8 byte order mark if present
    val bom = listOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    val offset: Int = if (bs.take(bom.size) == bom) bom.size else 0
    return InputStreamReader(
        bs.inputStream(offset, bs.size - offset),
        detectEncoding(bs),
    )
}

/**
 * Throws FileNotFoundException unless the receiver is an existing directory; the child itself need
 * not exist.
 */
fun File.addingFile(name: String): File {
    if (!this.isDirectory) {
        throw FileNotFoundException("Not a directory")
    }
    return File(this, name)
}

fun File.writeFile(fileName: String, text: String): File {
    val file = this.addingFile(fileName)
    file.writeText(text)
    return file
}

fun File.tryReadText(): String? {
    if (exists()) {
        return this.readText()
    } else {
        return null
    }
}

/**
 * mkdirs also creates missing parents; its result is ignored, so the path is returned even if
 * creation failed.
 */
fun File.prepareDirectory(name: String): File {
    val dir = File(this, name)
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir
}
