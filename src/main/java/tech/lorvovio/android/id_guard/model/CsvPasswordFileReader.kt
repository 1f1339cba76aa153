/*
 * Reads a password export CSV and turns each data row into a PlainAccount. read() takes the first
 * row as the header and compares it by exact list equality against four known column layouts. The
 * builder for the matching layout maps each remaining row by fixed column index to user name and
 * password entries, an import change record and tags from KnownApps. Any other header goes,
 * together with the rows, to readMykiAccounts.
 */
package tech.lorvovio.android.id_guard.model

import com.opencsv.CSVReaderBuilder
import com.opencsv.RFC4180ParserBuilder
import java.io.File
import java.io.IOException
import tech.lorvovio.android.id_guard.utils.makeEncodedInputStreamReader

class CsvPasswordFileReader(private val csvFile: File) {
  companion object {
    val logTag = CsvPasswordFileReader::class.simpleName

    /**
     * A header matches only when every name, its case and its order agree, so the Safari layouts
     * with "Url" and "URL" stay apart.
     */
    val chromeHeader = listOf("name", "url", "username", "password")
    val firefoxHeader = listOf(
        "url", "username", "password", "httpRealm", "formActionOrigin",
        "guid", "timeCreated", "timeLastUsed", "timePasswordChanged"
    )
    val safariHeader = listOf("Title", "Url", "Username", "Password", "OTPAuth")
    val safariHeader155 = listOf("Title", "URL", "Username", "Password", "Notes", "OTPAuth")

    /**
     * Each builder starts its entries with this pair, user name first and then password.
     */
    private fun makeBasicEntries(userName: String, password: String): List<SecretFieldEntry> {
      return listOf(
          SecretFieldEntry(TemplateField.userName, userName),
          SecretFieldEntry(TemplateField.password, password),
      )
    }

    fun makeChromeAccount(row: Array<String>): PlainAccount {
      // Without a url the name column is used as the app name and the note stays empty
      val note = if (row[1].isBlank()) "" else row[0]
      val appName = if (row[1].isBlank()) row[0] else row[1]
      val appTag = KnownApps.getAppTag(appName).toList()
      return PlainAccount("", appName,
          makeBasicEntries(row[2], row[3]), title = note,
          changes = listOf(RevisionHelper.makeImportAccountChange()), tags = appTag)
    }

    private fun makeFirefoxAccount(row: Array<String>): PlainAccount {
      val appName = row[0]
      val appTag = KnownApps.getAppTag(appName).toList()
      return PlainAccount("", row[0],
          makeBasicEntries(row[1], row[2]),
          changes = listOf(RevisionHelper.makeImportAccountChange()), tags = appTag)
    }

    /**
     * Columns are Title, Url, Username, Password, OTPAuth; the title becomes the account title.
     */
    private fun makeSafariAccount(row: Array<String>): PlainAccount {
      val appName = row[1]
      val appTag = KnownApps.getAppTag(appName).toList()
      return PlainAccount("", row[1],
          makeBasicEntries(row[2], row[3]),
          custom = listOf(SecretFieldEntry(TemplateField.oneTimePassword, row[4])),
          title = row[0],
          changes = listOf(RevisionHelper.makeImportAccountChange()), tags = appTag)
    }

    /**
     * This layout adds a Notes column at index 4, so the one-time password comes from index 5
     * instead of 4.
     */
    private fun makeSafari155Account(row: Array<String>): PlainAccount {
      val appName = row[1]
      val appTag = KnownApps.getAppTag(appName).toList()
      return PlainAccount("", appName,
          makeBasicEntries(row[2], row[3]),
          custom = listOf(
              SecretFieldEntry(TemplateField.oneTimePassword, row[5]),
              SecretFieldEntry(TemplateField.note, row[4])
          ),
          title = row[0],
          changes = listOf(RevisionHelper.makeImportAccountChange()),
          tags = appTag)
    }
  }

  @Throws(IOException::class)
  fun read(): List<PlainAccount> {
    val reader = csvFile.makeEncodedInputStreamReader()
    val parser =  RFC4180ParserBuilder().build()
    val csvLines = CSVReaderBuilder(reader).withCSVParser(parser).build().readAll()
    // An empty file has no header row, so removeAt throws here. A data row shorter than its layout
    // makes its builder throw on indexing.
    val header = csvLines.removeAt(0).toList()
    return when(header) {
      chromeHeader -> csvLines.map { makeChromeAccount(it) }
      firefoxHeader -> csvLines.map { makeFirefoxAccount(it) }
      safariHeader -> csvLines.map { makeSafariAccount(it) }
      safariHeader155 -> csvLines.map { makeSafari155Account(it) }
      else -> readMykiAccounts(header, csvLines)
    }
  }
}
