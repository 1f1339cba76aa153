/*
 * Restores saved accounts from a backup archive into AccountManager and shows the progress as
 * counters on screen. onCreate takes the backup file and an optional password-key file from intent
 * extras, or a file the user picks; onStart then shows either the guide layout or the restore
 * layout. For the restore layout, the backup index is read to show the names whose password keys
 * can open it. Pressing restore checks the passport, clears the working directory and opens the
 * outer zip. If that zip is unencrypted, the version in its index.json picks a decoder for the
 * inner archive; an encrypted outer zip is opened directly with the typed password. Decoded
 * accounts are restored one per main-looper message, and onDestroy deletes every temporary file.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.protobuf.ByteString
import com.opencsv.CSVReaderBuilder
import com.opencsv.RFC4180ParserBuilder
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.Main2022
import tech.lorvovio.android.id_guard.ProtectPassport
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.editor.enableUserInteraction
import tech.lorvovio.android.id_guard.isZipFile
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.BackupContainerIndex
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PasswordKey
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.copyContent
import tech.lorvovio.android.id_guard.utils.debugIntent
import tech.lorvovio.android.id_guard.utils.debugTemplateFields
import tech.lorvovio.android.id_guard.utils.debugUri
import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.android.id_guard.utils.hideKeyboard
import tech.lorvovio.android.id_guard.utils.hideOverlayWindows
import tech.lorvovio.android.id_guard.utils.isNullOrEmpty
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.makeEncodedInputStreamReader
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showPositiveButton
import tech.lorvovio.android.id_guard.utils.showUpdateApp
import tech.lorvovio.id_guard.AccountItemOuterClass
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.profiles.AccountProfileManager
import tech.lorvovio.android.id_guard.utils._assert

/**
 * Holds the restore state for one screen. The files, the parsed password key, the queue of
 * accounts and the four counters are shared between the callbacks below, and every callback runs
 * on the main thread.
 */
class RestoreData : BaseActivity() {

    /**
     * Null until prepareWorkingDirectory sets it to cache/restore. While it is null, the picker
     * callback's File.createTempFile falls back to the system's default temporary directory.
     */
    private var workingDirectory: File? = null
    /**
     * Set from the "backupFileName" extra or from a copy of a picked document. onDestroy deletes
     * it if it exists.
     */
    internal var backupSourceFile: File? = null
    /**
     * Set while the document picker is in front, so onStop does not finish the activity when the
     * app only looks as if it is in the background.
     */
    private var isPickingFile: Boolean = false
    /**
     * Queue for the legacy restore path. restoreNextAccount removes the head, one account per
     * posted message, until the queue is empty.
     */
    private var accounts = mutableListOf<PlainAccount>()
    /**
     * Maps a hex UUID string to tag names, loaded from account.tags. restoreAccount looks an
     * account up here by its original UUID.
     */
    var accountToTags = mapOf<String, Set<String>>()
    private lateinit var pickFileLauncher: ActivityResultLauncher<Intent>

    /**
     * Each assignment also writes the value into its TextView. Because of that, the restore loops
     * only change these counters inside main-looper posts.
     */
    var duplicatedRestoredCount: Int = 0
        set(value) {
            field = value
            val textView = findViewById<TextView>(R.id.duplicatedRestoredCountTextView)
            textView.text = value.toString()
        }

    var successfullyRestoredCount: Int = 0
        set(value) {
            field = value
            val textView = findViewById<TextView>(R.id.successfullyRestoredCountTextView)
            textView.text = value.toString()
        }

    private var errorRestoredCount: Int = 0
        set(value) {
            field = value
            val textView = findViewById<TextView>(R.id.errorRestoredCountTextView)
            textView.text = value.toString()
        }

    /**
     * Counts every non-backup account that was attempted, so it equals success + duplicate +
     * error; for example, 3 new, 1 duplicate and 1 failure give 5.
     */
    var totalRestoredAccounts: Int = 0
        set(value) {
            field = value
            val textView = findViewById<TextView>(R.id.totalRestoredCountTextView)
            textView.text = value.toString()
        }

    /**
     * Parsed lazily from backupPasswordKeyFile by the first showCurrentPasswordKey or
     * showOldCurrentPasswordKey call. Once set, it is reused for every later index check and
     * restore attempt.
     */
    private var passwordKey: PasswordKey? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithActionBar(R.layout.restore_data, 2131362701)

        // The picker result always clears isPickingFile, even on cancel. On OK, the chosen URI is
        // copied into a new temp .zip. A failed copy leaves backupSourceFile null, which leads to
        // the "not found" dialog instead of the restore view.
        pickFileLauncher = registerForActivityResult { result ->
            isPickingFile = false
            if (result.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            result.data?.let { debugIntent(it) }
            result.data?.data?.let { debugUri(it) }
            val outputDirectory = File.createTempFile("id-guard-backup", ".zip", workingDirectory)
            backupSourceFile = result.data?.data?.let { uri ->
                try {
                    copyContent(uri, outputDirectory)
                    outputDirectory
                } catch (ignore: Throwable) {
                    null
                }
            }
            if (backupSourceFile != null) {
                showRestoreView()
            } else {
                showSourceUnavailable()
            }
        }
        // Before finishing, starts Main2022 when its instanceCount is zero or less, so closing
        // this screen still leaves that activity to return to.
        findViewById<MaterialButton>(R.id.doneButton).setOnClickListener {
            if (Main2022.instanceCount <= 0) {
                startActivity(Main2022.makeIntent(this))
            }
            finish()
        }
        findViewById<MaterialButton>(R.id.restoreButton)
            .setOnClickListener {
                hideKeyboard(findViewById(R.id.passwordEditText))
                startRestore()
            }
        // Both calls only store File references taken from extras. The key file is read later,
        // when the backup index is shown.
        prepareBackupPasswordKeyFile()
        prepareBackupFile()
        findViewById<TextInputEditText>(R.id.passwordEditText).enableUserInteraction()
    }

    private fun prepareBackupFile() {
        // Without the extra, backupSourceFile keeps its current value, which is null or a
        // previously picked copy.
        val backupFileName = intent.getStringExtra("backupFileName") ?: return
        backupSourceFile = File(backupFileName)
    }

    private fun prepareBackupPasswordKeyFile() {
        val backupPasswordKeyFileName =
            intent.getStringExtra("backupPasswordKeyFileName") ?: return
        // Writes the companion field, so the reference is shared by every RestoreData instance and
        // is cleared once the key is parsed or the activity is destroyed.
        backupPasswordKeyFile = File(backupPasswordKeyFileName)
    }

    /**
     * Each restore attempt starts from an empty cache/restore directory. A failed recursive delete
     * is only logged, and mkdir's result is not checked, so a later extract may meet files left
     * behind.
     */
    private fun prepareWorkingDirectory() {
        workingDirectory = File(applicationContext.cacheDir, "restore")
        if (workingDirectory!!.exists()) {
            if (!workingDirectory!!.deleteRecursively()) {
                Log.e(logTag, "failed to delete previous working directory")
            }
        }
        workingDirectory!!.mkdir()
    }

    /**
     * Runs each time the activity becomes visible, including on return from the picker or from the
     * passport screens, so the chosen layout always reflects the current backupSourceFile.
     */
    override fun onStart() {
        Log.d(logTag, "onStart")
        super.onStart()

        // Paired with hideOverlayWindows(false) in onStop, so the flag is on only while the
        // activity is visible.
        hideOverlayWindows(true)

        if (backupSourceFile != null) {
            showRestoreView()
        } else {
            showRestoreGuideView()
        }
    }

    /**
     * If no key-file extra was given, the key-file row is removed. If the extra was given but the
     * file is missing, for example because an earlier instance already parsed and deleted it, the
     * activity finishes.
     */
    private fun showRestoreGuideView() {
        findViewById<ConstraintLayout>(R.id.restoreGuideLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.restoreLayout).visibility = View.INVISIBLE
        if (intent.getStringExtra("backupPasswordKeyFileName") == null) {
            findViewById<LinearLayout>(R.id.backupPasswordKeyFileLayout).visibility = View.GONE
        } else {
            if (backupPasswordKeyFile?.exists() == true) {
                findViewById<LinearLayout>(R.id.backupPasswordKeyFileLayout).visibility =
                    View.VISIBLE
            } else {
                Log.d(logTag, "no backupPasswordKeyFile. close")
                finish()
            }
        }
    }

    /**
     * The backup index is loaded only when the source file still exists; otherwise this method
     * just hides the keyboard.
     */
    private fun showRestoreView() {
        findViewById<ConstraintLayout>(R.id.restoreGuideLayout).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.restoreLayout).visibility = View.VISIBLE
        if (backupSourceFile?.exists() == true) {
            showBackupPasswordFiles()
        } else {
            hideKeyboard(findViewById(R.id.passwordEditText))
        }
    }

    /**
     * Reads the index off the main thread. A null index leaves the key row hidden. Versions
     * V20200620 and V202104 list names from index.names, a null version lists backupPasswords, and
     * any other version asks for an app update. A ZipException shows the invalid-file dialog;
     * cancellation and other errors are dropped.
     */
    private fun showBackupPasswordFiles() {
        lifecycleScope.launch {
            try {
                val index: BackupContainerIndex = withContext(Dispatchers.IO) {
                    loadBackupIndex(this@RestoreData)
                } ?: return@launch

                findViewById<LinearLayout>(R.id.backupPasswordKeyLayout).visibility = View.VISIBLE

                when (index.version) {
                    BackupContainerIndex.V20200620, BackupContainerIndex.V202104 -> showBackupPasswordFilesV20200620(index)
                    null -> showOldBackupPasswordFiles(index)
                    else -> showUpdateApp()
                }

            } catch (cause: Throwable) {
                when (cause) {
                    is CancellationException -> {
                        // ignored
                    }
                    is ZipException -> {
                        showInvalidBackupFile()
                    }
                    else -> {
                        // ignored
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty names list and a non-null encrypted key. Only the first two names are
     * shown; any further entries are ignored.
     */
    private fun showBackupPasswordFilesV20200620(index: BackupContainerIndex) {
        if (index.names.isNullOrEmpty()) {
            return
        }
        if (index.key == null) {
            return
        }
        findViewById<TextView>(R.id.friendName1TextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.friendName1TextView).text = index.names!!.first()

        if (index.names!!.size > 1) {
            findViewById<TextView>(R.id.friendName2TextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.friendName2TextView).text = index.names!![1]
        }
        showCurrentPasswordKey(index)
    }

    /**
     * On the first call, parses the key file. If reading or parsing throws, passwordKey stays null
     * and no check mark is shown. The file is deleted only after a successful parse. The key's
     * version must equal the index's version. Example: with names ["A","B"] and a key named "B",
     * only the second check mark appears.
     */
    private fun showCurrentPasswordKey(index: BackupContainerIndex) {
        if (passwordKey == null) {
            passwordKey = try {
                val json = backupPasswordKeyFile?.readText() ?: ""
                val key = PasswordKey.parse(json)
                backupPasswordKeyFile?.delete()
                backupPasswordKeyFile = null
                key
            } catch (ignore: Throwable) {
                null
            }

            if (passwordKey == null) {
                return
            }
        }
        if (passwordKey!!.version != index.version) {
            return
        }
        if (passwordKey!!.name == index.names!!.first()) {
            findViewById<TextView>(R.id.friendName1CheckTextView).visibility = View.VISIBLE
        } else {
            if (index.names!!.size < 2) {
                return
            }
            if (passwordKey!!.name == index.names!![1]) {
                findViewById<TextView>(R.id.friendName2CheckTextView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Layout for null-version backups, where each backup password entry carries its own name. As
     * in the newer layout, at most two names are shown.
     */
    private fun showOldBackupPasswordFiles(index: BackupContainerIndex) {
        if (index.backupPasswords.isNullOrEmpty()) {
            return
        }
        findViewById<TextView>(R.id.friendName1TextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.friendName1TextView).text =
            index.backupPasswords!!.first().name

        if (index.backupPasswords!!.size > 1) {
            findViewById<TextView>(R.id.friendName2TextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.friendName2TextView).text =
                index.backupPasswords!![1].name
        }

        showOldCurrentPasswordKey(index)
    }

    /**
     * Same lazy parse as showCurrentPasswordKey, but without a version comparison, because these
     * indexes have none. The key's name is matched against the first two entries.
     */
    private fun showOldCurrentPasswordKey(index: BackupContainerIndex) {
        if (passwordKey == null) {
            passwordKey = try {
                val json = backupPasswordKeyFile?.readText() ?: ""
                val key = PasswordKey.parse(json)
                backupPasswordKeyFile?.delete()
                backupPasswordKeyFile = null
                key
            } catch (ignore: Throwable) {
                null
            }

            if (passwordKey == null) {
                return
            }
        }
        if (passwordKey!!.name == index.backupPasswords!!.first().name) {
            findViewById<TextView>(R.id.friendName1CheckTextView).visibility = View.VISIBLE
        } else {
            if (index.backupPasswords!!.size < 2) {
                return
            }
            if (passwordKey!!.name == index.backupPasswords!![1].name) {
                findViewById<TextView>(R.id.friendName2CheckTextView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Finishes the activity when the app has gone to the background, unless the document picker
     * caused the stop.
     */
    override fun onStop() {
        super.onStop()

        hideOverlayWindows(false)

        if (IdGuardApplication.current.isInBackground && !isPickingFile) {
            Log.d(logTag, "close on background")
            finish()
        }
    }

    fun onPickFileButtonClicked(view: View) {
        val fileManager = Intent(Intent.ACTION_GET_CONTENT)
        fileManager.addCategory(Intent.CATEGORY_OPENABLE)
        fileManager.type = "application/*"

        pickFileLauncher.launch(fileManager)

        isPickingFile = true
    }

    /**
     * These two handlers toggle between the pick-a-file instructions and the share-a-file
     * instructions; each makes one pair visible and the other pair invisible.
     */
    fun onPickFileRadioButtonClicked(view: View) {
        findViewById<MaterialButton>(R.id.pickFileButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.pickFileTextView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.shareFileImageView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.shareFileTextView).visibility = View.INVISIBLE
    }

    fun onShareFileRadioButtonClicked(view: View) {
        findViewById<ImageView>(R.id.shareFileImageView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.shareFileTextView).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.pickFileButton).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.pickFileTextView).visibility = View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(logTag, "onActivityResult")
        when (requestCode) {
            // Passport setup or authentication returned OK, so the restore goes on from the
            // start: nothing has been read from the backup yet. A cancel re-enables the password
            // input.
            protectPassportRequestCode -> {
                if (resultCode == RESULT_OK) {
                    startRestore()
                } else if (resultCode == RESULT_CANCELED) {
                    enablePasswordInput(true)
                }
            }
            // An OK result for this request code re-enters startRestore from the top. Any other
            // result leaves the password input as it is.
            1001 -> {
                if (resultCode == RESULT_OK) {
                    startRestore()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Disabling both the field and the button keeps a second restore from starting while one runs.
     * The failure paths below re-enable them.
     */
    private fun enablePasswordInput(enabled: Boolean) {
        findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = enabled
        findViewById<MaterialButton>(R.id.restoreButton).isEnabled = enabled
    }

    private fun showSourceUnavailable() {
        showAlertDialog(
            0,
            R.string.backupFileNotFound
        )
    }

    /**
     * Checks in order: a passport must exist (else set one up), it must be loaded (else
     * authenticate), and the source file must exist. Results from the passport screens come back
     * through onActivityResult and call this method again.
     */
    private fun startRestore() {
        val passport = Passport.main
        if (!passport.hasPassport()) {
            startActivityForResult(ProtectPassport.makeIntent(this), protectPassportRequestCode)
            return
        }
        if (!passport.isLoaded()) {
            startAuthentication()
            return
        }
        if (backupSourceFile?.exists() == true) {
            enablePasswordInput(false)
            // Wiped right before each attempt, so the temp directories from a previous try cannot
            // mix with the new extraction.
            prepareWorkingDirectory()
            doRestore()
        } else {
            showSourceUnavailable()
        }
    }

    /**
     * An unencrypted outer zip is treated as a container: it is extracted to restore.temp.1, its
     * index.json is parsed and then deleted, and the first remaining zip becomes the inner
     * archive. An encrypted outer zip is unzipped directly with the typed password.
     */
    private fun doRestore(): Job = lifecycleScope.launch {
        try {
            val password = findViewById<TextInputEditText>(R.id.passwordEditText).text.toString()

            val rootZipFile = ZipFile(backupSourceFile!!)
            // zip4j reports isEncrypted from the archive's headers, which tells container backups
            // apart from password zips.
            if (!rootZipFile.isEncrypted) {
                val decryptDirectory = File(workingDirectory!!, "restore.temp.1")
                decryptDirectory.mkdirs()
                withContext(Dispatchers.IO) {
                    rootZipFile.extractAll(decryptDirectory.absolutePath)
                }
                val indexFile = File(decryptDirectory, "index.json")
                if (!indexFile.exists()) {
                    showInvalidBackupFile()
                    return@launch
                }
                val index = BackupContainerIndex.parse(indexFile.readText())
                if (index == null) {
                    showInvalidBackupFile()
                    return@launch
                }
                indexFile.delete()
                // index.json is deleted before this scan, and the scan keeps only files that
                // isZipFile accepts, so the first match found is the inner archive.
                val inner = decryptDirectory.listFiles()?.firstOrNull { file -> file.isZipFile() }
                if (inner != null) {
                    // stopTimer is called only once an inner archive was found. Invalid containers
                    // return before reaching it.
                    stopTimer()
                    // V202104 indexes go through the same startRestoreV202204 path as newer
                    // bundles, because readRepositories decodes both bundle versions.
                    when (index.version) {
                        BackupContainerIndex.V20200620 -> startRestoreV20200620(inner, index, passwordKey, password)
                        BackupContainerIndex.V202104 -> startRestoreV202204(inner, index, passwordKey, password)
                        null -> startRestore(inner, index, passwordKey, password)
                        else -> showUpdateApp()
                    }
                } else {
                    showInvalidBackupFile()
                }
            } else {
                startRestore(backupSourceFile!!, password)
            }
        } catch (fail: Exception) {
            // Every failure is logged. Only a ZipException gets a dialog, and cancellation returns
            // quietly.
            Log.d(logTag, "startRestore error", fail)
            if (fail is CancellationException) {
                return@launch
            }
            when (fail) {
                is ZipException -> {
                    showInvalidBackupFile()
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    /**
     * Without a parsed key, the typed password opens the inner zip. With a key, the index time and
     * key time must match, and a mismatch returns silently. Otherwise the zip password comes from
     * decryptPasswordV20200620, and a null result or an exception shows the invalid-key dialog.
     */
    private fun startRestoreV202204(
        zipFile: File,
        index: BackupContainerIndex,
        passwordKey: PasswordKey?,
        password: String
    ) {
        if (passwordKey == null) {
            startRestoreV202204(zipFile, password)
            return
        }
        if (index.time != passwordKey.time) {
            return
        }
        val rawPassword = try {
            decryptPasswordV20200620(index, passwordKey)
        } catch (ignore: Throwable) {
            null
        }
        if (rawPassword == null) {
            showAlertDialog(
                0,
                R.string.invalidBackupPasswordFile
            )
        } else {
            startRestoreV202204(zipFile, rawPassword)
        }
    }

    /**
     * Extracts to restore.temp.3 and reads the "data" file as a protobuf bundle. The plan decides
     * whether all items fit. When they fit, auto-lock is turned off until onDestroy and the
     * restore loop starts with the logo and attachment directories.
     */
    private fun startRestoreV202204(zipFile: File, password: String) {
        val extractDirectory = File(workingDirectory!!, "restore.temp.3")
        extractDirectory.mkdirs()

        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    zipFile.unzipWithPassword(password, extractDirectory)
                }
                val items = readRepositories(File(extractDirectory, "data"))
                    .toMutableList()
                // An unreadable bundle becomes an empty list and goes through the same plan check
                // as any other count.
                if (UserPlan.current.isAllowMoreAccount(items.size)) {
                    Log.d(logTag, "startRestoreV202204 ${items.size}")
                    setAutoLockEnabled(false)
                    restoreNextV202204(
                        items,
                        File(extractDirectory, "logo"),
                        File(extractDirectory, "attachments")
                    )
                } else {
                    enablePasswordInput(true)
                    if (UserPlan.current.isProPlan) {
                        // The format receives the backup count, the plan limit and the current
                        // account count, for example 120, 100 and 30.
                        showAlertDialog(
                            null,
                            String.format(
                                getString(R.string.accountsLimitPROFormat),
                                items.size,
                                UserPlan.current.maxAccountNumber,
                                AccountManager.main.loadAccountItems().size
                            )
                        )
                    } else {
                        showUpgradePlanDialog()
                    }
                }
            } catch (e: Exception) {
                Log.d(logTag, "startRestoreV202104 error", e)
                enablePasswordInput(true)
                if (e is ZipException) {
                    // Only WRONG_PASSWORD gets a specific message; other zip errors show the title
                    // with message id 0.
                    val messageId = when (e.type) {
                        ZipException.Type.WRONG_PASSWORD -> R.string.cannotUnzipWithPassword
                        else -> 0
                    }
                    makeAlertDialogBuilder(R.string.unzipError, messageId)
                        .setCancelable(false)
                        .showPositiveButton()
                }
            }
        }
    }

    /**
     * The path points at the extracted "data" file, not a directory. Both bundle versions return
     * RepositoryBackupV202204 lists. Unknown versions and parse failures give an empty list.
     */
    private fun readRepositories(extractDirectory: File): List<AccountItemOuterClass.RepositoryBackupV202204> {
        return try {
            val bundle = AccountItemOuterClass.BackupBundle.parseFrom(extractDirectory.readBytes())
            Log.d(logTag, "readRepositories bundle.version ${bundle.version}")
            when (bundle.version) {
                AccountItemOuterClass.BackupBundle.BackupBundleVersion.v202204 -> bundle.backupV202204.repositoriesList
                AccountItemOuterClass.BackupBundle.BackupBundleVersion.v202104 -> bundle.backupV202104.repositoriesList
                else -> listOf()
            }
        } catch (ignore: Throwable) {
            listOf()
        }
    }

    /**
     * Only the empty check runs immediately. Each item is restored inside its own main-looper
     * post, and the next call is made from there, so the counters redraw between items and the
     * stack does not grow.
     */
    private fun restoreNextV202204(
        repositories: MutableList<AccountItemOuterClass.RepositoryBackupV202204>,
        logoDirectory: File,
        attachmentDirectory: File
    ) {
        if (repositories.isEmpty()) {
            findViewById<MaterialButton>(R.id.doneButton).visibility = View.VISIBLE
            // Sets the last backup time to the current epoch seconds only if none was recorded yet
            // (zero).
            if (BackupData.lastBackupTime == 0L) {
                BackupData.lastBackupTime = Instant.now().epochSecond
            }
            return
        }

        Handler(Looper.getMainLooper()).post {
            // The repository is removed from the list before restoreAccountRepository runs, so an
            // item that throws is still consumed and counted once.
            val restoreResult: Int? = try {
                AccountManager.main.restoreAccountRepository(
                    repositories.removeAt(0),
                    logoDirectory,
                    attachmentDirectory
                )
            } catch (ignore: Throwable) {
                null
            }
            when (restoreResult) {
                // restoreSuccess counts as new and restoreIgnore as a duplicate. Any other value,
                // including null from a thrown exception, counts as an error.
                AccountManager.restoreSuccess -> successfullyRestoredCount += 1
                AccountManager.restoreIgnore -> duplicatedRestoredCount += 1
                else -> errorRestoredCount += 1
            }
            totalRestoredAccounts += 1
            restoreNextV202204(repositories, logoDirectory, attachmentDirectory)
        }
    }

    /**
     * With no parsed key, the typed password opens the zip; otherwise the key-based overload
     * derives it.
     */
    private fun startRestoreV20200620(
        zipFile: File,
        index: BackupContainerIndex,
        passwordKey: PasswordKey?,
        password: String
    ) {
        if (passwordKey == null) {
            startRestore(zipFile, password)
        } else {
            startRestoreV20200620(zipFile, index, passwordKey)
        }
    }

    private fun startRestoreV20200620(
        zipFile: File,
        index: BackupContainerIndex,
        passwordKey: PasswordKey
    ) {
        // A key from a different backup run has a different time, so the method returns without
        // any message.
        if (index.time != passwordKey.time) {
            return
        }
        val rawPassword = try {
            decryptPasswordV20200620(index, passwordKey)
        } catch (ignore: Throwable) {
            null
        }
        if (rawPassword == null) {
            showAlertDialog(
                0,
                R.string.invalidBackupPasswordFile
            )
        } else {
            startRestore(zipFile, rawPassword)
        }
    }

    /**
     * Takes the Base64 (NO_WRAP) encrypted password from index.key and decrypts it with the key's
     * cipher, then strips the padding with depadPassword. A missing index key, a missing cipher or
     * a failed decryption gives null.
     */
    private fun decryptPasswordV20200620(
        index: BackupContainerIndex,
        passwordKey: PasswordKey
    ): String? {
        val encryptedPasswordBase64 = index.key ?: return null
        val passwordKeyCipher = passwordKey.cipher ?: return null
        val encryptedPassword = Base64.decode(encryptedPasswordBase64, Base64.NO_WRAP)
        val rawPassword =
            CipherUtil.decryptAesEncryptedData(encryptedPassword, passwordKeyCipher)
                ?: return null
        return CipherUtil.depadPassword(rawPassword)
    }

    // version null
    private fun startRestore(
        zipFile: File,
        index: BackupContainerIndex,
        passwordKey: PasswordKey?,
        password: String
    ) {
        // Null-version backups use the same rule: the typed password applies when no key was
        // parsed.
        if (passwordKey == null) {
            startRestore(zipFile, password)
        } else {
            startRestore(zipFile, index, passwordKey)
        }
    }

    /**
     * Unlike the V20200620 path, a time mismatch here shows the invalid-key dialog. If no backup
     * password entry has the key's name, the method returns without a message.
     */
    private fun startRestore(
        zipFile: File,
        index: BackupContainerIndex,
        passwordKey: PasswordKey
    ) {
        if (index.time != passwordKey.time) {
            showAlertDialog(
                0,
                R.string.invalidBackupPasswordFile
            )
            return
        }
        if (index.backupPasswords!!.any { it.name == passwordKey.name }) {
            val rawPassword = try {
                decryptPassword(index, passwordKey)
            } catch (ignore: Throwable) {
                null
            }
            if (rawPassword == null) {
                showAlertDialog(
                    0,
                    R.string.invalidBackupPasswordFile
                )
            } else {
                startRestore(zipFile, rawPassword)
            }
        }
    }

    /**
     * Two stages: the entry's Base64 key is decrypted with passwordKey.keyCipher, then that result
     * and the entry's cipher go through decryptAesEncryptedData again. Kotlin's String(ByteArray)
     * decodes the result as UTF-8.
     */
    private fun decryptPassword(index: BackupContainerIndex, passwordKey: PasswordKey): String? {
        val backupPassword = index.backupPasswords!!.firstOrNull { it.name == passwordKey.name }
            ?: return null
        val backupKey = Base64.decode(backupPassword.key, Base64.NO_WRAP)
        val rawKey = backupKey.let {
            CipherUtil.decryptAesEncryptedData(it, passwordKey.keyCipher!!)
        } ?: return null
        val rawPassword =
            CipherUtil.decryptAesEncryptedData(rawKey, backupPassword.cipher) ?: return null
        return String(rawPassword)
    }

    /**
     * Used by every older format and by encrypted outer zips. Tags are loaded before the accounts,
     * so restoreAccount can look them up. Zip errors show a dialog, and any failure re-enables the
     * password input.
     */
    private fun startRestore(zipFile: File, password: String) {
        lifecycleScope.launch {
            try {
                val extractDirectory = File(workingDirectory!!, "restore.temp.3")
                extractDirectory.mkdirs()
                withContext(Dispatchers.IO) { zipFile.unzipWithPassword(password, extractDirectory) }
                loadTagsFromFile(extractDirectory)
                accounts = readAccounts(extractDirectory).toMutableList()
                startRestoreAccounts()
            } catch (e: Exception) {
                Log.d(logTag, "startRestore error", e)
                if (e is ZipException) {
                    val messageId = when (e.type) {
                        ZipException.Type.WRONG_PASSWORD -> R.string.cannotUnzipWithPassword
                        else -> 0
                    }
                    makeAlertDialogBuilder(R.string.unzipError, messageId)
                        .setCancelable(false)
                        .showPositiveButton()
                }
                enablePasswordInput(true)
            }
        }
    }

    /**
     * A missing tags file leaves accountToTags unchanged. Only IOException is caught here; other
     * exceptions reach the caller's catch.
     */
    private fun loadTagsFromFile(extractDirectory: File) {
        try {
            val tagsFile = File(extractDirectory, "account.tags")
            if (!tagsFile.exists()) {
                return
            }
            accountToTags = AccountTag.loadAllTagsFromFile(tagsFile)
            tagsFile.delete()
        } catch (cause: IOException) {
            Log.e(logTag, "unable to load all tags", cause)
        }
    }

    /**
     * The plan check counts backup-type accounts too, although restoreAccount later skips them.
     */
    private fun startRestoreAccounts() {
        if (UserPlan.current.isAllowMoreAccount(accounts.size)) {
            setAutoLockEnabled(false)
            restoreNextAccount()
        } else {
            enablePasswordInput(true)
            showUpgradePlanDialog()
        }
    }

    /**
     * Same one-per-post pattern as restoreNextV202204. The done button appears once the queue is
     * empty.
     */
    private fun restoreNextAccount() {
        if (accounts.isEmpty()) {
            findViewById<MaterialButton>(R.id.doneButton).visibility = View.VISIBLE
            if (BackupData.lastBackupTime == 0L) {
                BackupData.lastBackupTime = Instant.now().epochSecond
            }
            return
        }

        Handler(Looper.getMainLooper()).post {
            restoreAccount(accounts.removeAt(0))
            restoreNextAccount()
        }
    }

    /**
     * Backup-type accounts are skipped and not counted. An account that AccountManager already
     * contains counts as a duplicate. If only its UUID is taken, the UUID is cleared so the
     * account goes in as a separate entry.
     */
    private fun restoreAccount(account: PlainAccount) {
        if (account.isBackupAccount) {
            return
        }

        totalRestoredAccounts += 1
        if (!AccountManager.main.contains(account)) {
            // The UUID bytes are captured before the possible clear, so the tag lookup below still
            // uses the backup's original UUID.
            val uuid = account.meta!!.uuid.toByteArray()
            if (AccountManager.main.contains(uuid)) {
                account.meta = AccountItemOuterClass.AccountItemMeta.newBuilder(account.meta)
                    .setUuid(ByteString.EMPTY)
                    .build()
            }
            // Falls back to the known-app tag for the identifier or app name when the tags file
            // has no entry for this UUID.
            account.tags = accountToTags[uuid.hexString]?.toList()
                ?: KnownApps.getAppTag(account.identifierOrAppName).toList()
            try {
                AccountManager.main.restoreAccount(account)
                successfullyRestoredCount += 1
            } catch (e: Throwable) {
                Log.e(logTag, "failed to restore account ${account.appName}", e)
                errorRestoredCount += 1
            }
        } else {
            duplicatedRestoredCount += 1
        }
    }

    /**
     * Checks the files in priority order and decodes only the first one found:
     * accounts-v20191025.csv, then accounts-v20190624.csv, then passwords.csv. If none exists, the
     * result is empty.
     */
    private fun readAccounts(extractDirectory: File): List<PlainAccount> {
        val attachmentDirectory = File(extractDirectory, "attachments")
        val v20191025File = File(extractDirectory, "accounts-v20191025.csv")
        if (v20191025File.exists()) {
            val readAccounts = readV20191025(v20191025File)
            // If any single account needs a newer app, the whole file is refused: the update
            // prompt is shown and nothing is restored.
            return if (!isNeedUpdateApp(readAccounts)) {
                readAccounts.map {
                    // Attachments are gathered from the custom, basic and advanced fields. With
                    // the map + operator, an identifier found in a later group replaces the same
                    // identifier from an earlier one.
                    it.attachment =
                        (makeAttachments(it.custom, attachmentDirectory) +
                                makeAttachments(it.basic, attachmentDirectory) +
                                makeAttachments(it.advanced, attachmentDirectory))
                    it
                }
            } else {
                showUpdateApp()
                listOf()
            }
        }

        // before v20191025

        // version 0624
        val v20190624File = File(extractDirectory, "accounts-v20190624.csv")
        if (v20190624File.exists()) {
            return readV20190624(v20190624File)
        }

        val passwordsFile = File(extractDirectory, "passwords.csv")
        if (passwordsFile.exists()) {
            return readPasswords(passwordsFile)
        }

        return listOf()
    }

    /**
     * Only non-empty Attachment fields that AttachmentInfo.make accepts are read. Paths outside
     * the directory and unreadable files are dropped. Duplicate identifiers keep the last bytes
     * read.
     */
    private fun makeAttachments(
        entries: List<SecretFieldEntry>,
        attachmentDirectory: File
    ): Map<String, ByteArray> {
        return entries.filter { it.key == FieldKey.Attachment && it.value.isNotEmpty() }
            .mapNotNull { AttachmentInfo.make(it.value) }
            .mapNotNull { info ->
                try {
                    val attachmentFile = File(attachmentDirectory, info.identifier)
                    if (isInsideDirectory(attachmentFile, attachmentDirectory)) {
                        info.identifier to attachmentFile.readBytes()
                    } else {
                        null
                    }
                } catch (ignore: Throwable) {
                    null
                }
            }.toMap()
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "attachments2/x" is not inside "attachments" and "../x" resolves outside it.
     * The directory itself is also rejected.
     */
    private fun isInsideDirectory(file: File, directory: File): Boolean {
        val base = directory.canonicalFile
        val target = file.canonicalFile
        return target != base && target.toPath().startsWith(base.toPath())
    }

    private fun isNeedUpdateApp(accounts: List<PlainAccount>): Boolean {
        return accounts.any { it.isNeedUpdateApp() }
    }

    /**
     * Auto-lock is re-enabled here, so it stays off from the start of a restore until the activity
     * is destroyed. The source file is deleted even if it came from the intent extra.
     */
    override fun onDestroy() {
        super.onDestroy()

        setAutoLockEnabled(true)

        Log.d(logTag, "clear directories $backupSourceFile $backupPasswordKeyFile $workingDirectory")
        if (backupSourceFile?.exists() == true) {
            backupSourceFile?.delete()
        }
        if (backupPasswordKeyFile?.exists() == true) {
            backupPasswordKeyFile?.delete()
            backupPasswordKeyFile = null
        }
        if (workingDirectory?.deleteRecursively() == true) {
            // ignore
        } else {
            Log.d(logTag, "Failed to delete $workingDirectory")
        }
    }

    private fun showInvalidBackupFile(): AlertDialog {
        return showAlertDialog(0, R.string.invalidBackupFile)
    }

    /**
     * The header must equal csvHeaderV20191025 exactly. The fourth column holds a Base64 (NO_WRAP)
     * protobuf for each row. A row with fewer than four fields throws, and the caller's catch then
     * only re-enables input.
     */
    private fun readV20191025(accountsCsvFile: File): List<PlainAccount> {
        val values: List<Array<String>> = csvReadValidFile(accountsCsvFile, BackupData.csvHeaderV20191025)
        if (values.isEmpty()) {
            Log.d(logTag, "${accountsCsvFile.path} is empty")
            return listOf()
        }
        return values.map { strings ->
            val encodedBytes = strings[3]
            val decodedBytes = Base64.decode(encodedBytes, Base64.NO_WRAP)
            val v20191025 = AccountItemOuterClass.AccountBackupV20191025.parseFrom(decodedBytes)
            PlainAccount.make(v20191025)
        }
    }

    /**
     * The first row must be the csvHeaderV201904 header, and each remaining row becomes an account
     * through PlainAccount.makeOld. A file with no rows makes removeAt(0) throw.
     */
    private fun readPasswords(passwordCsvFile: File): List<PlainAccount> {
        val values: MutableList<Array<String>> = csvReadFile(passwordCsvFile)
        return if (isAppBackup(values.removeAt(0))) {
            values.map { strings -> makePlainAccount(strings) }
        } else {
            listOf()
        }
    }

    private fun isAppBackup(header: Array<String>): Boolean {
        // contentEquals compares element by element, so the column order and letter case must
        // match exactly.
        return header.contentEquals(BackupData.csvHeaderV201904)
    }

    private fun makePlainAccount(entry: Array<String>): PlainAccount {
        val plainAccount = PlainAccount.makeOld(entry)
        plainAccount.debugTemplateFields()
        return plainAccount
    }

    // version 0624
    private fun readV20190624(passwordCsvFile: File): List<PlainAccount> {
        // Same layout as readV20191025, decoded as OldAccountBackup. An empty or mismatched file
        // maps to an empty list.
        val values: List<Array<String>> = csvReadValidFile(passwordCsvFile, BackupData.csvHeaderV20190624)
        return values.map { strings ->
            val encodedBytes = strings[3]
            val decodedBytes = Base64.decode(encodedBytes, Base64.NO_WRAP)
            val old = AccountItemOuterClass.OldAccountBackup.parseFrom(decodedBytes)
            val plainAccount = PlainAccount.makeOld(old)
            plainAccount.debugTemplateFields()
            plainAccount
        }
    }

    /**
     * Uses an RFC 4180 parser: fields are quoted with double quotes, embedded quotes are doubled,
     * and backslash is not an escape. readAll returns every row, header included, as a mutable
     * list.
     */
    private fun csvReadFile(passwordCsvFile: File): MutableList<Array<String>> {
        return FileInputStream(passwordCsvFile).use {
            val parser = RFC4180ParserBuilder().build()
            val encoding = passwordCsvFile.makeEncodedInputStreamReader()
            CSVReaderBuilder(encoding)
                .withCSVParser(parser).build().run { readAll() }
        }
    }

    /**
     * Removes the header row and returns the data rows only when the header matches. A mismatch
     * logs the error and returns an empty list.
     */
    private fun csvReadValidFile(
        passwordCsvFile: File,
        validHeader: Array<String>
    ): List<Array<String>> {
        val values: MutableList<Array<String>> = csvReadFile(passwordCsvFile)
        return if (validHeader.contentEquals(values.removeAt(0)))
            values
        else {
            Log.e(logTag, "invalid accounts file")
            listOf()
        }
    }

    companion object {
        /**
         * Request code for ProtectPassport, matched in onActivityResult.
         */
        const val protectPassportRequestCode = 2

        private val logTag = RestoreData::class.java.simpleName

        /**
         * Companion-level, so a key file handed to one instance is visible to the next one. It is
         * set to null after a successful parse or in onDestroy.
         */
        var backupPasswordKeyFile: File? = null

        fun makeMeRestoreIntent(context: Context) =
            Intent(context, RestoreData::class.java)

        fun makeBackupPasswordKeyIntent(context: Context, backupPasswordKeyFileName: String) =
            Intent(context, RestoreData::class.java)
                .putExtra(
                    "backupPasswordKeyFileName",
                    backupPasswordKeyFileName
                )

        fun makeRestoreBackupIntent(context: Context, backupFileName: String) =
            Intent(context, RestoreData::class.java)
                .putExtra("backupFileName", backupFileName)
    }
}

/**
 * A profileVersion that AccountProfileVersion.make does not recognise becomes unsupportedVersion
 * instead of null.
 */
val AccountItemOuterClass.OldAccountBackup.version: AccountProfileVersion
    get() = AccountProfileVersion.make(profileVersion) ?: AccountProfileVersion.unsupportedVersion

/**
 * v0 records derive the identifier from the app name's profile, and every version except v20190624
 * returns the stored profileID.
 */
val AccountItemOuterClass.OldAccountBackup.identifier: String
    get() {
        if (version == AccountProfileVersion.v0) {
            val profile = AccountProfileManager.getAccountProfile(appName)
            return profile.identifier
        }

        // 其他版本直接使用 profileID
        if (version != AccountProfileVersion.v20190624) {
            return profileID
        }

        // v20190624 records are expected to carry no profileID, so the identifier is derived from
        // the app name.
        _assert(profileID.isEmpty())
        val profile = AccountProfileManager.getAccountProfile(appName)

        // v201906 满足以下条件，才写入ID
        if (AccountProfileManager.isNonFreeV201906Profiles(profile.identifier)) {
            return profile.identifier
        }

        if (UserPlan.current.isAllowApp(profile.identifier)) {
            return profile.identifier
        }

        // An empty identifier means no profile ID is written for this record.
        return ""
    }

// 这里将总是返回 给出的 原始的 appName
val AccountItemOuterClass.OldAccountBackup.appName: String
    get() {
        // A record without an "appName" item gives an empty string.
        return generalItems["appName"] ?: ""
    }

/**
 * Built with associate, so if a key repeats, the last item's value wins.
 */
val AccountItemOuterClass.OldAccountBackup.generalItems: Map<String, String>
    get() {
        return (this.general.itemsList + emptyList<AccountItemOuterClass.GeneralItem>()).associate {
            Pair(
                it.key,
                it.value
            )
        }
    }


/**
 * Same construction as generalItems, but each ByteString value is converted to a byte array.
 */
val AccountItemOuterClass.OldAccountBackup.secretItems: Map<String, ByteArray>
    get() {
        return (this.secret.itemsList + emptyList<AccountItemOuterClass.SecretItem>()).associate {
            Pair(
                it.key,
                it.value.toByteArray()
            )
        }
    }
