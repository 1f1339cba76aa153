/*
 * Lets the user pick an account for the app or web page described by the framework's
 * AssistStructure, then returns a filled Dataset. onCreate parses the structure once and stores
 * the target package, web scheme and domain, the flags for which fields are requested, and the
 * list of fillable nodes. onStart then loads candidate accounts into the base screen. When an
 * account is chosen, fillAccount builds a Dataset over those nodes and returns it as the
 * authentication result. fillAccount needs the nodes that onCreate collects, and it only shows an
 * error when there are none.
 */
package tech.lorvovio.android.id_guard.autofill

import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.KeyEvent
import android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS
import android.view.View.AUTOFILL_HINT_PASSWORD
import android.view.View.AUTOFILL_HINT_PHONE
import android.view.View.AUTOFILL_HINT_USERNAME
import android.view.autofill.AutofillManager.EXTRA_ASSIST_STRUCTURE
import android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.utils.showAlertDialog

class AutofillActivity : BaseAutofillActivity() {

    /**
     * Each pair is a fillable view node and the autofill hint chosen for it; stays empty until
     * onCreate parses successfully.
     */
    private var autofillNodes: List<Pair<AssistStructure.ViewNode, String>> = arrayListOf()

    companion object {
        // The isManual extra is read back in onCreate and handed to AssistStructureParser.
        fun makeIntent(context: Context, isManual: Boolean): Intent {
            return Intent(context, AutofillActivity::class.java).putExtra("isManual", isManual)
        }
        val logTag = AutofillActivity::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val assistStructure = intent.getParcelableExtra<AssistStructure>(EXTRA_ASSIST_STRUCTURE)
        // Without a structure nothing is parsed, the activity stays open behind the dialog and
        // autofillNodes stays empty.
        if (assistStructure == null) {
            showAlertDialog(0, R.string.cannotAutofill)
            return
        }

        fillingPackageName = assistStructure.activityComponent?.packageName ?: ""
        // Any exception thrown while parsing becomes null and is shown as the same "cannot
        // autofill" dialog.
        val parserOrNull = kotlin.runCatching {
            AssistStructureParser(assistStructure, intent.getBooleanExtra("isManual", false))
        }.getOrNull()
        if (parserOrNull == null) {
            showAlertDialog(0, R.string.cannotAutofill)
            return
        }
        isFillingUserName = parserOrNull.isFillingUserName
        isFillingPassword = parserOrNull.isFillingPassword
        scheme = parserOrNull.webScheme
        fillingDomain = parserOrNull.webDomain
        // An empty web domain means a native app screen, for example a login form in another app,
        // so the type becomes "app"; any domain gives "website".
        accountType = if (fillingDomain.isEmpty()) "app" else "website"
        autofillNodes = parserOrNull.autofillNodes
        showFillingInfo()

        // Parsing can succeed yet find no fillable fields; the info is still shown, but
        // fillAccount will refuse.
        if (autofillNodes.isEmpty()) {
            showAlertDialog(R.string.error, R.string.cannotAutofill)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so candidates reload whenever the activity becomes visible again.
        tryLoadCandidateAccounts()
    }

    override fun fillAccount(account: AccountItem, password: String?, shouldRememberApp: Boolean) {
        if (autofillNodes.isEmpty()) {
            showAlertDialog(R.string.error, R.string.cannotAutofill)
            return
        }
        super.fillAccount(account, password, shouldRememberApp)
        NoSaveAutofill.removeNoSave(this, fillingPackageName)
        // The result must be set before finishing, or the framework receives no dataset.
        setResult(RESULT_OK, makeReply(account, password))
        finishAndRemoveTask()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return enableDoubleBackExit(keyCode, event)
    }

    private fun makeReply(account: AccountItem, password: String?): Intent {
        // Dataset.Builder takes the presentation RemoteViews, built from this app's layout.
        val dataSetBuilder = Dataset.Builder(
            RemoteViews(
                "tech.lorvovio.android.id_guard",
                R.layout.autofill_presentation_view
            )
        )
        // Every collected node gets a value; its hint decides which one, and the double-bang
        // assumes each parsed node has an autofillId.
        autofillNodes.forEach {
            when(it.second){
                AUTOFILL_HINT_EMAIL_ADDRESS, AUTOFILL_HINT_USERNAME, AUTOFILL_HINT_PHONE -> {
                    dataSetBuilder.setValue(it.first.autofillId!!, account.makeUserNameAutofillValue(it.second))
                }
                AUTOFILL_HINT_PASSWORD -> {
                    // A null password fills the field with empty text.
                    dataSetBuilder.setValue(it.first.autofillId!!, AutofillValue.forText(password ?: ""))
                }
                else -> {
                    // Nodes with any other hint are set to empty text.
                    dataSetBuilder.setValue(it.first.autofillId!!, AutofillValue.forText(""))
                }
            }
        }
        return Intent().putExtra(EXTRA_AUTHENTICATION_RESULT, dataSetBuilder.build())
    }
}
