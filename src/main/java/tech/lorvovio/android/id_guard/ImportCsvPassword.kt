/*
 * Imports accounts from a CSV file whose path comes in the intent. The accounts are read when the
 * screen is created. Pressing start first requires a loaded main passport and a plan that allows
 * the batch size. Accounts are then saved one per main-looper message, counting new and duplicate
 * entries, and the start button is swapped for a done button at the end. A "planUpdated" local
 * broadcast re-enables the start button, and the file is deleted when the screen is destroyed for
 * good.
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
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import java.io.File

import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.CsvPasswordFileReader
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils.showAlertDialog

class ImportCsvPassword : BaseActivity() {
    /**
     * These counts only grow during the import. The total shown is their sum.
     */
    var added: Int = 0
    var duplicated: Int = 0

    lateinit var file: File
    /**
     * This is a queue that importNextAccount consumes from the front.
     */
    var accounts: MutableList<PlainAccount> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.csv_password_importer, toolbarId = R.id.toolbar)
        // The receiver is unregistered in onDestroy.
        IdGuardApplication.localBroadcastManager.registerReceiver(broadcastReceiver, IntentFilter("planUpdated"))
        readAccounts()
        findViewById<MaterialButton>(R.id.startButton).setOnClickListener {
            onStartButtonClicked()
        }
        findViewById<MaterialButton>(R.id.doneButton).setOnClickListener {
            startActivity(Main2022.makeIntent(this))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Auto-lock is turned off in importAccounts while importing, and it is turned back on
        // here.
        setAutoLockEnabled(true)
        IdGuardApplication.localBroadcastManager.unregisterReceiver(broadcastReceiver)
        // The CSV file is deleted when the screen is destroyed for good (not recreated for a
        // configuration change), whether or not the import finished.
        if (!isChangingConfigurations) {
            file.delete()
        }
    }

    private fun onStartButtonClicked() {
        if (!Passport.main.isLoaded()) {
            // The button stays enabled, so the user can press start again after authenticating.
            startAuthentication()
            return
        }
        // Disabling the button keeps a second press from starting another import over the same
        // queue.
        findViewById<MaterialButton>(R.id.startButton).isEnabled = false
        importAccounts()
    }

    private fun importAccounts() {
        // The limit is checked against the whole batch size, duplicates included, before any
        // account is saved.
        if (UserPlan.current.isAllowMoreAccount(accounts.size)) {
            setAutoLockEnabled(false)
            importNextAccount()
        } else {
            if (UserPlan.current.isProPlan) {
                // The message shows the file's account count, the plan maximum and the number of
                // accounts already stored. The start button stays disabled here.
                val s = String.format(getString(R.string.accountsLimitPROFormat), accounts.size, UserPlan.current.maxAccountNumber, AccountManager.main.loadAccountItems().size)
                showAlertDialog(null, s)
            } else {
                // Re-enabling the button lets the user retry after upgrading. The planUpdated
                // receiver does the same.
                findViewById<MaterialButton>(R.id.startButton).isEnabled = true
                showUpgradePlanDialog()
            }
        }
    }

    private fun readAccounts() {
        val file = intent.getStringExtra("file") ?: return
        this.file = File(file)
        try {
            accounts = CsvPasswordFileReader(this.file).read().toMutableList()
        } catch (e: Exception) {
            showAlertDialog(0, R.string.csvFileError)
        }
    }

    private fun importNextAccount() {
        if (accounts.isEmpty()) {
            findViewById<MaterialButton>(R.id.startButton).visibility = View.INVISIBLE
            findViewById<MaterialButton>(R.id.doneButton).visibility = View.VISIBLE
            return
        } else {
            // Each account is saved in its own posted message, and that message posts the next
            // one. The counters can then redraw between accounts, and the calls do not nest on the
            // stack.
            Handler(Looper.getMainLooper()).post {
                importAccount(accounts.removeAt(0))
                importNextAccount()
            }
        }
    }

    private fun importAccount(plain: PlainAccount) {
        // For example, with 5 rows of which 2 are already stored, the counters end at added 3,
        // duplicated 2 and total 5.
        if (AccountManager.main.contains(plain)) {
            duplicated++
        } else {
            AccountManager.main.saveNewAccount("imported", plain)
            added++
        }
        val total = added + duplicated
        findViewById<TextView>(R.id.successfullyRestoredCountTextView).text = added.toString()
        findViewById<TextView>(R.id.duplicatedRestoredCountTextView).text = duplicated.toString()
        findViewById<TextView>(R.id.totalRestoredCountTextView).text = total.toString()
    }

    private val broadcastReceiver: BroadcastReceiver by makeBroadcastReceiver {
        findViewById<MaterialButton>(R.id.startButton).isEnabled = true
    }

    companion object {
        val logTag: String = ImportCsvPassword::class.java.simpleName

        fun makeIntent(context: Context, file: String): Intent {
            return Intent(context, ImportCsvPassword::class.java)
                .putExtra("file", file)
        }

        /**
         * Builds the same intent as makeIntent with an extra boolean "isMyki" set to true.
         */
        fun makeMykiIntent(context: Context, file: String): Intent {
            return makeIntent(context, file).putExtra("isMyki", true)
        }
    }
}
