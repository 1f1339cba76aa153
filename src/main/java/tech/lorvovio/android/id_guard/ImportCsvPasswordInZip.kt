/*
 * Imports password accounts from CSV files packed in a zip. The zip is extracted into a cache
 * folder, and its CSV files are then read one after another, importing their accounts one at a
 * time. onCreate reads the intent extras and decides whether to show the password field. Start
 * runs StartImportButtonClick, then importAccounts, listFiles and unzipFile, then importNextFile,
 * which loops through importNextAccount and importAccount and moves to the next file via
 * importingIndex. The top-level composables and click handlers read and write the activity's
 * Compose state fields, which show each dialog, the Done button and the password field. onDestroy
 * removes the extracted files, and the zip too when the screen is not being recreated.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.appcompattheme.AppCompatTheme
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.CsvPasswordFileReader
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.UnelevatedRoundButton
import tech.lorvovio.android.id_guard.utils.XCenterColumn
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * All state lives in fields because the import runs across posted main-loop messages. Fields built
 * with mutableStateOf recompose the screen whenever the import code sets them.
 */
class ImportCsvPasswordInZip : BaseActivity() {
    /**
     * The zip named by the intent. It is set in onCreate before any import can start, and
     * unzipFile asserts it is non-null.
     */
    private var file: File? = null
    /**
     * Position in importingViewModel.files of the CSV being imported. Every status and counter
     * update uses it. It is reset to 0 on each Start and advanced after a file finishes or fails.
     */
    private var importingIndex = 0
    /**
     * Read only by importNextFile, which asks the user to share once all files are processed.
     */
    private var isMyki = false
    /**
     * Extraction target under the app cache. It is cleared before every unzip and removed in
     * onDestroy.
     */
    private lateinit var workingDirectory: File

    /**
     * Text of the password field, used only when unzipFile finds the zip encrypted.
     */
    private var zipPassword by mutableStateOf("")
    private var zipPasswordViewAlpha by mutableStateOf(1.0f)
    /**
     * Internal so the top-level StartImportButtonClick can switch it off. importAccounts and
     * importNextFile switch it back on in the cases that allow a retry.
     */
    internal var isStartButtonEnabled by mutableStateOf(true)
    /**
     * Stays 0 until importNextFile runs past the last file.
     */
    private var doneButtonAlpha by mutableStateOf(0.0f)

    /**
     * Each of these flags shows its AlertDialog while true. The dialogs' own buttons and dismiss
     * set the flag back to false.
     */
    internal var isWrongPasswordAlertDisplayed by mutableStateOf(false)
    internal var isUnzipErrorAlertDisplayed by mutableStateOf(false)
    internal var isNoCsvFileAlertDisplayed by mutableStateOf(false)
    internal var isCsvFileErrorAlertDisplayed by mutableStateOf(false)
    internal var isProLimitAlertDisplayed by mutableStateOf(false)
    /**
     * Set only when isMyki is true and the last file has been processed.
     */
    internal var isShareExperienceDialogDisplayed by mutableStateOf(false)

    internal val importingViewModel by viewModels<ImportingFileListViewModel>()

    /**
     * Accounts read from the current CSV, used as a queue. importNextAccount removes from the
     * front until it is empty, and ProLimitAlert reads its size for the title.
     */
    private var accounts = mutableListOf<PlainAccount>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppCompatTheme {
                OnCreateContent(this)
            }
        }
        // The extra must be present, or this throws. makeIntent always sets it.
        file = File(intent.getStringExtra("zipFilePath")!!)
        isMyki = intent.getBooleanExtra("isMyki", false)

        // This ZipFile only serves the encryption check here; unzipFile opens the zip again when
        // Start is pressed.
        val zipFile = ZipFile(file)
        // Alpha only hides the password field: it keeps its space in the layout and can still take
        // input. A file that is no zip shows no password field; Start then reports the unzip error.
        zipPasswordViewAlpha = if (runCatching { zipFile.isEncrypted }.getOrDefault(false)) {
            1.0f
        } else {
            0.0f
        }
        doneButtonAlpha = 0.0f

        // The folder name is fixed, so each run reuses the same folder, and listFiles empties it
        // first.
        workingDirectory = File(applicationContext.cacheDir, "importing-zip")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Turns auto-lock back on after importAccounts disabled it for the run.
        setAutoLockEnabled(true)
        // The zip passed in is deleted when this screen is destroyed for good (not recreated for a
        // configuration change), so callers hand over a file they no longer need.
        if (!isChangingConfigurations) {
            file?.delete()
        }
        // Extracted CSVs are deleted whenever onDestroy runs, including for a configuration
        // change.
        workingDirectory.deleteRecursively()
    }

    @Composable
    fun ImportZippedPasswordsView(importingViewModel: ImportingFileListViewModel) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { AppBarTitle() },
                    navigationIcon = { TopAppBarNavigationIcon(this@ImportCsvPasswordInZip) },
                    backgroundColor = Color.Transparent,
                    elevation = 0.dp
                )
            },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                ZipPasswordView()

                StartImportButtonView()

                ImportStatusView()

                ImportListView(importingViewModel.files)

                DoneButtonView()
            }

            WrongPasswordAlert()

            UnzipErrorAlert()

            NoCsvFileAlert()

            ProLimitAlert()

            CsvFileErrorAlert()

            ShareExperienceDialog()
        }
    }

    @Composable
    fun ShareExperienceDialog() {
        if (isShareExperienceDialogDisplayed) {
            // The remembered message lives only while the dialog is composed, so edits survive
            // recomposition but reset after the dialog closes.
            var message by remember { mutableStateOf("I just transferred all MYKI data into Zero Password Manager. It's amazing. Check out https://www.vaultmaker.example/myki") }

            AlertDialog(
                onDismissRequest = {
                    isShareExperienceDialogDisplayed = false
                },
                confirmButton = {
                    UnelevatedRoundButton(
                        onClick = {
                            ShareExperienceConfirmClick(this@ImportCsvPasswordInZip, message)
                        },
                    ) {
                        ShareExperienceConfirmText()
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            ShareExperienceDismissClick(this@ImportCsvPasswordInZip)
                        },
                    ) {
                        ShareExperienceDismissText()
                    }
                },
                title = { ShareExperienceTitle() },
                text = { ShareExperienceMessage(message = message, onMessageChange = { message = it }) },
            )
        }
    }

    @Composable
    fun ProLimitAlert() {
        if (isProLimitAlertDisplayed) {
            val title = String.format(
                getString(R.string.accountsLimitPROFormat),
                accounts.size,
                UserPlan.current.maxAccountNumber,
                AccountManager.main.loadAccountItems().size
            )
            AlertDialog(
                onDismissRequest = {
                    isProLimitAlertDisplayed = false
                },
                confirmButton = {
                    UnelevatedRoundButton(
                        onClick = {
                            ProLimitConfirmClick(this@ImportCsvPasswordInZip)
                        },
                    ) {
                        ProLimitConfirmText()
                    }
                },
                title = {
                    ProLimitTitle(title)
                },
            )
        }
    }

    @Composable
    fun WrongPasswordAlert() {
        if (isWrongPasswordAlertDisplayed) {
            AlertDialog(
                onDismissRequest = {
                    isWrongPasswordAlertDisplayed = false
                },
                confirmButton = {
                    UnelevatedRoundButton(
                        onClick = {
                            WrongPasswordConfirmClick(this@ImportCsvPasswordInZip)
                        },
                    ) {
                        WrongPasswordConfirmText()
                    }
                },
                title = { WrongPasswordTitle() },
            )
        }
    }

    @Composable
    fun UnzipErrorAlert() {
        if (isUnzipErrorAlertDisplayed) {
            AlertDialog(
                onDismissRequest = {
                    isUnzipErrorAlertDisplayed = false
                },
                confirmButton = {
                    UnelevatedRoundButton(
                        onClick = {
                            UnzipErrorConfirmClick(this@ImportCsvPasswordInZip)
                        },
                    ) {
                        UnzipErrorConfirmText()
                    }
                },
                title = { UnzipErrorTitle() },
            )
        }
    }

    @Composable
    fun NoCsvFileAlert() {
        if (isNoCsvFileAlertDisplayed) {
            AlertDialog(
                onDismissRequest = {
                    isNoCsvFileAlertDisplayed = false
                },
                confirmButton = {
                    UnelevatedRoundButton(
                        onClick = {
                            NoCsvFileConfirmClick(this@ImportCsvPasswordInZip)
                        },
                    ) {
                        NoCsvFileConfirmText()
                    }
                },
                title = { NoCsvFileTitle() },
            )
        }
    }

    @Composable
    fun CsvFileErrorAlert() {
        if (isCsvFileErrorAlertDisplayed) {
            AlertDialog(
                onDismissRequest = {
                    isCsvFileErrorAlertDisplayed = false
                },
                confirmButton = {
                    UnelevatedRoundButton(
                        onClick = {
                            CsvFileErrorConfirmClick(this@ImportCsvPasswordInZip)
                        },
                    ) {
                        CsvFileErrorConfirmText()
                    }
                },
                title = { CsvFileErrorTitle() },
            )
        }
    }

    @Composable
    fun ZipPasswordView() {
        var passwordVisible by remember { mutableStateOf(false) }
        TextField(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(zipPasswordViewAlpha)
                .padding(top = 16.dp),
            value = zipPassword,
            onValueChange = { zipPassword = it },
            label = { ZipPasswordLabel() },
            trailingIcon = { ZipPasswordTrailingIcon(visible = passwordVisible, onVisibleChange = { passwordVisible = it }) },
            visualTransformation = if (passwordVisible) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = Color.White,
            ),
        )
    }

    @Composable
    fun ImportStatusView() {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            text = stringResource(id = R.string.importingZippedPasswords),
            style = MaterialTheme.typography.h5,
        )
    }

    @Composable
    fun ImportListView(files: List<ImportingFile>) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .height(240.dp)
                .border(
                    1.dp,
                    colorResource(id = R.color.gray2),
                    RoundedCornerShape(16.dp)
                ),
            content = {
                items(files) { file ->
                    ImportingFileRow(file)
                }
            },
        )
    }

    @Composable
    fun ImportingFileRow(file: ImportingFile) {
        Column(
            modifier = Modifier.padding(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .weight(1.0f, fill = true),
                    text = file.fileName,
                    maxLines = 2,
                )
                Icon(
                    painter = painterResource(id = file.statusIcon),
                    tint = colorResource(id = file.statusTint),
                    contentDescription = "",
                    modifier = Modifier
                        .align(alignment = Alignment.CenterVertically)
                        .width(24.dp),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {
                Text(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .weight(1.0f, fill = false),
                    text = String.format(
                        stringResource(id = R.string.importStatusFormat),
                        file.success,
                        file.duplicated,
                        file.error
                    ),
                    color = colorResource(id = R.color.gray2),
                    fontSize = 12.sp,
                )
                Text(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    text = file.total.toString(),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun StartImportButtonView() {
        val localSoftwareKeyboardController = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        XCenterColumn {
            UnelevatedRoundButton(
                onClick = {
                    StartImportButtonClick(
                        focusManager,
                        localSoftwareKeyboardController,
                        this@ImportCsvPasswordInZip
                    )
                },
                enabled = isStartButtonEnabled
            ) {
                StartImportButtonText()
            }
        }
    }

    @Composable
    fun DoneButtonView() {
        XCenterColumn {
            UnelevatedRoundButton(
                onClick = { DoneButtonClick(this@ImportCsvPasswordInZip) },
                modifier = Modifier.alpha(alpha = doneButtonAlpha),
            ) {
                DoneButtonText()
            }
        }
    }

    @Composable
    fun ImportPreview() {
        val importingViewModel = ImportingFileListViewModel()
        val files = listOf(
            ImportingFile(
                File("very long file name of exported myki accounts file myki-accounts.csv")
            ),
            ImportingFile(
                File("myki-accounts 2.csv"),
                "error",
            ),
            ImportingFile(
                File("myki-accounts 3.csv"),
                "running",
                100,
            ),
            ImportingFile(
                File("myki-accounts 12.csv"),
                "done",
                100,
            ),
        )
        importingViewModel.updateFiles(files)
        ImportZippedPasswordsView(importingViewModel)
    }

    /**
     * Starts Main2022 only when its instanceCount is 0, then finishes this screen in every case.
     */
    internal fun onDoneButtonClicked() {
        if (Main2022.instanceCount == 0) {
            startActivity(Main2022.makeIntent(this))
        }

        finish()
    }

    /**
     * Closes the dialog first, then offers the text through the system chooser as a plain-text
     * ACTION_SEND.
     */
    internal fun onShareExperienceButtonClicked(message: String) {
        isShareExperienceDialogDisplayed = false
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Without a loaded Passport, this opens Authenticator and re-enables Start so the run can be
     * started again later. Otherwise it extracts and lists the CSVs and begins with the first
     * file. Errors are mapped to alerts: no file, unzip failure or wrong password.
     */
    internal fun importAccounts() {
        val passport = Passport.main
        if (!passport.isLoaded()) {
            isStartButtonEnabled = true
            startActivity(Authenticator.makeIntent(this, false))
            return
        }

        try {
            listFiles()
            // Auto-lock is turned off only after extraction succeeded, so a failed unzip leaves it
            // unchanged.
            setAutoLockEnabled(false)

            // Restarting at 0 makes each Start import the freshly listed files from the first one.
            importingIndex = 0
            importNextFile()
        } catch (e: FileNotFoundException) {
            Log.d(logTag, "no file error", e)
            isNoCsvFileAlertDisplayed = true
        } catch (e: ZipException) {
            Log.d(logTag, "unzip encrypted exception", e)
            // zip4j reports every unzip failure as a ZipException; only a wrong password is retried
            if (e.type != ZipException.Type.WRONG_PASSWORD) {
                isUnzipErrorAlertDisplayed = true
                return
            }
            isWrongPasswordAlertDisplayed = true
            isStartButtonEnabled = true
        } catch (e: IOException) {
            Log.d(logTag, "unzip error", e)
            isUnzipErrorAlertDisplayed = true
        }
    }

    private fun listFiles() {
        // Emptying the folder first keeps CSVs from an earlier Start out of the new list.
        workingDirectory.deleteRecursively()
        workingDirectory.mkdirs()

        unzipFile(workingDirectory)

        // Only the folder's top level is scanned. A null from listFiles yields an empty list.
        val files = workingDirectory
            .listFiles()
            ?.filter { it.isCsvFile() }
            ?.map { ImportingFile(it) } ?: listOf()
        // With no files, importNextFile still runs and ends at once, so Done appears along with
        // this alert.
        if (files.isEmpty()) {
            isNoCsvFileAlertDisplayed = true
        }
        importingViewModel.updateFiles(files)
    }

    private fun importNextFile() {
        // Reached after the last file, or at once when the list is empty. The run ends here with
        // Done shown.
        if (importingIndex >= importingViewModel.files.size) {
            doneButtonAlpha = 1.0f
            if (isMyki) {
                isShareExperienceDialogDisplayed = true
            }
            return
        }

        try {
            importingViewModel.updateStatus(importingIndex, "running")
            // The whole CSV is read into the queue before any account is saved. A read failure
            // jumps to the catch below.
            accounts = CsvPasswordFileReader(importingViewModel.files[importingIndex].file)
                .read()
                .toMutableList()
            Log.d(
                logTag,
                "loaded ${accounts.size} from ${importingViewModel.files[importingIndex].fileName}"
            )

            // The file's account count is checked as a whole, so a refused file imports none of
            // its accounts.
            if (UserPlan.current.isAllowMoreAccount(accounts.size)) {
                importNextAccount()
            } else if (UserPlan.current.isProPlan) {
                // On a pro plan the run stops at this file: its status stays "running" and Start
                // stays disabled.
                isProLimitAlertDisplayed = true
            } else {
                showUpgradePlanDialog()
                // On other plans the upgrade dialog is shown and Start is re-enabled for another
                // run.
                isStartButtonEnabled = true
            }

        } catch (e: Exception) {
            Log.e(logTag, "reading csv file error", e)
            isCsvFileErrorAlertDisplayed = true
            // A failed file is marked and skipped, and the loop goes on with the next index.
            importingViewModel.updateStatus(importingIndex, "error")

            importingIndex += 1
            importNextFile()
        }
    }

    /**
     * An encrypted zip is opened with the typed password, and an unencrypted one without it. For a
     * non-zip file, isEncrypted throws a ZipException, which importAccounts reports as an unzip
     * error.
     */
    private fun unzipFile(workingDirectory: File) {
        val file = file!!
        val zipFile = ZipFile(file)
        if (zipFile.isEncrypted) {
            // A wrong password surfaces as a ZipException of type WRONG_PASSWORD, which
            // importAccounts handles.
            ZipFile(file, zipPassword.toCharArray()).extractAll(workingDirectory.absolutePath)
        } else {
            ZipFile(file).extractAll(workingDirectory.absolutePath)
        }
    }

    private fun importNextAccount() {
        // When the queue is empty, the file is marked done and control moves on to the next file
        // synchronously.
        if (accounts.isEmpty()) {
            importingViewModel.updateStatus(importingIndex, "done")
            importingIndex += 1
            importNextFile()
            return
        }

        // One account per main-loop message, so progress can be drawn between imports
        Handler(Looper.getMainLooper()).post {
            // Taking index 0 imports accounts in file order. The recursive call then either posts
            // the next one or finishes the file.
            importAccount(accounts.removeAt(0))

            importNextAccount()
        }
    }

    /**
     * Each account leads to exactly one of updateDuplicated, updateSuccess or updateError,
     * followed by updateTotal. For example, a file of three accounts gives three updateTotal
     * calls, however they split.
     */
    private fun importAccount(plain: PlainAccount) {
        Log.d(logTag, "importing account ${plain.appName}")
        if (AccountManager.main.contains(plain)) {
            importingViewModel.updateDuplicated(importingIndex)
        } else {
            try {
                AccountManager.main.saveNewAccount("imported", plain)
                importingViewModel.updateSuccess(importingIndex)
            } catch (t: Throwable) {
                importingViewModel.updateError(importingIndex)
            }
        }
        importingViewModel.updateTotal(importingIndex)
    }

    companion object {
        val logTag: String = ImportCsvPasswordInZip::class.java.simpleName

        /**
         * The extra key must match the one onCreate reads; without the extra, onCreate throws.
         */
        fun makeIntent(context: Context, zipFilePath: String): Intent {
            return Intent(context, ImportCsvPasswordInZip::class.java)
                .putExtra("zipFilePath", zipFilePath)
        }

        /**
         * Same as makeIntent, plus the flag that brings up the share dialog when the run ends.
         */
        fun makeMykiIntent(context: Context, zipFilePath: String): Intent {
            return makeIntent(context, zipFilePath)
                .putExtra("isMyki", true)
        }
    }

}

@Composable
fun OnCreateContent(activity: ImportCsvPasswordInZip) {
    activity.ImportZippedPasswordsView(activity.importingViewModel)
}

@Composable
fun AppBarTitle() {
    Text(text = stringResource(id = R.string.importAccounts))
}

@Composable
fun TopAppBarNavigationIcon(activity: ImportCsvPasswordInZip) {
    IconButton(onClick = { activity.onBackPressed() }) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "")
    }
}

@Composable
fun ZipPasswordLabel() {
    Text(text = stringResource(id = R.string.password))
}

@Composable
fun ZipPasswordTrailingIcon(visible: Boolean, onVisibleChange: (Boolean) -> Unit) {
    val image = if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff
    IconButton(onClick = { onVisibleChange(!visible) }) {
        Icon(image, contentDescription = "")
    }
}

/**
 * The keyboard is hidden and the button disabled while the run goes; a wrong password turns the
 * button back on.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun StartImportButtonClick(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    activity: ImportCsvPasswordInZip,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    activity.isStartButtonEnabled = false
    // Start is disabled before importAccounts runs, so that the paths inside it which set it back
    // to true take effect.
    activity.importAccounts()
}

@Composable
fun StartImportButtonText() {
    Text(text = stringResource(id = R.string.start))
}

/**
 * Delegates to the activity, which decides whether to open Main2022 before finishing.
 */
fun DoneButtonClick(activity: ImportCsvPasswordInZip) {
    activity.onDoneButtonClicked()
}

@Composable
fun DoneButtonText() {
    Text(text = stringResource(id = R.string.doneButton))
}

/**
 * Only hides the dialog; retrying is left to the Start button.
 */
fun WrongPasswordConfirmClick(activity: ImportCsvPasswordInZip) {
    activity.isWrongPasswordAlertDisplayed = false
}

@Composable
fun WrongPasswordConfirmText() {
    Text(text = stringResource(id = R.string.gotIt))
}

@Composable
fun WrongPasswordTitle() {
    Text(text = stringResource(id = R.string.cannotUnzipWithPassword))
}

/**
 * Only hides the dialog; Start stays disabled after an unzip error.
 */
fun UnzipErrorConfirmClick(activity: ImportCsvPasswordInZip) {
    activity.isUnzipErrorAlertDisplayed = false
}

@Composable
fun UnzipErrorConfirmText() {
    Text(text = stringResource(id = R.string.gotIt))
}

@Composable
fun UnzipErrorTitle() {
    Text(text = stringResource(id = R.string.unzipError))
}

/**
 * Only hides the dialog.
 */
fun NoCsvFileConfirmClick(activity: ImportCsvPasswordInZip) {
    activity.isNoCsvFileAlertDisplayed = false
}

@Composable
fun NoCsvFileConfirmText() {
    Text(text = stringResource(id = R.string.gotIt))
}

@Composable
fun NoCsvFileTitle() {
    Text(text = stringResource(id = R.string.noCsvFileInZip))
}

/**
 * Only hides the dialog; the import of later files goes on regardless.
 */
fun CsvFileErrorConfirmClick(activity: ImportCsvPasswordInZip) {
    activity.isCsvFileErrorAlertDisplayed = false
}

@Composable
fun CsvFileErrorConfirmText() {
    Text(text = stringResource(id = R.string.gotIt))
}

@Composable
fun CsvFileErrorTitle() {
    Text(text = stringResource(id = R.string.csvFileError))
}

/**
 * Only hides the dialog; the import does not resume.
 */
fun ProLimitConfirmClick(activity: ImportCsvPasswordInZip) {
    activity.isProLimitAlertDisplayed = false
}

@Composable
fun ProLimitConfirmText() {
    Text(text = stringResource(id = R.string.gotIt))
}

/**
 * Receives the title already formatted by ProLimitAlert.
 */
@Composable
fun ProLimitTitle(title: String) {
    Text(text = title)
}

/**
 * Passes on the message as edited in the dialog's text field.
 */
fun ShareExperienceConfirmClick(activity: ImportCsvPasswordInZip, message: String) {
    activity.onShareExperienceButtonClicked(message)
}

@Composable
fun ShareExperienceConfirmText() {
    Text(text = stringResource(id = R.string.share))
}

/**
 * Closes the dialog without sharing.
 */
fun ShareExperienceDismissClick(activity: ImportCsvPasswordInZip) {
    activity.isShareExperienceDialogDisplayed = false
}

@Composable
fun ShareExperienceDismissText() {
    Text(text = stringResource(id = R.string.cancel))
}

@Composable
fun ShareExperienceTitle() {
    Text(text = stringResource(id = R.string.shareExperience))
}

@Composable
fun ShareExperienceMessage(message: String, onMessageChange: (String) -> Unit) {
    TextField(
        modifier = Modifier.fillMaxWidth(),
        value = message,
        onValueChange = onMessageChange,
        colors = TextFieldDefaults.textFieldColors(
            backgroundColor = Color.White,
        ),
    )
}
