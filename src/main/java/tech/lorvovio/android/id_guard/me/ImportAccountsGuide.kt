/*
 * Shows a guide screen that explains how to import accounts and lets the user pick a CSV or ZIP
 * file to import. The pick button builds a GET_CONTENT intent and launches it through
 * pickFileLauncher, which onCreate registers so that its results reach onPickedFile. onPickedFile
 * copies the picked content into the cache directory and passes the copy's path to
 * ImportCsvPassword or ImportCsvPasswordInZip, depending on the file type. Any failure on that
 * path sets a flag held in Compose state, which shows an error dialog until the user confirms it.
 */
package tech.lorvovio.android.id_guard.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.accompanist.appcompattheme.AppCompatTheme
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.ImportCsvPassword
import tech.lorvovio.android.id_guard.ImportCsvPasswordInZip
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.isCsvFile
import tech.lorvovio.android.id_guard.isZipFile
import tech.lorvovio.android.id_guard.startActivityAndClose
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.UnelevatedRoundButton
import tech.lorvovio.android.id_guard.utils.XCenterColumn
import tech.lorvovio.android.id_guard.utils.copyContent
import tech.lorvovio.android.id_guard.utils.debugIntent
import tech.lorvovio.android.id_guard.utils.debugUri
import tech.lorvovio.android.id_guard.utils.getPickedFileName
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import java.io.File

/**
 * 导入账号指南
 */
class ImportAccountsGuide : BaseActivity() {

    // 选择文件并导入 ///////////////////////////////////////////////////////////////////////////////

    private lateinit var pickFileLauncher: ActivityResultLauncher<Intent>

    /**
     * Held in Compose state so that SourceUnavailableDialogView recomposes when the flag changes.
     * It starts false, so no dialog shows when the screen opens.
     */
    private val isSourceUnavailableState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Plain read and write view of the state above, so callers set the flag without touching
     * .value. Each write still triggers recomposition.
     */
    private var isSourceUnavailable
        get() = isSourceUnavailableState.value
        set(value) {
            isSourceUnavailableState.value = value
        }

    /**
     * Copies the chosen content into cacheDir under its picked name, then routes by file type. A
     * pick that does not return RESULT_OK, such as a cancelled one, returns without showing the
     * dialog.
     */
    private fun onPickedFile(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return

        // These calls only produce debug output of the returned intent and URI. Nothing below
        // depends on them.
        result.data?.let { debugIntent(it) }
        result.data?.data?.let { debugUri(it) }
        Log.d(logTag, "picked file ${result.data?.data}")
        val uri = result.data?.data
        // copy ends up null when there is no intent or no URI. It is also null when building or
        // copying the file throws, because runCatching turns any failure into null.
        val copy: File? =
            if (result.data != null && uri != null) {
                val fileName = getPickedFileName(result.data!!)!!
                kotlin.runCatching {
                    // The target is checked before anything is written: its canonical parent must
                    // equal the canonical cacheDir. For a picked name like "a.csv" the check
                    // holds. A name like "../a.csv" resolves outside cacheDir, so require throws
                    // before copyContent runs and the result is null.
                    File(cacheDir, fileName).also { copy ->
                        require(copy.canonicalFile.parentFile == cacheDir.canonicalFile)
                        copyContent(uri, copy)
                    }
                }.getOrNull()
            } else {
                null
            }

        Log.d(logTag, "copied file ${copy?.absoluteFile}")
        // Reached both for a missing URI and for a failed copy, and both end in the same dialog.
        if (copy == null) {
            Log.d(logTag, "no uri $result")
            isSourceUnavailable = true
            return
        }

        // The type check runs on the local copy, not on the URI. Each target screen receives the
        // copy's absolute path. A file that is neither CSV nor ZIP falls through to the dialog.
        if (copy.isCsvFile()) {
            startActivityAndClose(ImportCsvPassword.makeIntent(this, copy.absolutePath))
        } else if (copy.isZipFile()) {
            startActivityAndClose(ImportCsvPasswordInZip.makeIntent(this, copy.absolutePath))
        } else {
            // unable to use file picked
            isSourceUnavailable = true
        }
    }

    /**
     * pickFileLauncher is a lateinit set in onCreate. Launching before it is set throws, and the
     * runCatching below discards that exception just like any other launch failure.
     */
    fun onPickFileButtonClicked() {
        // a failure to launch the picker is ignored
        kotlin.runCatching {
            Intent(Intent.ACTION_GET_CONTENT)
                .also { intent ->
                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)

                    // Accept any type here, narrowed by the MIME types below.
                    intent.type = "*/*"

                    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                        "text/csv",
                        "text/comma-separated-values",
                        "application/zip"))

                }.also { intent ->
                    pickFileLauncher.launch(intent)
                }
        }
    }

    // View /////////////////////////////////////////////////////////////////////////////////////////

    @Composable
    fun ImportAccountsGuideView() {
        // The top bar is transparent and flat, with a back arrow that calls onBackPressed. The
        // content shows the instruction texts, the pick button and a faded hint. The error dialog
        // is composed last, inside the same content block.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        val title = stringResource(R.string.importAccounts)
                        Text(title)
                    },
                    navigationIcon = {
                        IconButton(onClick = { onBackPressed() }) {
                            Icon(
                                Icons.Default.ArrowBack,
                                contentDescription = "Back")
                        }
                    },
                    backgroundColor = Color.Transparent,
                    elevation = 0.dp
                )

            },
            content = {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                ) {
                    Text(
                        text = stringResource(R.string.howToImportAccounts),
                        style = MaterialTheme.typography.h5,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(0.dp, 16.dp, 0.dp, 16.dp))
                    Text(
                        text = stringResource(R.string.exportAccountsFromOthers),
                        modifier =
                        Modifier
                            .padding(0.dp, 8.dp, 0.dp, 0.dp)
                    )
                    Text(
                        text = stringResource(R.string.zipWithPassword),
                        modifier =
                        Modifier
                            .padding(0.dp, 8.dp, 0.dp, 0.dp)
                    )
                    Text(
                        text = stringResource(R.string.pickFileToImport),
                        modifier =
                        Modifier
                            .padding(0.dp, 8.dp, 0.dp, 0.dp)
                    )

                    XCenterColumn {
                        UnelevatedRoundButton(
                            onClick = {
                                onPickFileButtonClicked()
                            },
                            modifier =
                            Modifier
                                .padding(0.dp, 16.dp, 0.dp, 0.dp)
                        ) {
                            Text(stringResource(id = R.string.pickFile))
                        }
                    }

                    // The hint is shown at 60% opacity with a 64dp top gap, which sets it apart
                    // from the main steps above.
                    Text(
                        text = stringResource(R.string.shareCsvFileToImport),
                        style = MaterialTheme.typography.body2,
                        modifier =
                        Modifier
                            .padding(0.dp, 64.dp, 0.dp, 0.dp)
                            .alpha(0.6f)
                    )

                }
                SourceUnavailableDialogView()
            }
        )
    }

    @Composable
    fun SourceUnavailableDialogView() {
        // Composes nothing while the flag is false. The dialog appears whenever onPickedFile sets
        // the flag to true.
        if (isSourceUnavailable) {
            // Only the confirm button sets the flag back to false, which removes the dialog on the
            // next recomposition.
            AlertDialog(
                onDismissRequest = {
                    isSourceUnavailable = true
                },
                confirmButton = {
                    UnelevatedRoundButton (
                        onClick = {
                            isSourceUnavailable = false
                        },
                    ) {
                        Text(stringResource(R.string.gotIt))
                    }
                },
                title = {
                    Text(stringResource(R.string.oops))
                }
            )
        }
    }

    @Composable
    @Preview
    fun Preview() {
        ImportAccountsGuideView()
    }

    /**
     * The launcher is registered in onCreate, so it is in place before the user can press the pick
     * button. Its results are routed to onPickedFile.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppCompatTheme {
                ImportAccountsGuideView()
            }
        }

        pickFileLauncher = `registerForActivityResult`(
            onResult = { onPickedFile(it) })
    }

    companion object {

        /**
         * Tag used by every Log.d call in this class.
         */
        private val logTag = ImportAccountsGuide::class.simpleName

        /**
         * Explicit intent that opens this screen. It carries no extras.
         */
        fun makeIntent(context: Context): Intent {
            return Intent(context, ImportAccountsGuide::class.java)
        }
    }
}
