/*
 * Shows a deleted account, optionally at a given revision, and lets the user erase it for good or
 * restore it. onCreate reads the vault, id and optional revision from the intent, loads the
 * deleted account and, if it can, swaps in the requested revision. onStart starts authentication
 * instead of rendering when a passport exists but is not loaded yet. Erase and restore are offered
 * only when no revision was requested, so they always act on the latest deleted item.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.utils.showConfirmDeletionDialog
import tech.lorvovio.android.id_guard.utils.showToast

class DeletedAccountViewer: BaseAccountViewer() {
    companion object {
        fun makeIntent(context: Context, vault: String, id: String): Intent {
            return Intent(context, DeletedAccountViewer::class.java)
                .putExtra("vault", vault)
                .putExtra("id", id)
        }

        /**
         * Adding a revision extra opens the viewer in revision mode: the erase button is hidden
         * and no restore menu is created.
         */
        fun makeIntent(context: Context, vault: String, id: String, revision: String): Intent {
            return makeIntent(context, vault, id).putExtra("revision", revision)
        }
    }

    private var restoreAccountMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val vault = intent.getStringExtra("vault")!!
        this.id = intent.getStringExtra("id")!!
        this.revision = intent.getStringExtra("revision")

        // The button is shown only when the intent carried no revision.
        findViewById<MaterialButton>(R.id.eraseAccountButton).visibility = if (this.revision == null) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.eraseAccountButton).setOnClickListener { onEraseAccount() }
        findViewById<LinearLayout>(R.id.timelineSectionLayout).setOnClickListener {
            // account is read when the row is clicked, not here, so it holds whatever onCreate
            // finally assigned; its directory's parent is passed as the vault.
            startActivity(AccountTimeline.makeDeletedAccountIntent(this, account!!.accountDirectory.parent!!, account!!.id))
        }

        // If no deleted account matches, onCreate stops here and the revision lookup below is
        // skipped.
        account = AccountManager.main.getDeletedAccountItemById(vault, id) ?: return

        // A thrown error or a null result from getRevision both leave account as the deleted item
        // found above.
        val revision = try { account!!.getRevision(this.revision) } catch (e: Throwable) { null } ?: return
        account = revision
    }

    override fun onStart() {
        super.onStart()
        // Rendering is skipped until authentication has run, because the passport is not loaded
        // yet.
        if (Passport.main.hasPassport() && !Passport.main.isLoaded()) {
            startAuthentication()
            return
        }
        reloadFormView()
    }

    private fun onEraseAccount(): AlertDialog {
        // Erases only after the user confirms, then closes the viewer, since the account no longer
        // exists.
        return showConfirmDeletionDialog(0, R.string.confirmToDeleteAccountPermanently) {
            AccountManager.main.eraseDeletedAccount(account!!)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Revision views get no menu items, but returning true still lets the empty menu be
        // created.
        if (this.revision != null) {
            return true
        }
        menuInflater.inflate(R.menu.restore_account, menu)
        restoreAccountMenuItem = menu.findItem(R.id.restoreAccountMenuItem)
        restoreAccountMenuItem?.let {
            it.setOnMenuItemClickListener { restoreAccount() }
        }
        return true
    }

    private fun restoreAccount(): Boolean {
        // When the plan allows no more accounts, an upgrade dialog is shown and the viewer stays
        // open with nothing restored.
        if (!UserPlan.current.isAllowMoreAccount()) {
            showUpgradePlanDialog()
            return true
        }
        // The viewer closes whether or not the restore worked; the toast appears only on success.
        if (AccountManager.main.restoreDeletedAccount(account!!)) {
            showToast(R.string.accountRestored, Toast.LENGTH_LONG)
        }
        finish()
        return true
    }
}
