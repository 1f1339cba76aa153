/*
 * Shows one stored account, or one past revision of it, with a single action button chosen by
 * whether a revision is shown or the account is a backup. onCreate reads the id and optional
 * revision from the intent, loads the account and sets up the reminder and buttons. onStart either
 * starts authentication or refetches the current account and redraws the form after a short delay.
 * A "planUpdated" receiver, registered in onCreate and unregistered in onDestroy, refreshes the
 * save-as button. Menu items toggle screenshots and the shared auto-lock flag, which onDestroy
 * sets back to enabled.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.util.Date
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.RevisionHelper
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.model.lastChangePasswordTime
import tech.lorvovio.android.id_guard.model.plain
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showConfirmDeletionDialog
import tech.lorvovio.android.id_guard.utils.showToast
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils.toShortTime

class AccountViewer: BaseAccountViewer() {

    companion object {
        /**
         * Stores the account id under "id", which onCreate reads with !! and so must always be
         * present.
         */
        fun makeIntent(context: Context, id: String): Intent {
            return Intent(context, AccountViewer::class.java).putExtra("id", id)
        }

        /**
         * Adds "revision" so the viewer loads that revision; without it revision stays null and
         * the current account is shown.
         */
        fun makeIntent(context: Context, id: String, revision: String): Intent {
            return makeIntent(context, id).putExtra("revision", revision)
        }
    }

    /**
     * Calls updateSaveAsButton when fired; it only receives broadcasts once onCreate registers it
     * for "planUpdated".
     */
    private val planUpdatedReceiver: BroadcastReceiver by makeBroadcastReceiver { updateSaveAsButton() }
    private lateinit var editAccountResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Reads a per-account setting from Config; a missing value counts as 0, which turns the
     * reminder off.
     */
    private val passwordChangeRepeatDays: Int
        get() {
            return Config.getPasswordChangeRepeatDays(id) ?: 0
        }

    /**
     * For example, 90 repeat days with no revision gives true, while any revision or 0 days gives
     * false.
     */
    private val shouldShowPasswordChangeReminder: Boolean
        get() = passwordChangeRepeatDays != 0 && revision == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        id = intent.getStringExtra("id")!!
        revision = intent.getStringExtra("revision")

        // The editor's result closes this viewer only for RESULT_OK with "isDeleted" true; missing
        // data or a missing extra leaves the screen open.
        editAccountResultLauncher = registerForActivityResult { it ->
            if (it.resultCode == RESULT_OK) {
                it.data?.getBooleanExtra("isDeleted", false).let { isDeleted ->
                    if (isDeleted == true) {
                        finish()
                    }
                }
            }
        }

        // Listeners are attached before the account lookup, so they are set even when a return
        // below ends onCreate early.
        findViewById<MaterialButton>(R.id.editAccountButton).setOnClickListener { onEditAccountButtonClicked() }
        findViewById<MaterialButton>(R.id.deleteAccountButton).setOnClickListener { deleteAccount() }
        findViewById<MaterialButton>(R.id.saveAsAccountButton).setOnClickListener { saveRevisionAsNewAccount() }
        findViewById<LinearLayout>(R.id.timelineSectionLayout).setOnClickListener {
            startActivity(AccountTimeline.makeIntent(this, account!!.id))
        }

        // With no account for this id, onCreate stops here, skipping the reminder, button and
        // receiver setup.
        account = AccountManager.main.getAccountItemById(id) ?: return
        // Swaps in the requested revision; a thrown error or a null result also ends onCreate
        // here.
        account = try { account!!.getRevision(revision) } catch (e: Throwable) { null } ?: return

        if (shouldShowPasswordChangeReminder) {
            findViewById<LinearLayout>(R.id.remindLayout).visibility = View.VISIBLE
            val formatString = getString(R.string.passwordChangeReminderFormat)
            // The reminder text takes the last password change time in short form, then the repeat
            // days.
            val lastTime = account!!.lastChangePasswordTime
            val lastTimeStr = Date(lastTime).toShortTime()
            findViewById<TextView>(R.id.remindTextView).text =
                String.format(formatString, lastTimeStr, passwordChangeRepeatDays)
        } else {
            findViewById<LinearLayout>(R.id.remindLayout).visibility = View.GONE
        }

        // Backup accounts can never be edited from here.
        findViewById<MaterialButton>(R.id.editAccountButton).isEnabled = !account!!.isBackupAccount

        setupEditButton()

        IdGuardApplication.localBroadcastManager.registerReceiver(planUpdatedReceiver, IntentFilter(
            "planUpdated"))
    }

    /**
     * On the Pro plan, clears every compound drawable from the save-as button; on other plans they
     * stay as they are.
     */
    private fun updateSaveAsButton() {
        if (UserPlan.current.isProPlan) {
            findViewById<MaterialButton>(R.id.saveAsAccountButton)
                .setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Makes one button visible: save-as for a revision, delete for a backup account, edit
     * otherwise.
     */
    private fun setupEditButton() {
        if (revision != null) {
            findViewById<MaterialButton>(R.id.saveAsAccountButton).visibility = View.VISIBLE
            updateSaveAsButton()
        } else if (account!!.isBackupAccount) {
            findViewById<MaterialButton>(R.id.deleteAccountButton).visibility = View.VISIBLE
        } else {
            findViewById<MaterialButton>(R.id.editAccountButton).visibility = View.VISIBLE
        }
    }

    private fun onEditAccountButtonClicked() {
        // Free-plan users over the account limit get a choice of delete, upgrade or cancel instead
        // of the editor.
        if (UserPlan.current.isFreePlan
            && UserPlan.current.isAccountNumberExceeded()) {
            val alertDialog = makeAlertDialogBuilder()
                .setTitle(R.string.exceedAccountNumberLimit)
                .setMessage(R.string.upgradeProOrDeleteThisAccount)
                .setNeutralButton(R.string.delete) { _, _ ->
                    deleteAccount()
                }
                .setPositiveButton(R.string.UpgradePRO) { _, _ ->
                    showUpgradePlanDialog()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create()
            alertDialog.show()

            // AlertDialog buttons only exist after show(), so the neutral button is tinted after
            // the call above.
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getColor(R.color.dangerColor))
            return
        }

        editAccountResultLauncher.launch(AccountEditor.makeEditIntent(this, account!!.id))
    }

    private fun deleteAccount(): AlertDialog {
        // The account is deleted and the viewer closed only after the user confirms.
        return showConfirmDeletionDialog(R.string.deleteAccount, R.string.confirmDeleteAccountMessage) {
            AccountManager.main.deleteAccount(account!!)
            finish()
        }
    }

    override fun onStart() {
        super.onStart()

        // While a passport exists but is not loaded, authentication runs instead of showing any
        // data.
        if (Passport.main.hasPassport() && !Passport.main.isLoaded()) {
            startAuthentication()
        } else {
            // Only the current account is refetched, picking up changes made in the editor; a
            // revision keeps the object from onCreate.
            if (revision == null) {
                account = AccountManager.main.getAccountItemById(id) ?: return
            }
            // The form is redrawn 100 ms later on the main looper.
            Handler(Looper.getMainLooper()).postDelayed({
                reloadFormView()
            }, 100)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The auto-lock flag is static on BaseActivity, so it is turned back on here to keep a
        // menu toggle from outlasting this viewer.
        BaseActivity.isAutoLockEnabled = true

        IdGuardApplication.localBroadcastManager.unregisterReceiver(planUpdatedReceiver)
    }

    /**
     * Starts false, so the first toggle clears FLAG_SECURE and the next one sets it again.
     */
    private var allowScreenshot = false
    private var allowScreenshotMenuItem: MenuItem? = null
    private var enableAutoLockMenuItem: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.account_viewer, menu)

        allowScreenshotMenuItem = menu.findItem(R.id.allowScreenshotMenuItem)
        allowScreenshotMenuItem?.icon?.setTint(getColor(R.color.gray2))
        enableAutoLockMenuItem = menu.findItem(R.id.enableAutoLockMenuItem)

        allowScreenshotMenuItem?.setOnMenuItemClickListener {
            allowScreenshot = !allowScreenshot
            if (allowScreenshot) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                allowScreenshotMenuItem?.icon?.setTint(getColor(R.color.colorPrimary))
                Toast.makeText(this, R.string.allowScreenshot, Toast.LENGTH_LONG).show()
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                allowScreenshotMenuItem?.icon?.setTint(getColor(R.color.gray2))
                Toast.makeText(this, R.string.notAllowScreenshot, Toast.LENGTH_LONG).show()
            }
            true
        }

        enableAutoLockMenuItem?.setOnMenuItemClickListener {
            // Flips the flag shared by all BaseActivity screens, not only this one.
            BaseActivity.isAutoLockEnabled = !BaseActivity.isAutoLockEnabled
            if (BaseActivity.isAutoLockEnabled) {
                enableAutoLockMenuItem?.icon?.setTint(getColor(R.color.colorPrimary))
                showToast(R.string.autolockEnabled, Toast.LENGTH_LONG)
            } else {
                enableAutoLockMenuItem?.icon?.setTint(getColor(R.color.gray2))
                showToast(R.string.autolockDisabled, Toast.LENGTH_LONG)
            }
            true
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun saveRevisionAsNewAccount() {
        // Saving a revision as a new account needs a non-free plan; free users see the upgrade
        // dialog.
        if (UserPlan.current.isFreePlan) {
            showUpgradePlanDialog()
            return
        }

        try {
            // Takes the plain form of the shown revision and replaces its history with a single
            // new-account change before saving it.
            val newAccount = account!!.plain
            newAccount.changes = listOf(RevisionHelper.makeNewAccountChange())
            AccountManager.main.saveNewAccount("create", newAccount)

            showToast(R.string.newAccountSaved, Toast.LENGTH_LONG)

        } catch (ex: Exception) {
            // Any failure while building or saving shows an error dialog and leaves the current
            // account unchanged.
            showAlertDialog(R.string.saveAccountError, R.string.saveFailedAndRetry)
        }
    }

}
