/*
 * Takes a file opened or shared from another app, copies it into the cache directory, and hands it
 * to the screen for its type before finishing. The URI comes from the data of an ACTION_VIEW
 * intent or from EXTRA_STREAM of an ACTION_SEND intent. onCreate only logs the intent and wires up
 * the close button. onStart does the real work on every start, unless no passport exists yet, in
 * which case it shows the setup message. The copy runs on the IO dispatcher and is kept in the
 * file field, so later starts reuse it instead of copying again. Master password key files are
 * routed before the check that the passport is loaded. Every other type needs a loaded passport,
 * and startAuthentication is called otherwise.
 */
package tech.lorvovio.android.id_guard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.me.RestoreData
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.copyContent
import tech.lorvovio.android.id_guard.utils.debugIntent
import tech.lorvovio.android.id_guard.utils.debugUri
import tech.lorvovio.android.id_guard.utils.getReceivedFileName
import tech.lorvovio.android.id_guard.utils.Log

class FileOpener : BaseActivity() {

    companion object {
        private val logTag = FileOpener::class.simpleName
    }

    /**
     * This is the cached copy. It stays null while copying has not succeeded, so a later start
     * tries the copy again.
     */
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.file_opener)

        debugIntent(intent)
        getFileUri(intent)?.let { uri ->
            debugUri(uri)
        }

        findViewById<MaterialButton>(R.id.closeButton).setOnClickListener {
            this@FileOpener.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!Passport.main.hasPassport()) {
            findViewById<TextView>(R.id.setupFirstTextView).visibility = View.VISIBLE
            return
        }
        this@FileOpener.lifecycleScope.launch {
            try {
                // The close button is disabled while the copy is running, and it is turned back on
                // once the result is known.
                findViewById<TextView>(R.id.openingFileTextView).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.closeButton).isEnabled = false
                val uri = getFileUri(intent)

                var fileName: String? = null
                if (uri != null) {
                    fileName = getReceivedFileName(intent, uri)
                }

                // The copy runs off the main thread, and the coroutine then resumes on the
                // lifecycle scope's main dispatcher to update the views.
                val copied = withContext(Dispatchers.IO)  {
                    copyIntentFile(uri, fileName)
                }

                try {
                    findViewById<TextView>(R.id.openingFileTextView).visibility = View.INVISIBLE
                    findViewById<MaterialButton>(R.id.closeButton).isEnabled = true
                    if (copied != null) {
                        tryOpenFile(copied)
                    } else {
                        findViewById<TextView>(R.id.cannotOpenFileTextView).visibility = View.VISIBLE
                    }
                } catch (e: Throwable) {

                }
            } catch (e: Throwable) {

            }
        }
    }

    /**
     * Returns null if the uri or the name is missing, if the target falls outside the cache
     * directory, or if the copy throws.
     */
    fun copyIntentFile(uri: Uri?, fileName: String?): File? {
        if (file == null) {
            file = if (uri != null && fileName != null) {
                try {
                    val file = File(this.cacheDir, fileName)
                    if (isInsideCacheDir(file)) {
                        copyContent(uri, file)
                        file
                    } else { null }
                } catch (e: Throwable) { null }
            } else  { null }
        }
        return file
    }

    /**
     * The canonical parent must equal the canonical cache directory. "a.csv" passes, while
     * "../a.csv" or "sub/a.csv" resolve to another parent and are rejected.
     */
    private fun isInsideCacheDir(file: File): Boolean {
        val base = this.cacheDir.canonicalFile
        return file.canonicalFile.parentFile == base
    }

    /**
     * The order of the checks decides the route. "id-guard-backup.zip" matches isBackupFile first
     * and goes to restore. "passwords.zip" goes to the zipped CSV import. Any other zip falls
     * through to the unsupported message.
     */
    private fun tryOpenFile(file: File) {
        if (file.isMasterPasswordKeyFile()) {
            startActivityAndClose(this, ResetMasterPassword.makeIntent(this, file.absolutePath))
            return
        }

        if (!Passport.main.isLoaded()) {
            startAuthentication()
            return
        }

        Log.d(logTag, "file ${file.absolutePath}")

        if (file.isBackupFile()) {
            startActivityAndClose(this, RestoreData.makeRestoreBackupIntent(this, file.absolutePath))
        } else if (file.isZippedPasswordsFile()) {
            startActivityAndClose(this, ImportCsvPasswordInZip.makeIntent(this, file.absolutePath))
        } else if (file.isCsvFile()) {
            startActivityAndClose(this, ImportCsvPassword.makeIntent(this, file.absolutePath))
        } else if (file.isTemplateFile()) {
            startActivityAndClose(this, TemplateImporter.makeIntent(this, file.absolutePath))
        } else if (file.isBackupPasswordFile()) {
            startActivityAndClose(
                    this,
                    AccountEditor.makeSaveBackupPasswordFileIntent(this, file.absolutePath))
        } else if (file.isBackupPasswordKeyFile()) {
            startActivityAndClose(
                    this,
                    RestoreData.makeBackupPasswordKeyIntent(this, file.absolutePath))
        } else if (file.isMasterPasswordFile()) {
            startActivityAndClose(
                    this,
                    AccountEditor.makeSaveMasterPasswordFileIntent(this, file.absolutePath))
        } else {
            // A copy of an unsupported type is deleted from the cache.
            findViewById<TextView>(R.id.notSupportTypeTextView).visibility = View.VISIBLE
            file.delete()
        }
    }

    /**
     * Any other action yields null, which leads to the cannot-open message in onStart.
     */
    private fun getFileUri(intent: Intent): Uri? {
        val action = intent.action
        when(action) {
            Intent.ACTION_VIEW -> {
                return intent.data
            }

            Intent.ACTION_SEND -> {
                return intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }

            else -> return null
        }
    }
}
