/*
 * Runs the account picker shown during autofill. It displays the app or website being filled along
 * with safety badges, and lists stored accounts with the ones matching the filling target first.
 * When the user picks an account, it runs a chain of trust and match checks before passing a
 * password to fillAccount. The lazy properties read fillingPackageName and fillingDomain once, on
 * first access, so later changes to those fields do not reach them. A selection flows through
 * tryFillInApp, tryFillInSafeApp, tryFillWebsite, tryFill and fillOnePassword to fillAccount, and
 * dialogs along the way may record trust in Config or remember the app or website on the account.
 * A local "planUpdated" broadcast reloads the list between onCreate and onDestroy.
 */
package tech.lorvovio.android.id_guard.autofill

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.launch

import java.net.URL

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.ProtectPassport
import tech.lorvovio.android.id_guard.accountGridColumnCount
import tech.lorvovio.android.id_guard.makeSpanSizeLookup
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.editor.AccountViewer
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.model.oneTimePassword
import tech.lorvovio.android.id_guard.model.passwordEntries
import tech.lorvovio.android.id_guard.model.unifiedName
import tech.lorvovio.android.id_guard.utils.Clipboard
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.isOK
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showToast

/**
 * Open so that fillAccount and onSelectAccount can be overridden. The base fillAccount only
 * handles the one-time password.
 */
open class BaseAutofillActivity : BaseActivity() {

    companion object {
        val tag = BaseAutofillActivity::class.simpleName
    }

    /**
     * An empty value makes isRemoteAutofill true, which skips the overlay check and loosens the
     * browser rule in tryFill.
     */
    var fillingPackageName: String = ""
    /**
     * When empty, the website row is hidden and tryFillInSafeApp skips every website check.
     */
    var fillingDomain: String = ""
    /**
     * Only "http" and "https" are recognised by showFillingWebsite and tryFillInSafeApp. Any other
     * value shows the unknown badge or goes straight to tryFillWebsite.
     */
    var scheme: String = ""
    /**
     * Exactly "website" means a website. Any other string, including an empty one, is treated as a
     * native app.
     */
    var accountType: String = "website"
    var url: String = ""

    /**
     * Null when AppInfo.load returns null. The badge and app row are then skipped, and
     * tryFillInApp shows a security warning first.
     */
    private val fillingPackageInfo: AppInfo? by lazy {
        AppInfo.load(this, fillingPackageName)
    }
    /**
     * Looked up by package name. When it equals websiteTemplateIdentifier, showNativeAppSafeIcon
     * treats the browser as safe, and tryFill passes it to canFillApp.
     */
    private val appTemplateIdentifier: String? by lazy {
        KnownApps.lookupTemplateIdentifier(fillingPackageName)
    }
    /**
     * Looked up by domain and passed to canFillWebsite for strict matching in tryFill and
     * getUserAccountByURL.
     */
    private val websiteTemplateIdentifier: String? by lazy {
        KnownApps.lookupTemplateIdentifier(fillingDomain)
    }
    /**
     * Reloads the full account list, header included, whenever "planUpdated" is broadcast.
     */
    private val broadcastReceiver: BroadcastReceiver by makeBroadcastReceiver {
        showAccounts(AccountManager.main.loadAccountItems())
    }
    /**
     * In both adapters, a tap starts the fill chain and a long press opens the account viewer
     * instead.
     */
    private val gridAdapter: AutofillAccountGridViewAdapter by lazy {
        val adapter = AutofillAccountGridViewAdapter(this@BaseAutofillActivity)
        adapter.onAccountItemClickListener = { _, account -> onSelectAccount(account) }
        adapter.onAccountItemLongClickListener = { _, account ->
            onViewAccount(account)
        }
        adapter
    }
    /**
     * The span sizes come from makeSpanSizeLookup applied to gridAdapter, so this manager is tied
     * to that adapter.
     */
    private val gridLayoutManager: GridLayoutManager by lazy {
        val layoutManager =
            GridLayoutManager(this@BaseAutofillActivity, accountGridColumnCount)
        layoutManager.spanSizeLookup = makeSpanSizeLookup(layoutManager, gridAdapter)
        layoutManager
    }
    private val listAdapter: AutofillAccountListViewAdapter by lazy {
        val adapter = AutofillAccountListViewAdapter(this@BaseAutofillActivity)
        adapter.onAccountItemClickListener = { _, account -> onSelectAccount(account) }
        adapter.onAccountItemLongClickListener = { _, account ->
            onViewAccount(account)
        }
        adapter
    }
    private val listLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this@BaseAutofillActivity)
    }
    /**
     * Both submit and each keystroke re-run the search and count as user interaction. Returning
     * true marks the event as handled.
     */
    private val searchListener: SearchView.OnQueryTextListener by lazy {
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                onUserInteraction()
                searchAccounts(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                onUserInteraction()
                searchAccounts(newText)
                return true
            }
        }
    }
    private val isFillingWebsite: Boolean
        get() = accountType == "website"

    private val isFillingNativeApp: Boolean
        get() = !isFillingWebsite

    /**
     * An empty package name is the only signal used for remote autofill.
     */
    private val isRemoteAutofill: Boolean
        get() = fillingPackageName.isEmpty()

    /**
     * These flags control which "filling" badges showFillingIcons reveals. When isFillingPassword
     * is false, tryFill skips all matching checks and fills without a password.
     */
    var isFillingUserName = false
    var isFillingPassword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.autofill_activity)

        // Registered here and unregistered in onDestroy, so reloads only happen while the activity
        // exists.
        IdGuardApplication.localBroadcastManager.registerReceiver(
            broadcastReceiver,
            IntentFilter("planUpdated"),
        )

        // Each badge button opens a dialog that explains its status. The unknown-browser badge
        // also offers to trust the browser.
        findViewById<ImageButton>(R.id.safeWebsiteButton).setOnClickListener {
            showAlertDialog(0, R.string.safeWebsiteMessage)
        }
        findViewById<ImageButton>(R.id.unsafeWebsiteButton).setOnClickListener {
            showAlertDialog(0, R.string.unsafeWebsiteMessage)
        }
        findViewById<ImageButton>(R.id.safeAppButton).setOnClickListener {
            showAlertDialog(0, R.string.safeAppMessage)
        }
        findViewById<ImageButton>(R.id.unknownBrowserButton).setOnClickListener {
            onUnknownBrowserButtonClicked()
        }
        findViewById<ImageButton>(R.id.unsafeAppButton).setOnClickListener {
            showAlertDialog(0, R.string.unsafeAppMessage)
        }
        findViewById<ImageButton>(R.id.unknownSafeAppButton).setOnClickListener {
            showAlertDialog(0, R.string.unKnownSafeAppMessage)
        }
        findViewById<ImageView>(R.id.fillingAppLogoImageView).clipToOutline = true
        findViewById<ImageButton>(R.id.fillingUserNameButton).setOnClickListener {
            showAlertDialog(0, R.string.fillingUserName)
        }
        findViewById<MaterialButton>(R.id.fillingPasswordButton).setOnClickListener {
            showAlertDialog(R.string.fillingPassword, R.string.fillingPhishingAppMessage)
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(searchListener)
        // Closing the search restores the full list with the matched header. Returning false lets
        // SearchView carry out its default close.
        findViewById<SearchView>(R.id.searchView).setOnCloseListener {
            showAccounts(AccountManager.main.loadAccountItems())
            false
        }
        findViewById<ImageButton>(R.id.addAccountButton).setOnClickListener {
            // Checks whether one more account fits the current plan. If not, it shows the upgrade
            // dialog and does not open the editor.
            if (!UserPlan.current.isAllowMoreAccount(1)) {
                showUpgradePlanDialog()
                return@setOnClickListener
            }
            // For native apps the name comes from the package info, falling back to "" when it is
            // missing. For websites the domain is used and the package name is left empty.
            val appName =
                if (isFillingNativeApp) fillingPackageInfo?.appName ?: "" else fillingDomain
            val packageName = if (isFillingNativeApp) fillingPackageName else ""
            startActivity(
                AccountEditor.makeSignUpIntent(
                    this, appName, packageName, trySaveApkLogo(), isFillingNativeApp
                )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        IdGuardApplication.localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

    /**
     * Returns null for websites or when a template logo already exists for the package. Otherwise
     * it returns whatever LogoHelper.saveApkLogo gives, which is passed to the sign-up intent.
     */
    private fun trySaveApkLogo(): String? {
        if (!isFillingNativeApp) {
            return null
        }
        return if (LogoHelper.loadTemplateLogo(fillingPackageName) == null) {
            LogoHelper.saveApkLogo(fillingPackageName)
        } else {
            null
        }
    }

    fun getHostName(url: String): String {
        return (if (url.startsWith("http")) url else "http://$url").let {
            try { URL(it).host } catch (t: Throwable) { null }
        } ?: url
    }

    /**
     * Only ever makes a scheme badge visible and never hides one, so calling it twice with
     * different schemes would leave both badges shown.
     */
    fun showFillingWebsite() {
        findViewById<LinearLayout>(R.id.fillingWebsiteLayout).visibility =
            if (fillingDomain.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.fillingWebsiteTextView).text = makeUnderlineText(fillingDomain)
        if (scheme == "http") {
            findViewById<ImageButton>(R.id.unsafeWebsiteButton).visibility = View.VISIBLE
        } else if (scheme == "https") {
            findViewById<ImageButton>(R.id.safeWebsiteButton).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.unknownSafeWebsiteImageView).visibility = View.VISIBLE
        }
    }

    private fun makeUnderlineText(text: String): SpannableString {
        val spanString = SpannableString(text)
        // The underline spans the whole text, from 0 to its length.
        spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
        return spanString
    }

    fun showFillingIcons() {
        // Priority order: the domain logo when a domain is set, then the APK logo from the package
        // info, then the logo looked up by package name.
        val icon = when {
            fillingDomain.isNotEmpty() -> LogoHelper.getLogo(this, fillingDomain)
            fillingPackageInfo != null -> {
                fillingPackageInfo!!.apkLogo ?: LogoHelper.getLogo(this, fillingPackageName)
            }
            else -> LogoHelper.getLogo(this, fillingPackageName)
        }
        findViewById<ImageView>(R.id.fillingAppLogoImageView).setImageDrawable(icon)
        if (isFillingUserName) {
            findViewById<ImageButton>(R.id.fillingUserNameButton).visibility = View.VISIBLE
        }
        if (isFillingPassword) {
            findViewById<MaterialButton>(R.id.fillingPasswordButton).visibility = View.VISIBLE
        }
    }

    fun showFillingInfo() {
        showFillingWebsite()
        showFillingIcons()
        // The app row and its safety badge appear only when package info was loaded.
        fillingPackageInfo?.let {
            findViewById<LinearLayout>(R.id.fillingAppLayout).visibility = View.VISIBLE
            val fillingAppPackageNameTextView =
                findViewById<TextView>(R.id.fillingAppPackageNameTextView)
            fillingAppPackageNameTextView.text = makeUnderlineText(it.packageName)
            showNativeAppSafeIcon()
        }
    }

    /**
     * The checks run in a fixed order and the first hit decides the badge. A fake app is marked
     * unsafe, and an unverified app is marked unknown. Only a verified app reaches the later
     * checks: a native app is marked safe, while a browser filling a website is safe if it is
     * trusted or its template matches the site's template. Otherwise the unknown-browser badge is
     * shown. The !! assumes fillingPackageInfo is non-null, which holds for the calls from
     * showFillingInfo and from the unknown-browser button.
     */
    private fun showNativeAppSafeIcon() {
        if (fillingPackageInfo!!.isFakeApp()) {
            findViewById<ImageButton>(R.id.unsafeAppButton).visibility = View.VISIBLE
            return
        }
        if (!fillingPackageInfo!!.isVerifiedApp()) {
            findViewById<ImageButton>(R.id.unknownSafeAppButton).visibility = View.VISIBLE
            return
        }
        if (isFillingNativeApp) {
            findViewById<ImageButton>(R.id.safeAppButton).visibility = View.VISIBLE
            return
        }
        if (isTrustedBrowser(fillingPackageName)) {
            findViewById<ImageButton>(R.id.safeAppButton).visibility = View.VISIBLE
            return
        }
        if (appTemplateIdentifier != null && appTemplateIdentifier == websiteTemplateIdentifier) {
            findViewById<ImageButton>(R.id.safeAppButton).visibility = View.VISIBLE
            return
        }
        findViewById<ImageButton>(R.id.unknownBrowserButton).visibility = View.VISIBLE
    }

    private fun onUnknownBrowserButtonClicked() {
        // The format fills three placeholders in this order: app name, package name, domain.
        val message = String.format(
            getString(R.string.untrustedBrowserAppMessage),
            fillingPackageInfo!!.appName, fillingPackageName, fillingDomain
        )
        showAlertDialog(getString(R.string.unsafeBrowser), message,
            getString(R.string.trustThisBrowser)
        ) {
            // Stores trust for the package, hides the badge, and re-runs the checks so a new badge
            // reflects the updated trust.
            Config.setTrustedBrowser(fillingPackageName)
            findViewById<ImageButton>(R.id.unknownBrowserButton).visibility = View.GONE
            showNativeAppSafeIcon()
        }
    }

    /**
     * A browser counts as trusted if it is on SuperAutofillService's list or was trusted by the
     * user through Config.
     */
    private fun isTrustedBrowser(packageName: String): Boolean {
        return SuperAutofillService.isTrustedBrowser(packageName) ||
                Config.isTrustedBrowser(packageName)
    }

    /**
     * Three states are handled. Without a passport, a non-cancelable dialog leads to
     * ProtectPassport. With a passport that is not loaded, authentication runs first. Once loaded,
     * the accounts are shown.
     */
    fun tryLoadCandidateAccounts() {
        if (!Passport.main.hasPassport()) {
            showAlertDialog(R.string.setupProtectionFirst, 0, R.string.ok
            ) {
                startActivity(ProtectPassport.makeIntent(this))
            }.setCancelable(false)
            return
        }
        if (!Passport.main.isLoaded()) {
            launchAuthentication { onAuthenticationResult(it) }
            return
        }
        showAccounts(AccountManager.main.loadAccountItems())
    }

    private fun onAuthenticationResult(result: ActivityResult) {
        if (result.isOK()) {
            showAccounts(AccountManager.main.loadAccountItems())
        } else {
            // A failed or cancelled authentication closes the picker and removes its task, rather
            // than leaving it open with no accounts.
            finishAndRemoveTask()
        }
    }

    internal fun searchAccounts(text: String?) {
        // A null query becomes "" and surrounding spaces are trimmed, so "  mail " is searched as
        // "mail".
        val searchText = text?.trim() ?: ""
        lifecycleScope.launch {
            // The search runs in a coroutine tied to the activity lifecycle. Passing false hides
            // the matched-accounts header for search results.
            showAccounts(AccountManager.main.search(searchText), false)
        }
    }

    fun showAccounts(
        all: List<AccountItem>, isMatchedDisplayed: Boolean = true
    ) {
        // Config.isAccountListView is read on every call, so a change in view mode takes effect at
        // the next refresh.
        findViewById<RecyclerView>(R.id.allAccountsRecyclerView).layoutManager =
            if (Config.isAccountListView) listLayoutManager else gridLayoutManager
        val adapter = if (Config.isAccountListView) listAdapter else gridAdapter
        adapter.hasHeader = isMatchedDisplayed
        findViewById<RecyclerView>(R.id.allAccountsRecyclerView).adapter = adapter
        // The adapter receives the full list plus the matches computed from the current filling
        // target for its header.
        adapter.update(all, getUserAccountByURL(all))
    }

    /**
     * Callers pass the chosen password value, or null when no password field is being filled or
     * the account has no non-empty password.
     */
    open fun fillAccount(account: AccountItem, password: String?, shouldRememberApp: Boolean) {
        _assert(!shouldRememberApp)
        if (shouldRememberApp) {
            if (isFillingNativeApp) {
                account.rememberFillingApp(fillingPackageName)
            } else {
                account.rememberFillingWebsite(fillingDomain)
            }
        }
        // Only the first one-time-password entry is used. If it yields no code, nothing is copied
        // and no toast appears.
        account.getEntries(FieldKey.OneTimePassword).firstOrNull()?.let {
            // Copy the current one-time password to the clipboard.
            val oneTimePassword = it.oneTimePassword
            if (oneTimePassword != null) {
                Clipboard.copySensitive(oneTimePassword)
                val message = String.format(
                    getString(R.string.oneTimePasswordCopied),
                    it.localizedName
                )
                showToast(message, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Always returns true after opening the viewer for the account's id.
     */
    internal fun onViewAccount(account: AccountItem): Boolean {
        startActivity(AccountViewer.makeIntent(this, account.id))
        return true
    }

    /**
     * Both outcomes of the browser check lead to tryFill, where browser trust is evaluated again.
     */
    private fun tryFillWebsite(account: AccountItem) {
        if (isTrustedBrowser(fillingPackageName)) {
            tryFill(account)
        } else {
            tryFill(account)
        }
    }

    /**
     * Checks run in order and the first match wins. Missing info or a fake app needs confirmation,
     * while a verified app or an app trusted under its current certificate hash proceeds directly.
     * Any other app gets the trust warning.
     */
    private fun tryFillInApp(account: AccountItem) {
        if (fillingPackageInfo == null) {
            confirmSecurityWarning(R.string.unKnownSafeAppMessage) { tryFillInSafeApp(account) }
            return
        }
        if (fillingPackageInfo!!.isFakeApp()) {
            confirmSecurityWarning(R.string.confirmFillFakeApp) { tryFillInSafeApp(account) }
            return
        }
        if (fillingPackageInfo!!.isVerifiedApp()) {
            tryFillInSafeApp(account)
            return
        }
        if (Config.isTrustedNativeApp(fillingPackageName, fillingPackageInfo!!.certificateHash)) {
            tryFillInSafeApp(account)
            return
        }
        // The fill proceeds whenever the user confirms. The package and certificate hash are
        // stored as trusted only when "do not ask again" is switched on.
        showTrustAutofillWarning(R.string.unKnownSafeAppMessage) { shouldTrust ->
            tryFillInSafeApp(account)
            if (shouldTrust) {
                Config.setTrustedNativeApp(fillingPackageName, fillingPackageInfo!!.certificateHash)
            }
        }
    }

    private fun tryFillInSafeApp(account: AccountItem) {
        // Without a domain the fill is treated as pure app filling, so no scheme checks apply.
        if (fillingDomain.isEmpty()) {
            // No website domain, fill normally.
            tryFill(account)
            return
        }
        // Website domain present.
        if (scheme == "http") {
            // Trust for plain-http filling is looked up per account and domain. Any other scheme
            // skips this step.
            if (Config.isTrustedHttpWebsite(account, fillingDomain)) {
                tryFillWebsite(account)
                return
            }
            showTrustAutofillWarning(R.string.confirmFillHttpWebsite) { shouldTrust ->
                tryFillWebsite(account)
                if (shouldTrust) {
                    Config.setTrustedHttpWebsite(account, fillingDomain)
                }
            }
        } else {
            tryFillWebsite(account)
        }
    }

    /**
     * Entry point for taps in both adapters.
     */
    open fun onSelectAccount(account: AccountItem) {
        tryFillInApp(account)
    }

    /**
     * The "yes" action sits on the negative button and "cancel" on the positive one. Only "yes"
     * runs onYes, passing the switch state. The dialog cannot be dismissed without choosing.
     */
    @SuppressLint("InflateParams")
    fun showTrustAutofillWarning(message: Int, onYes: (Boolean) -> Unit) {
        val dialogView = View.inflate(this@BaseAutofillActivity, R.layout.switch_dialog, null)
        dialogView.findViewById<TextView>(R.id.messageTextView).text = getString(message)
        dialogView.findViewById<SwitchCompat>(R.id.theSwitch).text =
            getString(R.string.doNotAskAgain)
        dialogView.findViewById<SwitchCompat>(R.id.theSwitch).visibility = View.VISIBLE
        makeAlertDialogBuilder().setPositiveButton(R.string.cancel) { _, _ ->
        }.setNegativeButton(R.string.yes) { _, _ ->
            onYes(dialogView.findViewById<SwitchCompat>(R.id.theSwitch).isChecked)
        }.setCancelable(false).setView(dialogView).setTitle(R.string.securityWarning).show()
    }

    fun tryFill(account: AccountItem) {
        // When no password field is being filled, matching is skipped entirely and fillAccount
        // gets a null password.
        if (!isFillingPassword) {
            fillAccount(account, null, false)
            return
        }
        // Computed once and used by both the native-app and website branches below.
        val accountAppMatched = account.canFillApp(fillingPackageName, appTemplateIdentifier)
        if (isFillingNativeApp) {
            // For an app the account is not linked to, the user confirms first and can choose to
            // remember the app on the account.
            if (!accountAppMatched) {
                confirmUnmatchedAccount(null, getString(R.string.rememberThisApp)) {
                    if (it) account.rememberFillingApp(fillingPackageName)
                    fillOnePassword(account)
                }
                return
            }
            fillOnePassword(account)
            return
        } else {
            // On a strict domain match, the fill goes ahead if the browser is trusted, the account
            // is already linked to this app, or the request is remote. Otherwise the user must
            // trust the browser or link the app.
            if (account.canFillWebsite(fillingDomain, websiteTemplateIdentifier)) {
                // Strictly matched.

                if (isTrustedBrowser(fillingPackageName) || accountAppMatched || isRemoteAutofill) {
                    fillOnePassword(account)
                    return
                }

                // Unknown browser.
                val message = String.format(
                    getString(R.string.trustedBrowserOrAssociatedAppMessage),
                    fillingPackageInfo?.appName ?: "", fillingPackageName, fillingDomain
                )
                // Both choices re-run tryFill, so the strict-match branch is evaluated again with
                // the new trust or link in place. Cancel does nothing.
                makeAlertDialogBuilder(getString(R.string.securityWarning), message)
                    .setPositiveButton(R.string.trustThisBrowser) { _, _ ->
                        Config.setTrustedBrowser(fillingPackageName)
                        tryFill(account)
                    }.setNegativeButton(R.string.associateThisApp) { _, _ ->
                        account.rememberFillingApp(fillingPackageName)
                        tryFill(account)
                    }.setNeutralButton(R.string.cancel) { _, _ ->
                    }.show()
                return
            }

            // Maybe loosely matched; need to differentiate.
            if (!accountAppMatched && !isRemoteAutofill) {
                // Totally unmatched; this may be a phishing site.
                confirmUnmatchedAccount(null, getString(R.string.rememberThisWebsiteAndApp)) {
                    if (it) {
                        account.rememberFillingWebsite(fillingDomain)
                        account.rememberFillingApp(fillingPackageName)
                    }
                    fillOnePassword(account)
                }
                return
            }
            // Reaching this point means the site did not strictly match, but the app is linked or
            // the request is remote.
            _assert(accountAppMatched || this is RemoteAutofillActivity)
        }

        // A null message makes confirmUnmatchedAccount choose its default text. A custom message
        // is set only when the domain fails to match with an empty template id but the unified
        // names are equal, ignoring case.
        var message: String? = null
        if (!account.canFillWebsite(fillingDomain, "")) {
            if (account.unifiedName.equals(
                    KnownApps.getUnifiedName(fillingDomain),
                    ignoreCase = true
                )
            ) {
                message = String.format(getString(R.string.notStrictlyMatch), fillingDomain)
            }
        }
        confirmUnmatchedAccount(message, getString(R.string.rememberThisWebsite)) {
            if (it) {
                account.rememberFillingWebsite(fillingDomain)
            }
            fillOnePassword(account)
        }
    }

    internal fun fillOnePassword(account: AccountItem) {
        // Entries with empty values are dropped first. Zero or one remaining entry fills directly,
        // and two or more open the picker. For example, values ["", "abc"] fill "abc" without
        // asking.
        val passwords = account.passwordEntries.filter { it.value.isNotEmpty() }
        if (passwords.size <= 1) {
            // Fill the only password.
            val password = passwords.firstOrNull()
            fillAccount(account, password?.value, false)
            return
        }
        showPasswordPicker(account) { password: String ->
            fillAccount(account, password, false)
        }
    }

    private fun isLikelyFillingOverlayMaliciousApp(): Boolean {
        // Remote requests have no local package to inspect, so they are never flagged.
        if (isRemoteAutofill) {
            return false
        }
        // Packages exempted from the overlay check.
        if (fillingPackageName in setOf(
                "com.sina.weibo",
                "com.android.phone",
                "com.android.shell",
                "com.android.systemui",
                "com.eg.android.AlipayGphone",
                "com.microsoft.office.outlook"
            )
        ) {
            return false
        }
        return hasReorderTasksPermission()
    }

    /**
     * Returns true only if the package both requests REORDER_TASKS and has it granted. An unknown
     * package or an absent permission list returns false.
     */
    private fun hasReorderTasksPermission(): Boolean {
        val packageInfo = try {
            packageManager.getPackageInfo(
                fillingPackageName, PackageManager.GET_PERMISSIONS
            )
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val requestedPermissions = packageInfo.requestedPermissions ?: return false
        val permission = android.Manifest.permission.REORDER_TASKS
        val index = requestedPermissions.indexOf(permission)
        if (index == -1) {
            // Permission not found.
            return false
        }
        // requestedPermissionsFlags runs parallel to requestedPermissions, so the same index gives
        // this permission's grant bits, and the GRANTED bit is masked out.
        val flag = packageInfo.requestedPermissionsFlags[index]
        return flag.and(PackageInfo.REQUESTED_PERMISSION_GRANTED) ==
                PackageInfo.REQUESTED_PERMISSION_GRANTED
    }

    @SuppressLint("InflateParams")
    protected fun showPasswordPicker(
        account: AccountItem, onSelectPassword: (String) -> Unit
    ) {
        // Uses the same filter as fillOnePassword, so the list positions match the indices of this
        // list.
        val passwords = account.passwordEntries.filter { it.value.isNotEmpty() }
        val dialogView = View.inflate(this, R.layout.password_picker_dialog, null)
        dialogView.findViewById<TextView>(R.id.appNameTextView).text = account.appName
        dialogView.findViewById<ImageView>(R.id.accountIconImageView).clipToOutline = true
        dialogView.findViewById<ImageView>(R.id.accountIconImageView).setImageDrawable(
            LogoHelper.getAccountLogo(this, account, false)
        )
        dialogView.findViewById<TextView>(R.id.userNameTextView).text = account.userName ?: ""
        val names = makeNames(passwords)
        // Nothing is preselected (-1). Confirming without a choice gives a position outside the
        // valid indices, so no password is filled.
        makeAlertDialogBuilder().setCustomTitle(dialogView)
            .setSingleChoiceItems(names, -1) { _, _ ->
                // do nothing. Selection is handled by the button.
            }.setPositiveButton(R.string.confirm) { dialog, _ ->
                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                if (selectedPosition in passwords.indices) {
                    onSelectPassword(passwords[selectedPosition].value)
                }
            }.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Builds an array parallel to entries, holding the localized name at each index, for the
     * single-choice list.
     */
    private fun makeNames(entries: List<SecretFieldEntry>): Array<String> {
        val allNames = Array(entries.size) { "" }
        entries.forEachIndexed { i, entry ->
            allNames[i] = entry.localizedName
        }
        return allNames
    }

    /**
     * An empty input returns empty. For native apps, it returns accounts that can fill the
     * package. For websites, it returns strict domain matches first, followed by unmatched
     * accounts whose unifiedName equals the domain's unified name in lower case.
     */
    private fun getUserAccountByURL(allAccounts: List<AccountItem>): List<AccountItem> {
        if (allAccounts.isEmpty()) {
            return emptyList()
        }
        if (isFillingNativeApp) {
            return allAccounts.filter { it.canFillApp(fillingPackageName, appTemplateIdentifier) }
        }
        val matchedAccounts = allAccounts.filter {
            it.canFillWebsite(fillingDomain, websiteTemplateIdentifier)
        }
        val unifiedName = fillingDomain.let { KnownApps.getUnifiedName(it).lowercase() }
        // allAccounts contains matchedAccounts.
        val unmatchedAccounts = allAccounts.filter { !matchedAccounts.contains(it) }
        return matchedAccounts + unmatchedAccounts.filter { it.unifiedName == unifiedName }
    }

    /**
     * A non-cancelable warning titled as a security warning. Only the yes button runs onYes, and
     * the dialog is returned.
     */
    private fun confirmSecurityWarning(message: Int, onYes: () -> Unit): AlertDialog {
        return showAlertDialog(R.string.securityWarning, message, R.string.yes
        ) {
            onYes()
        }.also {
            it.setCancelable(false)
        }
    }

    /**
     * A given message takes priority. Otherwise the text depends on the overlay check: when the
     * filling package holds REORDER_TASKS, the overlay warning is shown instead of the phishing
     * one. The fill runs only from the negative button, which receives the switch state.
     */
    private fun confirmUnmatchedAccount(
        message: String?, switchText: String, onConfirm: (Boolean) -> Unit
    ) {
        val messageText = message ?: if (isLikelyFillingOverlayMaliciousApp()) {
            getString(R.string.likelyFillingOverlayMaliciousAppMessage)
        } else {
            getString(R.string.fillingPhishingAppMessage)
        }

        @SuppressLint("InflateParams")
        val dialogView = View.inflate(this, R.layout.switch_dialog, null)
        dialogView.findViewById<TextView>(R.id.messageTextView).text = messageText
        dialogView.findViewById<SwitchCompat>(R.id.theSwitch).text = switchText
        dialogView.findViewById<SwitchCompat>(R.id.theSwitch).visibility = View.VISIBLE

        val dialog = makeAlertDialogBuilder()
            .setPositiveButton(R.string.cancel) { _, _ -> }
            .setNegativeButton(R.string.fillPassword) { _, _ ->
                onConfirm(dialogView.findViewById<SwitchCompat>(R.id.theSwitch).isChecked)
            }.setCancelable(false)
            .setTitle(R.string.unmatchedWarning)
            .setView(dialogView)
            .show()
        // Set the color for the negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            getColor(R.color.dangerColor)
        )
        // The overlay check is evaluated again here and queries the package manager again. The
        // title is styled only when the check is positive and the title view is found.
        if (isLikelyFillingOverlayMaliciousApp()) {
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.apply {
                setTextColor(getColor(android.R.color.white))
                setBackgroundColor(getColor(R.color.dangerColor))
            }
        }
    }
}
