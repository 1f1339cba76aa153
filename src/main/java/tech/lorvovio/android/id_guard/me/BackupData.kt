/*
 * Runs the backup screen. After the user enters or confirms a backup password and authenticates,
 * the accounts are written into an AES-256 encrypted inner zip, which is then packed with a JSON
 * index into an unencrypted outer backup file. Accounts are added one per posted main-thread
 * message while a progress indicator moves through accounts.size + 2 steps. Once the outer file
 * has been sent, one password file per non-empty friend name can be sent, and the done item
 * unlocks when neither friend button is enabled. backupInfo, backupPassword and workingDirectory
 * carry state between these steps, and onDestroy deletes the files they point to.
 */
package tech.lorvovio.android.id_guard.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.opencsv.CSVWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.util.Date
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.editor.enableUserInteraction
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.BackupContainerIndex
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.CsvPasswordFileReader
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.PasswordKey
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.RevisionHelper
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.PerformanceCounter
import tech.lorvovio.android.id_guard.utils.backupDirectory
import tech.lorvovio.android.id_guard.utils.getTimestamp
import tech.lorvovio.android.id_guard.utils.hideKeyboard
import tech.lorvovio.android.id_guard.utils.hideOverlayWindows
import tech.lorvovio.android.id_guard.utils.isOK
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showKeyboard
import tech.lorvovio.android.id_guard.utils.showPositiveButton
import tech.lorvovio.android.id_guard.utils.showToast
import tech.lorvovio.android.id_guard.utils.toShortTime
import tech.lorvovio.id_guard.AccountItemOuterClass.BackupBundle
import tech.lorvovio.id_guard.AccountItemOuterClass.BackupV202204

class BackupData : BaseActivity() {
    /**
     * A saved backup account means a previous backup password exists; this switches
     * layoutPasswordGuide and onEnterBackupPassword into confirm-or-replace mode.
     */
    private val hasBackupPassword get() = backupAccount != null

    /**
     * Set only when finishBackup succeeds; while it is null, onBackupFileSaved has no friend files
     * to offer.
     */
    private var backupInfo: BackupInfo? = null
    private var backupAccount: AccountItem? = null
    /**
     * Holds the password between the confirm step and the authentication result, so
     * authenticateAndBackup can start the backup once authentication returns.
     */
    private var backupPassword: String? = null
    /**
     * Cache subdirectory that prepareDirectory rebuilds for each backup and onDestroy removes.
     */
    private var workingDirectory: File? = null
    /**
     * True from the moment the password is accepted until checkDone runs or finishBackup fails;
     * while it is set, onStop does not schedule the background timeout that would finish this
     * activity.
     */
    private var isBackingUpData = false

    /**
     * Starts disabled and is enabled by checkDone; choosing it returns RESULT_OK and closes the
     * screen.
     */
    var doneMenuItem: MenuItem? = null

    /**
     * The lambdas passed to these launchers do not look at the returned result; each one moves the
     * send sequence to its next step.
     */
    lateinit var sendBackupFileLauncher: ActivityResultLauncher<Intent>
    lateinit var sendBackupPasswordFile1Launcher: ActivityResultLauncher<Intent>
    lateinit var sendBackupPasswordFile2Launcher: ActivityResultLauncher<Intent>

    /**
     * count is the number of accounts backed up and feeds the backup note; backupPasswordFiles
     * holds zero, one or two files, in the order of the non-empty friend name fields.
     */
    data class BackupInfo(
        val file: File,
        val count: Int,
        val backupPasswordFiles: List<File>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.backup_data_activity, R.id.backupActivityLayout)

        sendBackupFileLauncher = registerForActivityResult { onBackupFileSaved() }
        sendBackupPasswordFile1Launcher = registerForActivityResult { onSendFriend1() }
        sendBackupPasswordFile2Launcher = registerForActivityResult { onSendFriend2() }

        backupAccount = AccountManager.main.backupAccount

        layoutPasswordGuide()

        // The switch shows the inverse of Config.isNotSavingBackupPassword and its listener writes
        // the inverse back, so switched on means the password will be saved.
        findViewById<SwitchCompat>(R.id.saveBackupPasswordSwitch).isChecked = !Config.isNotSavingBackupPassword
        findViewById<SwitchCompat>(R.id.saveBackupPasswordSwitch).setOnCheckedChangeListener { _, _ ->
            Config.isNotSavingBackupPassword = !findViewById<SwitchCompat>(R.id.saveBackupPasswordSwitch).isChecked
        }
        findViewById<MaterialButton>(R.id.backupButton).setOnClickListener { onBackupButtonClicked() }
        findViewById<MaterialButton>(R.id.sendFriend1Button).setOnClickListener { onSendFriend1ButtonClicked() }
        findViewById<MaterialButton>(R.id.sendFriend2Button).setOnClickListener { onSendFriend2ButtonClicked() }
        findViewById<ImageButton>(R.id.ideaButton).setOnClickListener {
            BackupPasswordFileGuideView(this).show()
        }

        showKeyboard(findViewById<TextInputEditText>(R.id.passwordEditText))
        findViewById<TextInputEditText>(R.id.passwordEditText).enableUserInteraction()
        findViewById<TextInputEditText>(R.id.friend1NameEditText).enableUserInteraction()
        findViewById<TextInputEditText>(R.id.friend2NameEditText).enableUserInteraction()
    }

    /**
     * Removes every file this screen created: the working directory, the outer backup file and
     * each friend password file.
     */
    override fun onDestroy() {
        workingDirectory?.deleteRecursively()
        backupInfo?.file?.deleteRecursively()
        backupInfo?.backupPasswordFiles?.forEach { it.delete() }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        hideOverlayWindows(true)
    }

    /**
     * While a backup is running the timeout is skipped, so leaving the screen for authentication
     * or a share target does not finish it partway through.
     */
    override fun onStop() {
        super.onStop()
        hideOverlayWindows(false)
        if (isBackingUpData) return
        IdGuardApplication.current.scheduleTimeoutInBackground { finish() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.done, menu)
        doneMenuItem = menu.findItem(R.id.done)
        // Starts disabled; checkDone enables it after the backup file and every friend file have
        // been handled.
        doneMenuItem!!.isEnabled = false
        doneMenuItem!!.setOnMenuItemClickListener {
            setResult(Activity.RESULT_OK)
            finish()
            true
        }
        return true
    }

    /**
     * The backup starts only on an OK authentication result and only when a confirm step has
     * stored the password.
     */
    internal fun authenticateAndBackup(result: ActivityResult) {
        if (!result.isOK() || backupPassword == null) return
        tryBackupData(backupPassword!!)
    }

    /**
     * The checks run in the order friend 1, friend 2, password, and the first failure stops the
     * flow; an empty friend name passes because the character loop has nothing to reject.
     */
    private fun onBackupButtonClicked() {
        if (!validateFriendName(findViewById<TextInputEditText>(R.id.friend1NameEditText))) return
        if (!validateFriendName(findViewById<TextInputEditText>(R.id.friend2NameEditText))) return
        if (!validatePassword(findViewById<TextInputEditText>(R.id.passwordEditText))) return

        val backupPassword = findViewById<TextInputEditText>(R.id.passwordEditText).text ?: return
        onEnterBackupPassword(backupPassword.toString())
    }

    /**
     * Runs when the share of the outer backup file returns and enables one friend button per
     * password file; checkDone then enables done only if neither friend button is enabled.
     */
    private fun onBackupFileSaved() {
        if (backupInfo == null) {
            checkDone()
            return
        }
        // Example: two friend names give two files and enable both buttons, while one name enables
        // only the first.
        if (backupInfo!!.backupPasswordFiles.isNotEmpty()) {
            findViewById<MaterialButton>(R.id.sendFriend1Button).isEnabled = true
        }
        if (backupInfo!!.backupPasswordFiles.size > 1) {
            findViewById<MaterialButton>(R.id.sendFriend2Button).isEnabled = true
        }
        checkDone()
    }

    private fun onSendFriend1ButtonClicked() {
        // Reads backupInfo!!, so this button must only be used after finishBackup has set it and
        // made at least one password file.
        val intent = makeSendFileIntent(backupInfo!!.backupPasswordFiles.first(), "application/octet-stream")
        sendBackupPasswordFile1Launcher.launch(intent)
    }

    /**
     * Disables the button whatever the share did, which marks this friend's file as handled for
     * checkDone.
     */
    private fun onSendFriend1() {
        findViewById<MaterialButton>(R.id.sendFriend1Button).isEnabled = false
        checkDone()
    }

    private fun onSendFriend2ButtonClicked() {
        // Index 1 needs two password files, the same condition onBackupFileSaved checks before
        // enabling this button.
        val intent = makeSendFileIntent(backupInfo!!.backupPasswordFiles[1], "application/octet-stream")
        sendBackupPasswordFile2Launcher.launch(intent)
    }

    private fun onSendFriend2() {
        findViewById<MaterialButton>(R.id.sendFriend2Button).isEnabled = false
        checkDone()
    }

    /**
     * Accepts only letters, digits and plain spaces. The name later becomes the password file name
     * "<name>.igobpfile", and an empty name passes and produces no file.
     */
    private fun validateFriendName(field: EditText): Boolean {
        hideKeyboard(field)

        val value = field.text
        var isValid = true
        // Stops at the first rejected character; for example "Ann-2" fails at '-'.
        for (i in value.indices) {
            val c = value[i]
            if (c.isLetter() || c.isDigit() || c == ' ') continue
            isValid = false
            break
        }

        if (!isValid) {
            showAlertDialog(0, R.string.firendNameRule)
            showKeyboard(field)
        }
        return isValid
    }

    /**
     * Trims the text from both ends by hand and treats every char up to and including ' ' as
     * blank, control characters included. It rejects a password that is empty after trimming, but
     * the untrimmed text is still what gets used as the password.
     */
    private fun validatePassword(field: EditText): Boolean {
        hideKeyboard(field)

        val value = field.text
        // begin moves right while the front is blank; at the first non-blank, trimBegin flips and
        // end moves left. Example: "  ab " gives begin 2 and end 3, so the result is "ab"; an
        // all-blank text leaves begin past end and an empty result.
        var begin = 0
        var end = value.length - 1
        var trimBegin = true
        while (begin <= end) {
            val chopIndex = if (trimBegin) begin else end
            val isSpace = value[chopIndex] <= ' '
            if (trimBegin) {
                if (!isSpace) {
                    trimBegin = false
                    continue
                }
                begin += 1
            } else {
                if (!isSpace) {
                    break
                }
                end -= 1
            }
        }
        val trimmed = value.subSequence(begin, end + 1)
        if (trimmed.isEmpty()) {
            showAlertDialog(0, R.string.backupPasswordEmpty)
            return false
        }
        return true
    }

    /**
     * checkDone enables done only when neither friend button is enabled, and it also ends the
     * backing-up state so onStop may schedule the timeout again.
     */
    private fun checkDone() {
        if (findViewById<MaterialButton>(R.id.sendFriend1Button).isEnabled) return
        if (findViewById<MaterialButton>(R.id.sendFriend2Button).isEnabled) return

        doneMenuItem?.isEnabled = true
        isBackingUpData = false
    }

    /**
     * With an existing backup account, the radio group lets the user confirm the last password or
     * set a new one, and each choice swaps the visible explanation and the field hint. Without
     * one, only the new-password text is shown.
     */
    private fun layoutPasswordGuide() {
        if (hasBackupPassword) {
            findViewById<RadioGroup>(R.id.confirmPasswordRadioGroup).visibility = View.VISIBLE
            findViewById<TextView>(R.id.confirmLastPasswordTextView).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.passwordTextInputLayout).hint = getString(R.string.lastBackupPassword)

            findViewById<RadioButton>(R.id.confirmPasswordRadioButton).setOnClickListener {
                findViewById<TextView>(R.id.confirmLastPasswordTextView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.setNewPasswordTextView).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.passwordTextInputLayout).hint = getString(R.string.lastBackupPassword)
            }
            findViewById<RadioButton>(R.id.newPasswordRadioButton).setOnClickListener {
                findViewById<TextView>(R.id.setNewPasswordTextView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.confirmLastPasswordTextView).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.passwordTextInputLayout).hint = getString(R.string.setNewBackupPassword)
            }
        } else {
            findViewById<TextView>(R.id.setNewPasswordTextView).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.passwordTextInputLayout).hint = getString(R.string.enterBackupPassword)
        }
    }

    /**
     * Confirm mode compares against the stored password directly; every other case, including a
     * first backup, asks for the password a second time in a dialog.
     */
    private fun onEnterBackupPassword(password: String) {
        if (hasBackupPassword && findViewById<RadioButton>(R.id.confirmPasswordRadioButton).isChecked) {
            confirmLastBackupPassword(password)
            return
        }
        tryConfirmPassword(password)
    }

    private fun confirmLastBackupPassword(password: String) {
        // On a mismatch only a dialog is shown; nothing is stored and the backup does not start.
        if (password == backupAccount!!.password) {
            isBackingUpData = true
            backupPassword = password
            launchAuthentication { authenticateAndBackup(it) }
            return
        }

        val dialogBuilder = makeAlertDialogBuilder(R.string.passwordMismatch, R.string.tryAgainOrUseNewPassword)
        dialogBuilder.showPositiveButton()
    }

    /**
     * The dialog cannot be cancelled from outside its buttons. On a mismatch a toast is shown and
     * the dialog still closes, so the user must press backup again.
     */
    private fun tryConfirmPassword(password: String) {
        val view = View.inflate(this, R.layout.confirm_password_dialog, null)
        val passwordEditText = view.findViewById<EditText>(R.id.confirmPasswordEditText)

        makeAlertDialogBuilder()
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm) {
                _, _ ->  hideKeyboard(passwordEditText)
                if (passwordEditText.text.toString() != password) {
                    showToast(R.string.confirmPasswordMismatch, Toast.LENGTH_SHORT)
                    return@setPositiveButton
                }
                isBackingUpData = true
                backupPassword = password
                launchAuthentication { authenticateAndBackup(it) }
            }
            .setNegativeButton(R.string.cancel) {
                dialog, _ -> hideKeyboard(passwordEditText)
                dialog.dismiss()
            }
            .create().show()
        showKeyboard(passwordEditText)
    }

    /**
     * Builds a fresh working directory with files/logo and files/attachments, opens the encrypted
     * inner zip with the password and adds passwords.csv as progress step 1; backupNext then adds
     * the accounts.
     */
    private fun tryBackupData(password: String) {
        // Stops a second backup from starting while this one runs.
        findViewById<MaterialButton>(R.id.backupButton).isEnabled = false

        PerformanceCounter.start(BackupData::class)
        prepareDirectory()
        val filesDirectory = File(workingDirectory!!, "files")
        filesDirectory.mkdirs()
        // The stored backup-password account is excluded, so the backup does not contain its own
        // password entry.
        val accounts = AccountManager.main.loadAccountItems().filterNot { it.isBackupAccount }
        PerformanceCounter.count(BackupData::class, "load")

        // There is one progress step for the CSV, one per account and one for the outer file; with
        // 10 accounts, max is 12.
        findViewById<CircularProgressIndicator>(R.id.backupProgressIndicator).max = accounts.size + 2
        findViewById<CircularProgressIndicator>(R.id.backupProgressIndicator).progress = 0
        findViewById<TextView>(R.id.backupStatusText).text = String.format(getString(R.string.backupStatusFormat), 0, accounts.size)

        val logoDirectory = File(filesDirectory, "logo")
        logoDirectory.mkdirs()
        val attachmentDirectory = File(filesDirectory, "attachments")
        attachmentDirectory.mkdirs()
        val innerBackupFile = File(workingDirectory!!, innerBackupFileName)
        // A leftover inner zip that cannot be deleted aborts the backup with IOException;
        // otherwise addFile would add entries to the old archive.
        if (innerBackupFile.exists() && !innerBackupFile.delete()) {
            Log.e(logTag, "failed to delete previous zip file ${innerBackupFile.path}")
            throw IOException("cannot make backup")
        }

        stopTimer()

        val csvFile = makeCsvFile(filesDirectory, accounts)
        val clearPassword = password.toCharArray()
        // zip4j takes the password as chars and applies it to every entry added with
        // makeEncryptedZipParameters.
        val zipFile = ZipFile(innerBackupFile, clearPassword)
        zipFile.addFile(csvFile, makeEncryptedZipParameters(csvFile.name))
        PerformanceCounter.count(BackupData::class, "csv")

        findViewById<CircularProgressIndicator>(R.id.backupProgressIndicator).progress = 1

        val backupBuilder = BackupV202204.newBuilder()
        // Starts the per-account chain at index 0 with an empty builder.
        backupNext(accounts, 0, password, backupBuilder, filesDirectory, innerBackupFile)
    }

    /**
     * Handles one account per call and schedules the next call through the main looper, so the
     * progress views can redraw between accounts. When index reaches the end, it writes the bundle
     * and the extra CSV and then calls finishBackup.
     */
    private fun backupNext(accounts: List<AccountItem>,
                           index: Int,
                           password: String,
                           backupBuilder: BackupV202204.Builder,
                           filesDirectory: File,
                           innerBackupFile: File) {

        // Each call opens a new ZipFile handle on the same inner archive, and the entries build up
        // in the file itself.
        val clearPassword = password.toCharArray()
        val zipFile = ZipFile(innerBackupFile, clearPassword)

        // all accounts processed, finish
        if (index >= accounts.size) {
            val bundle = BackupBundle.newBuilder()
                .setVersion(BackupBundle.BackupBundleVersion.v202204)
                .setBackupV202204(backupBuilder)
                .build()
            // The serialized bundle is stored as the entry named data.
            val dataFile = File(filesDirectory, "data")
            dataFile.writeBytes(bundle.toByteArray())
            zipFile.addFile(dataFile, makeEncryptedZipParameters(dataFile.name))

            // An accounts CSV under an older file name is also added; its single row is a fixed
            // literal and is not built from the accounts.
            val accountsCsvFile = File(filesDirectory, accountsBackupFileNameV20191025)
            accountsCsvFile.writeText("\"AppName\",\"UserName\",\"Password\",\"Extra\"\n\"Need Update\",\"\",\"\",\"EgtOZWVkIFVwZGF0ZRoYChA0DV4cnB5Ob7ksfgb2/0iYGPD05/YFKhkKBE5vdGUSBE5vdGUaC25lZWQgdXBkYXRl\"")
            zipFile.addFile(accountsCsvFile, makeEncryptedZipParameters(accountsCsvFile.name))

            // The plain copies are deleted only after they are inside the encrypted zip.
            filesDirectory.deleteRecursively()
            finishBackup(password, innerBackupFile, accounts.size)
            return
        }

        val account = accounts[index]

        // Repository records build up in the builder until the final call serializes them.
        backupBuilder.addRepositories(account.makeRepositoryBackup())

        val logoDirectory = File(filesDirectory, "logo")
        // Logo and attachment entries are named under logo/ and attachments/; a null list from
        // backupLogos or backupAttachments adds nothing.
        account.backupLogos(logoDirectory)?.forEach { logoFile ->
            zipFile.addFile(logoFile, makeEncryptedZipParameters("logo/${logoFile.name}"))
        }

        val attachmentDirectory = File(filesDirectory, "attachments")
        account.backupAttachments(attachmentDirectory)?.forEach { attachmentFile ->
            zipFile.addFile(attachmentFile, makeEncryptedZipParameters("attachments/${attachmentFile.name}"))
        }

        // One progress step per account; with 3 accounts the status reads 1 of 3, then 2 of 3,
        // then 3 of 3.
        findViewById<CircularProgressIndicator>(R.id.backupProgressIndicator).progress += 1
        findViewById<TextView>(R.id.backupStatusText).text = String.format(getString(R.string.backupStatusFormat), index + 1, accounts.size)

        // Posting yields to the main thread between accounts, and the guard ends the chain once
        // the activity is finishing or destroyed.
        Handler(mainLooper).post {
            if (isFinishing || isDestroyed) return@post
            backupNext(accounts, index + 1, password, backupBuilder, filesDirectory, innerBackupFile)
        }
    }

    /**
     * Writes one row per account with title, app name, user name and password under
     * CsvPasswordFileReader's header; makeRow turns null values into empty cells.
     */
    private fun makeCsvFile(filesDirectory: File, accounts: List<AccountItem>): File {
        val csvFile = File(filesDirectory, backupFileNameV202104)
        val passwordRefs = accounts.map {
            makeRow(it.title, it.appName, it.userName, it.password)
        }
        csvFile.writeCsv(
            CsvPasswordFileReader.chromeHeader.toTypedArray(),
            passwordRefs
        )
        return csvFile
    }

    /**
     * Drops empty friend names, then makes the index and one password file per remaining name and
     * zips the inner zip together with index.json into the backup directory. It then launches the
     * share of that file, records the backup time and saves the password. Any exception shows an
     * error dialog and clears the backing-up state.
     */
    private fun finishBackup(password: String, innerBackupFile: File, total: Int) {
        try {
            val backupPasswordFile1Name = findViewById<TextInputEditText>(R.id.friend1NameEditText).text.toString()
            val backupPasswordFile2Name = findViewById<TextInputEditText>(R.id.friend2NameEditText).text.toString()
            // Example: friend names "" and "Bo" leave ["Bo"], so one password file is made and the
            // first friend button sends it.
            val backupPasswordFileNames = listOf(backupPasswordFile1Name, backupPasswordFile2Name).filter {
                it.isNotEmpty()
            }

            val backupContainerIndex = makeBackupContainerIndex(backupPasswordFileNames, password)
            val backupPasswordFiles = backupPasswordFileNames.map { makeBackupPasswordFile(backupContainerIndex, it) }
            val indexFile = File(workingDirectory!!, "index.json")
            indexFile.writeText(backupContainerIndex.getJson())

            val backupFile = makeBackupFile(backupDirectory, listOf(innerBackupFile, indexFile))
            // The inner zip is deleted once it has been copied into the outer archive.
            innerBackupFile.delete()
            findViewById<CircularProgressIndicator>(R.id.backupProgressIndicator).progress += 1

            PerformanceCounter.count(BackupData::class, "backupFile")

            backupInfo = BackupInfo(backupFile, total, backupPasswordFiles)
            PerformanceCounter.count(BackupData::class, "backupInfo")

            // backupInfo is set before the launch because onBackupFileSaved reads it when the
            // share returns.
            sendBackupFileLauncher.launch(makeSendFileIntent(backupInfo!!.file, "application/octet-stream"))
            PerformanceCounter.count(BackupData::class, "sendFile")

            findViewById<CircularProgressIndicator>(R.id.backupProgressIndicator).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.backupDoneImage).visibility = View.VISIBLE

            // Stored in epoch seconds; needBackup compares it with AccountManager.lastSaveTime, so
            // both must use the same unit.
            lastBackupTime = Instant.now().epochSecond

            // Runs after backupInfo is set because makeBackupNote reads its count and file size.
            saveBackupPassword(password)
            PerformanceCounter.count(BackupData::class, "saveBackupPassword")
            PerformanceCounter.logReport(BackupData::class)
        } catch (e: Exception) {
            Log.e(logTag, "Failed to backup data", e)
            showAlertDialog(R.string.backupErrorTitle, R.string.backupErrorMessage)
            isBackingUpData = false
        }
    }

    /**
     * Nothing is saved when the switch is off. An existing backup account is updated in place;
     * otherwise a new one is created with user name, password and note fields and the backup tag,
     * and the backup broadcast is sent.
     */
    private fun saveBackupPassword(password: String) {
        if (Config.isNotSavingBackupPassword) return

        try {
            if (backupAccount != null) {
                updateBackupAccount(password)
                return
            }

            val basic = arrayOf(
                SecretFieldEntry(TemplateField.userName, getString(R.string.backupPassword)),
                SecretFieldEntry(TemplateField.password, password),
                makeBackupNote()
            ).toList()
            val passwordPlainAccount = PlainAccount(
                identifier = "",
                appName = "id_guard.lorvovio.tech",
                title = getString(R.string.bundleName),
                basic = basic,
                changes = listOf(RevisionHelper.makeNewAccountChange()),
                tags = listOf(AccountTag.backup.localized)
            )

            AccountManager.main.saveBackupAccount(passwordPlainAccount)
            showToast(R.string.backupPasswordSaved, Toast.LENGTH_LONG)

            IdGuardApplication.localBroadcastManager.sendBroadcast(Intent(backupBroadcastName))
        } catch(e: IOException) {
            Log.e(logTag, "Failed to save backup password", e)
            showToast(R.string.failedToSaveBackupPassword, Toast.LENGTH_LONG)
        }
    }

    /**
     * The note is formatted from the account count, the current short time and the outer file size
     * in bytes, so backupInfo must already be set.
     */
    private fun makeBackupNote(): SecretFieldEntry {
        return SecretFieldEntry(
            TemplateField.note,
            String.format(
                getString(R.string.backupNoteFormat),
                backupInfo!!.count,
                Date().toShortTime(),
                backupInfo!!.file.length()
            )
        )
    }

    /**
     * Keeps every existing field but puts the new password in the Password field and rebuilds the
     * Note field; the identifier stays the same so updateAccount targets the saved account.
     */
    private fun updateBackupAccount(password: String) {
        val basic = backupAccount!!.plainBasic.map {
            when (it.key) {
                FieldKey.Password -> {
                    SecretFieldEntry(it.field, password)
                }
                FieldKey.Note -> {
                    makeBackupNote()
                }
                else -> {
                    it
                }
            }
        }

        val updatedAccount = PlainAccount(
            identifier = backupAccount!!.identifier,
            appName = "id_guard.lorvovio.tech",
            title = getString(R.string.bundleName),
            basic = basic,
            tags = listOf(AccountTag.backup.localized)
        )
        AccountManager.main.updateAccount(backupAccount!!, updatedAccount)

        IdGuardApplication.localBroadcastManager.sendBroadcast(Intent(backupBroadcastName))
    }

    /**
     * With no friend names, the index carries only a timestamp. Otherwise the password, after
     * CipherUtil.padPassword, is AES-256 encrypted with a new key from makeAes256Key, and both the
     * key and the ciphertext go into the index as Base64 without line breaks.
     */
    private fun makeBackupContainerIndex(names: List<String>, password: String): BackupContainerIndex {
        if (names.isEmpty()) {
            return BackupContainerIndex.make(Date().getTimestamp(), null, null, null)
        }

        val plain = CipherUtil.padPassword(password)
        val key = CipherUtil.makeAes256Key()
        val encrypted = CipherUtil.aes256Encrypt(key, plain)

        return BackupContainerIndex.make(
            Date().getTimestamp(),
            names,
            Base64.encodeToString(key.encoded, Base64.NO_WRAP),
            Base64.encodeToString(encrypted.standard.serialize(), Base64.NO_WRAP)
        )
    }

    /**
     * The outer archive holds the given files at its root without encryption; its file name is
     * fixed, so every backup uses the same path.
     */
    private fun makeBackupFile(directory: File, files: List<File>): File {
        val file = File(directory, zeroBackupFileName)

        val parameters = ZipParameters()
        parameters.isIncludeRootFolder = false

        ZipFile(file).addFiles(files.toMutableList(), parameters)

        return file
    }

    /**
     * Each friend file holds a PasswordKey built from the index time, the friend name and the
     * index version and cipher, written as JSON. It is called only for a non-empty name list, the
     * case where makeBackupContainerIndex passes the key and cipher.
     */
    private fun makeBackupPasswordFile(index: BackupContainerIndex, friend: String): File {
        val key = PasswordKey.make(index.time, friend, index.version!!, index.cipher!!)
        val file = File(backupDirectory, "$friend.igobpfile")
        file.writeText(Jason.toSafeJson(key))
        return file
    }

    /**
     * Failures here only log, so a leftover or missing directory shows up later as file errors.
     */
    private fun prepareDirectory() {
        workingDirectory = File(applicationContext.cacheDir, "backup")
        if (!workingDirectory!!.deleteRecursively()) {
            Log.e(logTag, "Failed to delete old working directory $workingDirectory")
        }
        if (!workingDirectory!!.mkdirs()) {
            Log.e(logTag, "Failed to create working directory $workingDirectory")
        }
    }

    companion object {
        private const val logTag = "BackupData"

        // v20190624
        const val accountsBackupFileNameV20190624 = "accounts-v20190624.csv"
        val csvHeaderV20190624 = arrayOf("appName", "userName", "password", "extra")
        // v20191025
        const val accountsBackupFileNameV20191025 = "accounts-v20191025.csv"
        val csvHeaderV20191025 = arrayOf(FieldKey.AppName, FieldKey.UserName, FieldKey.Password, FieldKey.Extra).map { it.name }.toTypedArray()
        // v201904
        val csvHeaderV201904 = arrayOf("appName", "userName", "password", "note")
        // v202104
        const val backupFileNameV202104 = "passwords.csv"

        /**
         * Local broadcast action sent after the backup account is saved or updated.
         */
        const val backupBroadcastName = "backup"
        const val backupFileName = "id-guard-backup"
        const val igobBackupFileNameExtension = "igobackup"
        private const val innerBackupFileName = "$backupFileName.zip"
        const val zeroBackupFileName = "zero-backup.$igobBackupFileNameExtension"

        /**
         * The value is read as a long first; if getLong throws, as SharedPreferences does for a
         * key stored as an int, the int value is read instead. A missing key gives 0.
         */
        var lastBackupTime: Long
            get() = try {
                IdGuardApplication.updateBackupPreferences.getLong("lastBackupTime", 0)
            } catch (e: Throwable) { null } ?:
                IdGuardApplication.updateBackupPreferences.getInt("lastBackupTime", 0).toLong()
            set(value) = IdGuardApplication.updateBackupPreferences.edit {
                putLong("lastBackupTime", value)
            }

        /**
         * True only when accounts were saved after the last backup and user accounts exist.
         */
        val needBackup get() = lastBackupTime < AccountManager.lastSaveTime && AccountManager.main.hasUserAccounts

        /**
         * Returns the parsed index.json of a backup file. An encrypted outer archive returns null,
         * and so does one without index.json at the top level.
         */
        fun parseContainerIndex(file: File): BackupContainerIndex? {
            val zipFile = ZipFile(file)
            if (zipFile.isEncrypted) return null
            val tempDir = File(IdGuardApplication.context.cacheDir, "backup")

            // prepare
            tempDir.deleteRecursively()
            // Extraction uses the same cache/backup directory that prepareDirectory uses. When
            // this is called on the main thread, the deletion posted next runs only after this
            // call returns, so index.json can still be read below.
            zipFile.extractAll(tempDir.absolutePath)
            // delayed delete
            Handler(Looper.getMainLooper()).post { tempDir.deleteRecursively() }

            val indexFile = tempDir.listFiles()?.find { it.name == "index.json" } ?: return null
            return BackupContainerIndex.parse(indexFile.readText())
        }
    }
}

/**
 * Entries added with these parameters are AES-256 encrypted with the ZipFile's password and stored
 * under filePath.
 */
fun makeEncryptedZipParameters(filePath: String): ZipParameters =
    ZipParameters().apply {
        isIncludeRootFolder = false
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
 * Uses opencsv's default separator, quote and escape characters with CRLF line ends.
 */
fun makeRfc4180CsvWriter(outputStream: OutputStream): CSVWriter =
    CSVWriter(OutputStreamWriter(outputStream), CSVWriter.DEFAULT_SEPARATOR,
        CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, "\r\n")

/**
 * Writes the header and then each row; use closes the writer, which flushes it and closes the file
 * stream.
 */
fun File.writeCsv(header: Array<String>, rows: List<Array<String>>) {
    makeRfc4180CsvWriter(FileOutputStream(this)).use {
        it.writeNext(header)
        rows.forEach { row -> it.writeNext(row) }
    }
}

// Missing values become empty cells
fun makeRow(vararg values: String?): Array<String> = values.map { it ?: "" }.toTypedArray()

