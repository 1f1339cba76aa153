/*
 * Copies a bundled database file and its JSON companion from the app assets into the app's
 * database directory when the bundled JSON has a higher "version" than the installed one. Each
 * version is read lazily, at most once per instance, so a new instance is needed to notice a later
 * change. An unreadable or missing installed JSON counts as version 0. Copy failures are logged,
 * not thrown.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.google.gson.JsonParser
import java.io.File

class AssetDatabase(val context: Context, val name: String) {
    private val logTag = AssetDatabase::class.simpleName

    private fun readVersion(json: String): Int {
        val root = JsonParser.parseString(json).asJsonObject
        return root.get("version").asInt
    }

    private val jsonFileName = "$name.json"

    private val sourceVersion by lazy {
        readVersion(
            context.assets.open(jsonFileName).reader().readText()
        )
    }

    private val targetVersion by lazy {
        try {
            readVersion(
                File(context.getDatabasePath(jsonFileName).path).readText()
            )
        } catch (_: Throwable) {
            // Any failure, such as no installed JSON on first run, gives 0, so assets are copied
            // whenever the bundled version is positive.
            0
        }
    }

    fun prepare() {
        if (sourceVersion > targetVersion) {
            try {
                Log.d(logTag, "update ${targetVersion} to ${sourceVersion} for database ${name}")
                copyAssetDatabase(context, name)
                // The JSON is copied second: if the database copy throws, the old version stays on
                // disk and the copy is retried by a later instance.
                copyAssetDatabase(context, jsonFileName)
            } catch (e: Throwable) {
                Log.e(logTag, "Failed to copy database ${name} from asset.", e)
            }
        }
    }

    companion object {
        private fun copyAssetDatabase(context: Context, fileName: String) {
            val payload = context.assets.open(fileName).use { it.readBytes() }

            val atomicDatabaseFile = AtomicFile(context.getDatabasePath(fileName))

            // AtomicFile writes to a side file, and finishWrite swaps it in only after the whole
            // payload is written.
            atomicDatabaseFile.startWrite().let {
                it.write(payload)

                atomicDatabaseFile.finishWrite(it)
            }
        }
    }
}
