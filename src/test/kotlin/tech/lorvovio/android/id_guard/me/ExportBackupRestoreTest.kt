/*
 * Runs export, backup and restore end to end through the settings screens, starting from a new
 * user who imported the two rows of a small CSV, and checks the files written with zip4j. backUp
 * returns copies of the backup and of the friend's file, so that a later new user can restore from
 * them either with the backup password or with the friend's key. restoredCounts reads the outcome
 * once the restore screen is done. The master password of each new user and the zip or backup
 * password are kept distinct, so each step shows which one it needs.
 */
package tech.lorvovio.android.id_guard.me

import android.content.DialogInterface
import android.widget.EditText
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.lorvovio.android.id_guard.ImportCsvPassword
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.backupDirectory
import java.io.File

/**
 * Export, backup and restore as the settings screen and FileOpener start them, with accounts a new
 * user imported first.
 */
@RunWith(RobolectricTestRunner::class)
class ExportBackupRestoreTest {
    /**
     * A header plus two rows, so importing it yields exactly two accounts, one per user name.
     */
    private val chromeCsv = "name,url,username,password\n" +
        "Example,https://example.com,alice,secret-1\n" +
        "Shop,https://shop.example.net,bob,secret-2\n"

    /** A new user with the two accounts of [chromeCsv], back on the account list. */
    private fun userWithTwoAccounts(master: String) {
        Me.newUser(master)
        val importer = Me.openFile(Me.file("chrome.csv", chromeCsv), "text/csv") as ImportCsvPassword
        Me.click(importer, R.id.startButton)
        // The import is waited on until its done button shows, and tapping that button returns to
        // the account list.
        Me.waitUntil { Me.isShown(importer, R.id.doneButton) }
        Me.click(importer, R.id.doneButton)
    }

    @Test
    fun theExportZipHoldsTheSavedAccounts() {
        userWithTwoAccounts("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.exportAccountsView)
        val export = Me.top() as ExportAccounts
        Me.composeClick("CSV")
        Me.composeClick("Export")
        // Export waits for the master password, so the zip is read only after this step.
        Me.authenticate(export, "master-1")

        // The export lands in the screen's backup directory. It is unpacked into a directory
        // beside filesDir, and each row's URL, user name and password must appear in the CSV. The
        // CSV text doubles as the assertion message.
        val zip = File(export.backupDirectory, "zero-export.zip")
        val out = File(Me.context.filesDir.parentFile, "unzipped").also { it.mkdirs() }
        ZipFile(zip).extractAll(out.path)
        val csv = File(out, "passwords.csv").readText()
        assertTrue(csv, "https://example.com" in csv && "alice" in csv && "secret-1" in csv)
        assertTrue(csv, "https://shop.example.net" in csv && "bob" in csv && "secret-2" in csv)
    }

    @Test
    fun aJsonExportWithAPasswordIsAnEncryptedZipOfTheSavedAccounts() {
        userWithTwoAccounts("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.exportAccountsView)
        val export = Me.top() as ExportAccounts
        Me.composeClick("Json")
        Me.composeType("Password", "zip-secret")
        Me.composeClick("Export")
        Me.authenticate(export, "master-1")

        val zip = ZipFile(File(export.backupDirectory, "zero-export.zip"))
        // Both the archive and every entry in it must be encrypted.
        assertTrue(zip.isEncrypted && zip.fileHeaders.all { it.isEncrypted })
        // only passwords were saved, so no other kind gets a file
        assertEquals(listOf("passwords.json"), zip.fileHeaders.map { it.fileName }.filter { it.endsWith(".json") })
        val out = File(Me.context.filesDir.parentFile, "unzipped").also { it.mkdirs() }
        // Extraction must fail without the password. With the password, the same archive yields
        // passwords.json.
        assertTrue(runCatching { zip.extractAll(out.path) }.isFailure)
        ZipFile(zip.file, "zip-secret".toCharArray()).extractAll(out.path)
        val json = File(out, "passwords.json").readText()
        assertTrue(json, "https://example.com" in json && "alice" in json && "secret-1" in json)
        assertTrue(json, "https://shop.example.net" in json && "bob" in json && "secret-2" in json)
    }

    /** Makes a backup with one friend; returns copies of the backup and the friend's file. */
    private fun backUp(master: String, backupPassword: String, friend: String): Pair<File, File> {
        userWithTwoAccounts(master)
        val settings = Me.openSettings()
        Me.click(settings, R.id.backupDataView)
        val backup = Me.top() as BackupData
        // The backup password and the first friend's name are entered before the backup starts,
        // and the confirm dialog then needs the same password.
        backup.findViewById<EditText>(R.id.passwordEditText).setText(backupPassword)
        backup.findViewById<EditText>(R.id.friend1NameEditText).setText(friend)
        Me.click(backup, R.id.backupButton)
        Me.latestDialog()!!.findViewById<EditText>(R.id.confirmPasswordEditText).setText(backupPassword)
        Me.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The master password is asked for last, after the confirm. The done image marks the end
        // of the backup.
        Me.authenticate(backup, master)
        Me.waitUntil { Me.isShown(backup, R.id.backupDoneImage) }

        val kept = File(Me.file("x", "").parentFile, "kept").also { it.mkdirs() }
        // The files are copied with overwrite on, so a later call replaces older copies instead of
        // failing.
        val backupFile = File(backup.backupDirectory, "zero-backup.igobackup").copyTo(File(kept, "zero-backup.igobackup"), true)
        val friendFile = File(backup.backupDirectory, "$friend.igobpfile").copyTo(File(kept, "$friend.igobpfile"), true)
        return backupFile to friendFile
    }

    private fun restoredCounts(restore: android.app.Activity): List<String> {
        Me.waitUntil { Me.isShown(restore, R.id.doneButton) }
        // Returns the success and total counts as shown text, success first.
        return listOf(R.id.successfullyRestoredCountTextView, R.id.totalRestoredCountTextView).map { Me.text(restore, it) }
    }

    @Test
    fun aBackupRestoresIntoAFreshInstallWithThePasswordAndWithAFriendsKey() {
        val (backupFile, friendFile) = backUp("master-1", "backup-secret", "Alice")

        // another phone: the backup file opened with its password
        Me.newUser("master-2")
        val restore = Me.openFile(backupFile, "application/octet-stream") as RestoreData
        restore.findViewById<EditText>(R.id.passwordEditText).setText("backup-secret")
        Me.click(restore, R.id.restoreButton)
        // Two rows were backed up and two are restored, giving [2, 2], and both user names come
        // back.
        assertEquals(listOf("2", "2"), restoredCounts(restore))
        assertEquals(setOf("alice", "bob"), AccountManager.main.loadAccountItems().map { it.userName }.toSet())

        // and again, this time with the key Alice's program sends back instead of the password
        Me.newUser("master-3")
        // The friend's file, renamed with the key extension, is opened first. The backup opened
        // after it shows the friend's check line, and restore then runs without a password being
        // typed.
        val key = friendFile.copyTo(File(friendFile.parentFile, "Alice.igobpkey"), true)
        Me.openFile(key, "application/octet-stream") as RestoreData
        val restore2 = Me.openFile(backupFile, "application/octet-stream") as RestoreData
        Me.waitUntil { Me.isShown(restore2, R.id.friendName1CheckTextView) }
        Me.click(restore2, R.id.restoreButton)
        assertEquals(listOf("2", "2"), restoredCounts(restore2))
        assertEquals(setOf("alice", "bob"), AccountManager.main.loadAccountItems().map { it.userName }.toSet())
    }

    @Test
    fun aWrongBackupPasswordRestoresNothing() {
        val (backupFile, _) = backUp("master-1", "backup-secret", "Alice")
        Me.newUser("master-2")
        val restore = Me.openFile(backupFile, "application/octet-stream") as RestoreData
        restore.findViewById<EditText>(R.id.passwordEditText).setText("guess")
        Me.click(restore, R.id.restoreButton)
        // The alert is waited for, and the vault keeps zero accounts.
        Me.waitUntil { Me.dialogTexts().isNotEmpty() }
        assertTrue(Me.dialogTexts().toString(), "The file cannot be unzipped with this password." in Me.dialogTexts())
        assertEquals(0, AccountManager.main.loadAccountItems().size)
    }

    @Test
    fun aRestoreLockedMidwayGoesOnOnceTheUserAuthenticates() {
        val (backupFile, _) = backUp("master-1", "backup-secret", "Alice")
        Me.newUser("master-2")
        val restore = Me.openFile(backupFile, "application/octet-stream") as RestoreData
        restore.findViewById<EditText>(R.id.passwordEditText).setText("backup-secret")
        // Unloading between typing and tapping makes restore ask for the master password.
        // Afterwards the same counts appear, so the restore went on without a second tap.
        Passport.main.unload() // the vault locked itself meanwhile
        Me.click(restore, R.id.restoreButton)
        Me.authenticate(restore, "master-2")
        assertEquals(listOf("2", "2"), restoredCounts(restore))
    }
}
