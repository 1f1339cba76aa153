/*
 * Checks how files handed to the program are sorted and imported: plain CSVs, password-protected
 * and plain zips of CSVs, a template, and files of no known kind, each for a new user. The helpers
 * build the files and drive the screen up to the step under test. The tests then read counts,
 * alert texts and the number of saved accounts from AccountManager. The free plan's 20-account
 * ceiling, a vault locked midway and a recreated screen are covered along the way, and one test
 * builds FileOpener directly for each file name to see which screen it starts.
 */
package tech.lorvovio.android.id_guard.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.lorvovio.android.id_guard.FileOpener
import tech.lorvovio.android.id_guard.ImportCsvPassword
import tech.lorvovio.android.id_guard.ImportCsvPasswordInZip
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TemplateImporter
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.start.Host
import java.io.File

/**
 * Files handed to the program by Android (FileOpener's VIEW filter): password CSVs, a zipped CSV,
 * a template and a file of no known kind.
 */
@RunWith(RobolectricTestRunner::class)
class ImportFilesTest {
    /**
     * Four columns and two rows, so a first import adds two accounts.
     */
    private val chromeCsv = "name,url,username,password\n" +
        "Example,https://example.com,alice,secret-1\n" +
        "Shop,https://shop.example.net,bob,secret-2\n"
    /**
     * A nine-column layout with the URL first and one row, so it adds a single account.
     */
    private val firefoxCsv = "url,username,password,httpRealm,formActionOrigin,guid,timeCreated,timeLastUsed,timePasswordChanged\n" +
        "https://mail.example.org,carol,secret-3,,https://mail.example.org,{1},1600000000000,1600000000000,1600000000000\n"

    /** Opens the CSV, taps start and returns the success, duplicated and total counts. */
    private fun importCsv(name: String, text: String): List<String> {
        val screen = Me.openFile(Me.file(name, text), "text/csv")
        assertTrue(Me.top().toString(), screen is ImportCsvPassword)
        Me.click(screen, R.id.startButton)
        Me.waitUntil { Me.isShown(screen, R.id.doneButton) }
        return listOf(R.id.successfullyRestoredCountTextView, R.id.duplicatedRestoredCountTextView,
            R.id.totalRestoredCountTextView).map { Me.text(screen, it) }
    }

    @Test
    fun chromeAndFirefoxCsvAreImportedAndASecondImportCountsDuplicates() {
        Me.newUser("master-1")
        // Traced: 2 new of 2, then 1 new of 1, then the first file again gives 0 new and 2
        // duplicated of 2. The vault ends with 2 + 1 = 3 accounts, so duplicates are not saved
        // twice.
        assertEquals(listOf("2", "0", "2"), importCsv("chrome-passwords.csv", chromeCsv))
        assertEquals(listOf("1", "0", "1"), importCsv("firefox-logins.csv", firefoxCsv))
        assertEquals(listOf("0", "2", "2"), importCsv("chrome-passwords.csv", chromeCsv))
        assertEquals(3, AccountManager.main.loadAccountItems().size)
    }

    @Test
    fun aCsvImportGoesOnAfterTheScreenIsRecreated() {
        Me.newUser("master-1")
        val opened = Me.openFile(Me.file("chrome-passwords.csv", chromeCsv), "text/csv")
        // turning the phone recreates the screen before the user taps start
        val screen = Host.stack.last { it.get() === opened }.recreate().get()
        Me.click(screen, R.id.startButton)
        Me.waitUntil { Me.isShown(screen, R.id.doneButton) }
        assertEquals("2", Me.text(screen, R.id.successfullyRestoredCountTextView))
    }

    @Test
    fun theFreePlanRefusesACsvThatWouldPass20Accounts() {
        Me.newUser("master-1")
        // 21 rows, one more than the 20 the test name sets as the ceiling for a vault that starts
        // empty.
        val rows = (1..21).joinToString("") { "Site $it,https://site$it.example.com,user$it,pw$it\n" }
        val screen = Me.openFile(Me.file("many.csv", "name,url,username,password\n$rows"), "text/csv")
        Me.click(screen, R.id.startButton)
        // The file is refused before anything is saved: no account at all, not the first 20, and
        // start stays enabled.
        assertTrue(screen.findViewById<android.view.View>(R.id.startButton).isEnabled)
        assertEquals(0, AccountManager.main.loadAccountItems().size)
    }

    private fun zippedCsv(password: String): File {
        val csv = Me.file("chrome.csv", chromeCsv)
        // Any older passwords.zip is deleted first, so the zip holds only this CSV.
        val zip = File(csv.parentFile, "passwords.zip").also { it.delete() }
        val parameters = ZipParameters().apply {
            isEncryptFiles = true
            // AES with the given password, so the import screen can unzip the file only with the
            // same password typed in.
            encryptionMethod = EncryptionMethod.AES
        }
        ZipFile(zip, password.toCharArray()).addFile(csv, parameters)
        return zip
    }

    @Test
    fun aZippedCsvWarnsOfAWrongPasswordAndImportsWithTheRightOne() {
        Me.newUser("master-1")
        val screen: Activity = Me.openFile(zippedCsv("zip-secret"), "application/zip")
        assertTrue(Me.top().toString(), screen is ImportCsvPasswordInZip)

        Me.composeType("Password", "not-it")
        Me.composeClick("Start")
        // A wrong password shows the unzip alert. Back on the dialog removes its text, and the
        // right password then imports both rows.
        assertTrue(Me.composeTexts().toString(), "The file cannot be unzipped with this password." in Me.composeTexts())
        Me.latestDialog()!!.onBackPressed() // dismissing closes the alert
        assertTrue("The file cannot be unzipped with this password." !in Me.composeTexts())

        Me.composeType("Password", "zip-secret")
        Me.composeClick("Start")
        Me.waitUntil { AccountManager.main.loadAccountItems().size == 2 }
    }

    /** A plain (unencrypted) zip named passwords.zip holding the given files (name to text). */
    private fun plainZip(vararg files: Pair<String, String>): File {
        val inner = files.map { (name, text) -> Me.file(name, text) }
        // Needs at least one file: the zip is written beside the first file, and any older
        // passwords.zip is deleted first.
        val zip = File(inner[0].parentFile, "passwords.zip").also { it.delete() }
        ZipFile(zip).addFiles(inner)
        return zip
    }

    private fun startZipImport(zip: File) {
        val screen = Me.openFile(zip, "application/zip")
        assertTrue(Me.top().toString(), screen is ImportCsvPasswordInZip)
        Me.composeClick("Start")
    }

    @Test
    fun aZipImportStartedWhileLockedStartsAgainOnceTheUserAuthenticates() {
        Me.newUser("master-1")
        val screen = Me.openFile(plainZip("chrome.csv" to chromeCsv), "application/zip") as ImportCsvPasswordInZip
        // Locking after the screen opens makes Start ask for the master password. Once it is
        // given, the button is enabled again, and Start must be tapped a second time before the
        // two accounts arrive.
        Passport.main.unload() // the vault locked itself meanwhile
        Me.composeClick("Start")
        Me.authenticate(screen, "master-1")
        assertTrue(screen.isStartButtonEnabled)
        Me.composeClick("Start")
        Me.waitUntil { AccountManager.main.loadAccountItems().size == 2 }
    }

    @Test
    fun aZipWithNoCsvShowsTheNoCsvAlert() {
        Me.newUser("master-1")
        startZipImport(plainZip("readme.txt" to "hello"))
        assertTrue(Me.composeTexts().toString(), "No CSV file was found in the zip file." in Me.composeTexts())
    }

    @Test
    fun aCorruptZipShowsTheUnzipErrorAlert() {
        Me.newUser("master-1")
        // Plain text under a .zip name, so unzipping fails instead of finding no CSV.
        startZipImport(Me.file("passwords.zip", "this is not a zip file"))
        assertTrue(Me.composeTexts().toString(), "Unzip error" in Me.composeTexts())
    }

    @Test
    fun aBadCsvInAZipShowsTheCsvErrorAndTheOtherFileStillImports() {
        Me.newUser("master-1")
        // The first CSV has a row of two fields under a four-field header and shows the read
        // error. The second CSV still adds its 2 accounts.
        startZipImport(plainZip("short.csv" to "name,url,username,password\na,b\n", "chrome.csv" to chromeCsv))
        Me.waitUntil { AccountManager.main.loadAccountItems().size == 2 }
        assertTrue(Me.composeTexts().toString(), "The CSV file could not be read." in Me.composeTexts())
    }

    @Test
    fun theFreePlanRefusesAZippedCsvThatWouldPass20Accounts() {
        Me.newUser("master-1")
        val rows = (1..21).joinToString("") { "Site $it,https://site$it.example.com,user$it,pw$it\n" }
        startZipImport(plainZip("many.csv" to "name,url,username,password\n$rows"))
        // A dialog with a buy button appears instead of an import, and nothing is saved.
        assertTrue(Me.latestDialog()?.findViewById<android.view.View>(R.id.buyButton) != null) // the upgrade dialog
        assertEquals(0, AccountManager.main.loadAccountItems().size)
    }

    @Test
    fun aFileOfNoKnownKindIsRefused() {
        Me.newUser("master-1")
        // A .txt name with a generic type stays on FileOpener, which shows its not-supported text.
        val screen = Me.openFile(Me.file("notes.txt", "hello"), "application/octet-stream")
        assertTrue(screen is FileOpener)
        assertTrue(Me.isShown(screen, R.id.notSupportTypeTextView))
    }

    @Test
    fun anUnsignedTemplateIsRefused() {
        Me.newUser("master-1")
        val dir = Me.file("bank.json", """{"name":"Bank"}""").parentFile!!
        File(dir, "bank.png").writeBytes(byteArrayOf(1, 2, 3))
        // The template zip holds a JSON, a PNG and an index with signature fields. The screen
        // shows the invalid-template text and not the success text.
        File(dir, "index.json").writeText("""{"jsonSignature":"AAAA","logoSignature":"AAAA"}""")
        val template = File(dir, "bank.igot").also { it.delete() }
        ZipFile(template).addFiles(listOf("bank.json", "bank.png", "index.json").map { File(dir, it) })

        val screen = Me.openFile(template, "application/octet-stream")
        assertTrue(Me.top().toString(), screen is TemplateImporter)
        assertTrue(Me.isShown(screen, R.id.invalidTemplateTextView))
        assertTrue(!Me.isShown(screen, R.id.successTextView))
    }

    @Test
    fun eachKindOfFileGoesToItsScreen() {
        Me.newUser("master-1")
        val routes = mapOf(
            "a.igobackup" to "me.RestoreData",
            "ID-Guard-Backup-1.zip" to "me.RestoreData",
            "alice.igobpkey" to "me.RestoreData",
            "password-export.zip" to "ImportCsvPasswordInZip",
            "list.csv" to "ImportCsvPassword",
            "bank.igot" to "TemplateImporter",
            "alice.igobpfile" to "editor.AccountEditor",
            "alice.igompfile" to "editor.AccountEditor",
            "alice.igompkey" to "ResetMasterPassword",
        )
        // Every file has the same content and type, so only the name can decide the route. For
        // example, ID-Guard-Backup-1.zip goes to RestoreData while password-export.zip goes to
        // ImportCsvPasswordInZip.
        routes.forEach { (name, screen) ->
            val intent = Me.openFileIntent(Me.file(name, "x"), "application/octet-stream")
            // FileOpener is built directly rather than through the tapping helpers, so the started
            // intent is still queued when it is read. The assertion message names the file.
            val opener = org.robolectric.Robolectric.buildActivity(FileOpener::class.java, intent).setup().get()
            Me.waitUntil { opener.isFinishing }
            val started = org.robolectric.Shadows.shadowOf(opener).nextStartedActivity
            assertEquals(name, "tech.lorvovio.android.id_guard.$screen", started.component!!.className)
        }
    }

    @Test
    fun aCsvPickedInTheImportGuideGoesToTheCsvImport() {
        Me.newUser("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.importAccountsView)
        val guide = Me.top() as ImportAccountsGuide
        Me.composeClick("Pick file")
        // The guide starts a GET_CONTENT pick for a result. receiveResult feeds a file URI back as
        // if exported.csv had been chosen, and that must open the CSV import.
        val pick = shadowOf(guide).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = Intent().setData(Uri.fromFile(Me.file("exported.csv", chromeCsv)))
        shadowOf(guide).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        assertTrue(Me.top().toString(), Me.top() is ImportCsvPassword)
    }
}
