/*
 * Second half of accessibility autofill. The service's form details arrive as extras built by
 * makeIntent, and onCreate copies them into the base activity's filling state. onStart asks the
 * base class to load candidate accounts. fillAccount sends the chosen credentials to
 * AutofillAccessibilityService.fill and closes its own task. The extra keys in makeIntent and
 * onCreate must stay in step.
 */
package tech.lorvovio.android.id_guard.autofill

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.utils.Log

/**
 * Picks an account for the form the accessibility service found and hands it back to the service,
 * which fills the fields of the app or browser.
 */
class AccessibilityAutofillActivity : BaseAutofillActivity() {
    companion object {
        private val logTag = AccessibilityAutofillActivity::class.java.simpleName

        /**
         * Started from the service, which has no task of its own, so it opens in a new task.
         */
        fun makeIntent(
            context: Context,
            packageName: String,
            url: String,
            scheme: String,
            accountType: String,
            hasUsername: Boolean,
            hasPassword: Boolean,
            time: Long
        ): Intent {
            // Each key here must match a read in onCreate; "time" is only logged.
            return Intent(context, AccessibilityAutofillActivity::class.java)
                .putExtra("packageName", packageName)
                .putExtra("url", url)
                .putExtra("scheme", scheme)
                .putExtra("accountType", accountType)
                .putExtra("hasUsername", hasUsername)
                .putExtra("hasPassword", hasPassword)
                .putExtra("time", time)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing strings fall back to "", and accountType falls back to "app". A bare intent
        // therefore fills as an app with an empty package and no domain.
        fillingPackageName = intent.getStringExtra("packageName") ?: ""
        url = intent.getStringExtra("url") ?: ""
        scheme = intent.getStringExtra("scheme") ?: ""
        accountType = intent.getStringExtra("accountType") ?: "app"
        // A browser fills the site in its address bar; an app fills by its package.
        fillingDomain = if (accountType == "website" && url.isNotEmpty()) getHostName(url) else ""
        // Both flags default to false. The username flag later decides in fillAccount whether a
        // username is sent.
        isFillingUserName = intent.getBooleanExtra("hasUsername", false)
        isFillingPassword = intent.getBooleanExtra("hasPassword", false)
        // The parse time is used only in this log line.
        Log.d(logTag, "filling $fillingPackageName $fillingDomain parsed at ${intent.getLongExtra("time", 0)}")
        showFillingInfo()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not just on create, so coming back to the screen tries the load
        // again.
        tryLoadCandidateAccounts()
    }

    override fun fillAccount(account: AccountItem, password: String?, shouldRememberApp: Boolean) {
        super.fillAccount(account, password, shouldRememberApp)
        // userName is null when the form had no username field. The password is passed on exactly
        // as the base class supplied it.
        val userName = if (isFillingUserName) account.userName else null
        // Sends back the package and url received in the intent, together with the credentials.
        AutofillAccessibilityService.fill(fillingPackageName, url, userName, password)
        // Closes the task opened with FLAG_ACTIVITY_NEW_TASK, so no entry remains in recents.
        finishAndRemoveTask()
    }
}
