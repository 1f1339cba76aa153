/*
 * Imports accounts from a Chrome password CSV whose path comes in the "file" extra. The whole file
 * is parsed when the screen is created, and its rows become a queue of accounts. Tapping start
 * checks in turn that protection is set up, that it is loaded and that the plan allows the count.
 * Only then is the queue drained, one account per main-thread message, with each account either
 * saved or counted as a duplicate. Once the queue is empty the done button replaces the start
 * button.
 */
package tech.lorvovio.android.id_guard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import com.opencsv.CSVReaderBuilder
import com.opencsv.RFC4180ParserBuilder

import java.io.File

import kotlinx.android.synthetic.main.chrome_password_importer.*

import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.CsvPasswordFileReader
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.createAndShow
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.makeEncodedInputStreamReader
import tech.lorvovio.android.id_guard.utils.show
import tech.lorvovio.android.id_guard.utils.Log

class ChromePasswordImporter: BaseActivity() {

    companion object {

        val logTag = ChromePasswordImporter::class.java.simpleName
        /**
         * The first CSV row must equal these four column names exactly and in this order, or
         * nothing is imported.
         */
        val header = arrayOf("name", "url", "username", "password")

        /**
         * The extra holds a file path, which readAccounts turns into a File.
         */
        fun makeIntent(context: Context, file: String): Intent {
            return Intent(context, ChromePasswordImporter::class.java)
                .putExtra("file", file)
        }
    }

    /**
     * Running counts shown on screen; their sum is the total label.
     */
    var added = 0
    var duplicated = 0
    /**
     * Assigned only when the "file" extra is present.
     */
    lateinit var file: File
    /**
     * Used as a queue: importNextAccount removes from the front until it is empty.
     */
    var accounts = mutableListOf<PlainAccount>()

    // Re-enables the start button once the user's plan has changed
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startButton.isEnabled = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithActionBar(R.layout.chrome_password_importer,
            R.id.toolbar)

        IdGuardApplication.localBroadcastManager.registerReceiver(
            broadcastReceiver, IntentFilter("planUpdated"))

        // Parsing happens before the buttons are wired, so the queue is full by the time start can
        // be tapped.
        readAccounts()

        startButton.setOnClickListener { onStartButtonClicked() }
        doneButton.setOnClickListener {
            startActivity(MainActivity.makeIntent(this@ChromePasswordImporter))
            finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        IdGuardApplication.localBroadcastManager.unregisterReceiver(broadcastReceiver)
        // The imported CSV holds passwords in plain text, so it is removed when the screen goes
        // away for good (not recreated for a configuration change), whether or not the import
        // finished.
        if (!isChangingConfigurations) {
            file.delete()
        }
    }

    private fun onStartButtonClicked() {
        if (!Passport.main.hasPassport()) {
            makeAlertDialogBuilder()
                .setCancelable(false)
                .setPositiveButton(R.string.setupProtection) { _, _ ->
                    startActivity(ProtectPassport.makeIntent(this@ChromePasswordImporter))
                }
                .createAndShow(R.string.setupProtectionToImport, 0)
            return
        }

        if (!Passport.main.isLoaded()) {
            // Returns without importing, so the import runs only on a later tap of start.
            startAuthentication()
            return
        }

        // Disabled so that a second tap cannot start a second drain of the same queue.
        startButton.isEnabled = false

        importAccounts()

    }

    private fun importAccounts() {
        if (UserPlan.current.isAllowMoreAccount(accounts.size)) {
            importNextAccount()
            return
        }

        if (UserPlan.current.isProPlan) {
            // Arguments are the number of accounts in the file, the plan's maximum and the number
            // of accounts already stored.
            val message = getString(R.string.accountsLimitPROFormat).format(accounts.size,
                UserPlan.current.maxAccountNumber, AccountManager.main.loadAccountItems().size)

            // Pro users get only a message here, and the start button stays disabled.
            makeAlertDialogBuilder().show(null, message)
        }
        else {
            // Re-enabled so the user can try again after upgrading; the plan broadcast also
            // re-enables it.
            startButton.isEnabled = true
            showUpgradePlanDialog()
        }

    }

    private fun readAccounts() {
        val file = intent.getStringExtra("file") ?: return
        this.file = File(file)

        this.accounts = readFile().toMutableList()
    }

    private fun readFile(): List<PlainAccount> {
        val reader = this.file.makeEncodedInputStreamReader()
        val parser = RFC4180ParserBuilder().build()
        val accounts = CSVReaderBuilder(reader)
            .withCSVParser(parser)
            .build()
            .readAll()

        // removeAt(0) both drops the header and hands it to the check. An empty or mismatched file
        // yields an empty list, which leads straight to the done state.
        if (accounts.isEmpty() || !header.contentEquals(accounts.removeAt(0))) {
            Log.e(logTag, "invalid csv file")
            return listOf()
        }

        return accounts.map { line ->
            CsvPasswordFileReader.makeChromeAccount(line)
        }
    }

    private fun importNextAccount() {
        if (accounts.isEmpty()) {
            startButton.visibility = View.INVISIBLE
            doneButton.visibility = View.VISIBLE
            return
        }

        val handler = Handler(Looper.getMainLooper())
        // Posting each step as its own message lets the counters redraw between accounts and keeps
        // the recursion off the call stack. For example, three accounts need three posts, and a
        // fourth call finds the queue empty.
        handler.post {
            importAccount(accounts.removeAt(0))
            importNextAccount()
        }
    }

    private fun importAccount(account: PlainAccount) {
        // Duplicates are counted but not saved again.
        if (AccountManager.main.contains(account)) {
            duplicated += 1
        }
        else {
            AccountManager.main.saveNewAccount("imported", account)
            added += 1
        }

        // For example, 2 added and 1 duplicated shows a total of 3.
        val total =  added + duplicated
        successfullyRestoredCountTextView.text = "$added"
        duplicatedRestoredCountTextView.text = "$duplicated"
        totalRestoredCountTextView.text = "$total"
    }
}
