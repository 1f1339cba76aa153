/*
 * Reads certificate hash records for a package from a read-only SQLite database in the app's
 * database directory; the connection opens once, during object initialisation, and every load call
 * reuses it.
 */
package tech.lorvovio.android.id_guard.autofill

import android.database.sqlite.SQLiteDatabase
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.utils.getLongValue
import tech.lorvovio.android.id_guard.utils.getStringValue

object CertificateInfoHelper {
    private val databaseFile = IdGuardApplication.context.getDatabasePath("certificates.db")
    private val databaseConnection = SQLiteDatabase.openDatabase(
        databaseFile.path, null, SQLiteDatabase.OPEN_READONLY, null
    )

    /**
     * Yields one CertificateInfo per matching row with name set to packageName, or an empty list;
     * END is quoted as an SQL keyword.
     */
    fun load(packageName: String): List<CertificateInfo> {
        val cursor = databaseConnection.rawQuery(
            "SELECT HASH, START, `END` FROM package WHERE PACKAGE=?",
            arrayOf(packageName)
        )
        var result: List<CertificateInfo> = listOf()
        // use closes the cursor even if reading a column throws.
        cursor.use {
            while (cursor.moveToNext()) {
                val hash = cursor.getStringValue("HASH")
                val start = cursor.getLongValue("START")
                val end = cursor.getLongValue("END")

                result = result.plus(
                    CertificateInfo(packageName, hash, start, end)
                )
            }
        }
        return result
    }
}
