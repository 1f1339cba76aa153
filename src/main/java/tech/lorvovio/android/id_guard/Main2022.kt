/*
 * Main screen that shows stored accounts as a grid or a list, with search, tag filtering and
 * dismissable banners for password reminders, license expiry, autofill and accessibility. onStart
 * sends the user to Welcome when there is no passport, or to Authenticator when it is not loaded.
 * Otherwise onStart reloads accounts and refreshes each banner. Every path that changes the
 * visible accounts ends in showAccounts. Receivers registered in onCreate and removed in onDestroy
 * react to the backup, update and planUpdated local broadcasts.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.time.Instant
import java.time.Period
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.editor.AccountViewer
import tech.lorvovio.android.id_guard.me.BackupData
import tech.lorvovio.android.id_guard.me.MySettingsActivity
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.cardNumber
import tech.lorvovio.android.id_guard.model.isPaymentCard
import tech.lorvovio.android.id_guard.model.prefix
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.CurrentLocale
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.imm
import tech.lorvovio.android.id_guard.utils.launchBrowser
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.toInstantInSeconds

/**
 * Screen width in dp divided by 90 and truncated. For example, 1080 px at density 2.625 gives
 * about 411 dp, which is 4.57, so 4 columns.
 */
val Context.accountGridColumnCount : Int
    get() {
        val width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        return (width/90f).toInt()
    }

val AccountItem.displayName : String
    get() {
        return when {
            title.length>0 -> title
            appName.isEmpty() -> " "
            else -> appName.removePrefix("http://").removePrefix("https://")
        }
    }

/**
 * Numbers shorter than 6 characters are returned unchanged. Longer ones become prefix(2), then
 * "**", then the last four characters, so a 16-digit number ending 4444 ends in "**4444".
 */
val AccountItem.privatePaymentCardNumber : String
    get() {
        return if (cardNumber.length<6) cardNumber else cardNumber.prefix(2) + "**" + cardNumber.substring(cardNumber.length-4)
    }

/**
 * Payment cards show the masked number. Other accounts show userName, or an empty string when it
 * is null.
 */
val AccountItem.loginName : String
    get() {
        return if (isPaymentCard) privatePaymentCardNumber else userName ?: ""
    }

class Main2022 : BaseActivity() {
    private lateinit var authenticatorLauncher: ActivityResultLauncher<Intent>
    private lateinit var enableAutofillLauncher: ActivityResultLauncher<Intent>

    /**
     * Filled in onSaveInstanceState and restored in onStart. It is kept only in this field and
     * never written to the Bundle, so it lasts only as long as this instance does.
     */
    private var layoutManagerState: Parcelable? = null

    /**
     * Built on first use. setup receives the adapter itself (this inside apply) and wires its
     * click callbacks to this activity.
     */
    private val gridAdapter by lazy {
        AccountGridViewAdapter(this, true, true).apply { setup(this) }
    }

    /**
     * The span count is read once, when this lazy value is first used, so later width changes do
     * not alter it for this instance.
     */
    private val gridLayoutManager: GridLayoutManager by lazy {
        GridLayoutManager(this, accountGridColumnCount).apply {
            spanSizeLookup = makeSpanSizeLookup(this, gridAdapter)
        }
    }

    private val listAdapter by lazy {
        AccountListViewAdapter(this, true, true).apply { setup(this) }
    }

    private val listLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this)
    }

    /**
     * Both callbacks return true to mark the event as handled. Live typing searches only once
     * Passport.main is loaded, whereas submit always searches.
     */
    private val searchListener by lazy {
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                onUserInteraction()
                imm?.hideSoftInputFromWindow(findViewById<SearchView>(R.id.searchView).windowToken, 0)
                searchAccounts(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                onUserInteraction()
                if (Passport.main.isLoaded()) {
                    searchAccounts(newText)
                }
                return true
            }
        }
    }

    /**
     * The backup and update broadcasts both only refresh the badge. planUpdated reloads the
     * accounts instead.
     */
    private val backupBroadcastReceiver by makeBroadcastReceiver {updateBackupBadge()}

    private val accountBroadcastReceiver by makeBroadcastReceiver {updateBackupBadge()}

    private val planBroadcastReceiver by makeBroadcastReceiver {reloadAccounts()}

    /**
     * Shared by the grid and list adapters. A view-mode change reloads accounts so that
     * showAccounts swaps to the other adapter.
     */
    private fun setup(adapter: AccountViewAdapter) {
        adapter.onAccountItemClickListener = { _, account ->
            // view account
            startActivity(AccountViewer.makeIntent(this@Main2022, account.id))
        }
        adapter.onAddAccountToTagButtonClickListener = {
            startActivity(
                AddToTagActivity.makeIntent(this@Main2022, findViewById<TagFilterView>(R.id.tagFilterView).selectedTagList)
            )
        }
        adapter.onChangeViewMode = {
            reloadAccounts()
        }
    }

    /**
     * True only when at least one tag is selected, the localized untagged tag is not among them,
     * and the filter is visible. The filter is hidden while searching.
     */
    private fun isTagSelected(): Boolean {
        return findViewById<TagFilterView>(R.id.tagFilterView).selectedTagList.isNotEmpty() && !findViewById<TagFilterView>(R.id.tagFilterView).selectedTagList.contains(AccountTag.untagged.localized) && findViewById<TagFilterView>(R.id.tagFilterView).visibility == View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main2022)

        findViewById<MaterialButton>(R.id.passwordChangeRemindTextView).setOnClickListener {
            onPasswordChangeReminderClicked()
        }

        findViewById<ImageButton>(R.id.closePasswordChangeReminderButton).setOnClickListener {
            onClosePasswordChangeReminderButtonClicked()
        }

        findViewById<MaterialButton>(R.id.licenseExpiringTextView).setOnClickListener {
            launchBrowser(License.getRenewUrl())
        }

        findViewById<ImageButton>(R.id.closeExpireButton).setOnClickListener {
            dismissLicenseExpiringBar()
        }

        findViewById<MaterialButton>(R.id.enableAutofillAccessibilityButton).setOnClickListener {
            tryTurnOnAccessibilityAutofill()
        }

        findViewById<ImageButton>(R.id.closeAccessibilityAutofillButton).setOnClickListener {
            dismissAutofillBar()
        }

        findViewById<MaterialButton>(R.id.enableAutofillButton).setOnClickListener {
            openAutofillSettings()
        }

        findViewById<ImageButton>(R.id.closeAutofillButton).setOnClickListener {
            dismissAutofillBar()
        }

        findViewById<SearchView>(R.id.searchView).setOnSearchClickListener {
            hideActionPanel()
        }
        findViewById<SearchView>(R.id.searchView).setOnCloseListener { onCloseSearchView() }
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(searchListener)

        // Selecting tags filters directly, bypassing reloadAccounts, so the tag list is not
        // rebound here.
        findViewById<TagFilterView>(R.id.tagFilterView).onTagSelected = { selectedTagList ->
            showAccounts(AccountManager.main.getAccounts(selectedTagList))
        }

        findViewById<ImageButton>(R.id.mySettingsButton).setOnClickListener {
            startActivity(MySettingsActivity.makeIntent(this))
        }

        findViewById<ImageButton>(R.id.scanCodeButton).setOnClickListener {
            startActivity(ScanActivity.makeIntent(this))
        }

        findViewById<ImageButton>(R.id.addPaymentCardButton).setOnClickListener {
            onAddAccountButtonClicked("paymentCard")
        }

        findViewById<ImageButton>(R.id.addAccountButton).setOnClickListener {
            onAddAccountButtonClicked("")
        }

        // Both launchers are assigned here because they are lateinit. onStart launches
        // authenticatorLauncher, so this assignment must happen first.
        enableAutofillLauncher = this.registerForActivityResult { onEnableAutofillSetting(it) }
        // Only a cancel is handled. It unloads the accounts and closes the whole task.
        authenticatorLauncher = this.registerForActivityResult { result ->
            // user cancelled authentication and return
            if (result.resultCode == Activity.RESULT_CANCELED) {
                IdGuardApplication.unloadAccounts()
                this@Main2022.finishAndRemoveTask()
            }
        }
        IdGuardApplication.localBroadcastManager.registerReceiver(backupBroadcastReceiver, IntentFilter("backup"))
        IdGuardApplication.localBroadcastManager.registerReceiver(accountBroadcastReceiver, IntentFilter("update"))
        IdGuardApplication.localBroadcastManager.registerReceiver(planBroadcastReceiver, IntentFilter("planUpdated"))

        // Incremented here and decremented in onDestroy, so it tracks how many instances exist
        // between creation and destruction.
        instanceCount++
    }

    override fun onDestroy() {
        super.onDestroy()
        IdGuardApplication.localBroadcastManager.unregisterReceiver(backupBroadcastReceiver)
        IdGuardApplication.localBroadcastManager.unregisterReceiver(accountBroadcastReceiver)
        IdGuardApplication.localBroadcastManager.unregisterReceiver(planBroadcastReceiver)
        instanceCount--
    }

    override fun onStart() {
        super.onStart()

        // Shown only while rebranding has not been displayed and the locale is not Chinese. The
        // listener is reattached on every start.
        findViewById<LinearLayout>(R.id.rebrandLayout).visibility = if (!Config.isRebrandingDisplayed && !CurrentLocale.isChinese()) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.rebrandButton).setOnClickListener {
            startActivity(RebrandActivity.make(this))
        }

        // Each early return skips the reload and banner updates below. Without a passport, this
        // activity finishes and Welcome takes over.
        if (!Passport.main.hasPassport()) {
            startActivity(Intent(this, Welcome::class.java))
            finish()
            return
        }

        if (!Passport.main.isLoaded()) {
            authenticatorLauncher.launch(Authenticator.makeIntent(this))
            return
        }

        // On the tag-filter path, showAccounts is what assigns the RecyclerView layout manager,
        // which the restore below dereferences with !!.
        reloadAccounts()

        if (layoutManagerState != null) {
            findViewById<RecyclerView>(R.id.accountsView).layoutManager!!.onRestoreInstanceState(layoutManagerState)
        }

        checkAccessibilityService()
        updateAutofillStatusView()
        updateLicenseExpiringView()
        updatePasswordChangeReminderView()
        updateBackupBadge()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = enableDoubleBackExit(keyCode, event)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the current layout manager's scroll state is captured, whichever of list or grid is
        // active.
        layoutManagerState = findViewById<RecyclerView>(R.id.accountsView).layoutManager?.onSaveInstanceState()
    }

    /**
     * isAllowMoreAccount(1) asks room for one more account. The identifier is "paymentCard" for
     * the card button and "" for a generic account.
     */
    private fun onAddAccountButtonClicked(identifier: String) {
        if (UserPlan.current.isAllowMoreAccount(1)) {
            startActivity(AccountEditor.makeCreateIntent(this, identifier))
        } else {
            showUpgradePlanDialog()
        }
    }

    /**
     * Resets the toggle and text colour so the reminder starts unfiltered, matching the full
     * reload in onStart. Bar visibility is decided one second later.
     */
    private fun updatePasswordChangeReminderView() {
        isPasswordChangeReminderDisplayed = false
        findViewById<MaterialButton>(R.id.passwordChangeRemindTextView).setTextColor(getColor(R.color.colorPrimary))

        // delay check
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(logTag, "shouldShowPasswordChangeReminderBar = $shouldShowPasswordChangeReminderBar")
            findViewById<LinearLayout>(R.id.passwordChangeReminderBar).visibility = if (shouldShowPasswordChangeReminderBar) View.VISIBLE else View.GONE
        }, 1000)
    }

    /**
     * Requires accounts awaiting a password change, plus the close-time isExpired check with
     * 86,400 seconds (one day).
     */
    private val shouldShowPasswordChangeReminderBar: Boolean
        get() = AccountManager.main.hasChangingPasswordAccounts && Config.closePasswordChangeReminderTime.isExpired(TimeUnit.DAYS.toSeconds(1))

    private var isPasswordChangeReminderDisplayed = false

    /**
     * Toggles between listing only the accounts awaiting a password change (text gray2) and a
     * normal reload (text colorPrimary).
     */
    private fun onPasswordChangeReminderClicked() {
        isPasswordChangeReminderDisplayed = !isPasswordChangeReminderDisplayed
        if (isPasswordChangeReminderDisplayed) {
            showAccounts(AccountManager.main.changingPasswordAccounts)
        } else {
            reloadAccounts()
        }

        val colorId = if (isPasswordChangeReminderDisplayed) R.color.gray2 else R.color.colorPrimary
        findViewById<MaterialButton>(R.id.passwordChangeRemindTextView).setTextColor(getColor(colorId))
    }

    private fun onClosePasswordChangeReminderButtonClicked() {
        findViewById<LinearLayout>(R.id.passwordChangeReminderBar).visibility = View.GONE
        // Records the close time, so the one-day check above keeps the bar hidden afterwards.
        Config.closePasswordChangeReminderTime.update()
    }

    /**
     * Only RESULT_OK is handled. If the manager exists and reports no enabled service, an alert is
     * shown. A null manager or an enabled service both lead to turnOnAutofill.
     */
    private fun onEnableAutofillSetting(it: ActivityResult) {
        if (it.resultCode == Activity.RESULT_OK) {
            val autofillManager: AutofillManager? = getSystemService(AutofillManager::class.java)
            if (autofillManager != null && !autofillManager.hasEnabledAutofillServices()) {
                showAlertDialog(R.string.failedToEnableAutofill, R.string.enableAutofillManually)
            } else {
                turnOnAutofill()
            }
        }
    }

    /**
     * The action panel returns only when the query is empty. Returning false lets SearchView run
     * its default close handling.
     */
    private fun onCloseSearchView(): Boolean {
        val query = findViewById<SearchView>(R.id.searchView).query
        if (query.isEmpty()) {
            showActionPanel()
        }
        return false
    }

    private fun showActionPanel() {
        findViewById<TagFilterView>(R.id.tagFilterView).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.actionsPanelLayout).visibility = View.VISIBLE
        // reloadAccounts branches on isIconified, and when this runs from the close listener the
        // SearchView has not collapsed yet. Posting delays the reload until after the current
        // event, when it has collapsed.
        Handler(Looper.getMainLooper()).post { reloadAccounts() }
    }

    /**
     * Opening search hides the tags and actions and lists every account, ignoring any selected
     * tags.
     */
    private fun hideActionPanel() {
        findViewById<TagFilterView>(R.id.tagFilterView).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.actionsPanelLayout).visibility = View.GONE
        showAccounts(AccountManager.main.loadAccountItems())
    }

    /**
     * A null query becomes "" and the text is trimmed. The search runs in lifecycleScope, so it is
     * cancelled when the activity is destroyed.
     */
    fun searchAccounts(query: String?) {
        val searchText = query?.trim()?.toString() ?: ""
        lifecycleScope.launch {
            showAccounts(AccountManager.main.search(searchText))
        }
    }

    /**
     * While search is expanded, the current query is re-run. Otherwise the list is filtered by the
     * selected tags, and the filter is rebound to the non-empty tags while keeping the selection.
     */
    private fun reloadAccounts() {
        if (!findViewById<SearchView>(R.id.searchView).isIconified) {
            val query = findViewById<SearchView>(R.id.searchView).query
            searchAccounts(query?.toString())
        } else {
            showAccounts(AccountManager.main.getAccounts(findViewById<TagFilterView>(R.id.tagFilterView).selectedTagList))
            findViewById<TagFilterView>(R.id.tagFilterView).bind(AccountTag.getNonEmptyTagList(), findViewById<TagFilterView>(R.id.tagFilterView).selectedTagList)
        }
    }

    /**
     * The layout manager and adapter are reassigned on every call, so a change to
     * Config.isAccountListView takes effect on the next call. Because both pairs are lazy, an
     * unused pair is never built. The tag-button flag is set before update so new rows see it.
     */
    private fun showAccounts(items: List<AccountItem>) {
        findViewById<RecyclerView>(R.id.accountsView).layoutManager = if (Config.isAccountListView) listLayoutManager else gridLayoutManager
        val adapter: AccountViewAdapter = if (Config.isAccountListView) listAdapter else gridAdapter
        findViewById<RecyclerView>(R.id.accountsView).adapter = adapter
        adapter.shouldShowAddAccountToTagButton = isTagSelected()
        adapter.update(items)
    }

    private fun dismissAutofillBar() {
        findViewById<LinearLayout>(R.id.enableAccessibilityAutofillBar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.enableAutofillBar).visibility = View.GONE
        // Stores the close time read by shouldCheckAutofill, which suppresses both bars for 14
        // days.
        Config.closeAutofillBarTime.update()
    }

    /**
     * Does nothing within 14 days of dismissing the bars. isAutofillEnabled is cleared before the
     * delayed check, so the probe in checkAutofill reads only a value set after this point.
     */
    private fun updateAutofillStatusView() {
        if (!shouldCheckAutofill) {
            return
        }
        isAutofillEnabled = false
        Handler(mainLooper).postDelayed({
            checkAutofill()
        }, 100)
    }

    /**
     * There are three outcomes. If the OS reports a service as enabled, autofill is on. If the OS
     * names a service package, it counts as on only when that package is this app; otherwise the
     * bar shows. If neither, the focus probe below runs.
     */
    private fun checkAutofill() {
        val autofillManager: AutofillManager = getSystemService(AutofillManager::class.java) ?: return
        // can get the status from OS
        if (autofillManager.hasEnabledAutofillServices()) {
            Log.d(logTag, "autofill enabled")
            turnOnAutofill()
        } else {
            val cn = autofillManager.autofillServiceComponentName
            val packageName = cn?.packageName
            Log.d(logTag, "autofill app ${autofillManager.autofillServiceComponentName} $packageName")
            if (packageName != null) {
                if (packageName == this.packageName) {
                    turnOnAutofill()
                } else {
                    findViewById<LinearLayout>(R.id.enableAutofillBar).visibility = View.VISIBLE
                }
                return
            }
            Log.d(logTag, "If OS cannot report autofill correctly, fallback to detection algorithm")

            // workaround: if autofill is not enabled, no autofill request is sent when an edit text gets focus
            findViewById<EditText>(R.id.checkAutofillEditText).visibility = View.VISIBLE
            // The probe field is focused for 200 ms and then hidden along with the keyboard. The
            // shared flag is read at 1000 ms.
            findViewById<EditText>(R.id.checkAutofillEditText).requestFocus()
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<EditText>(R.id.checkAutofillEditText).clearFocus()
                imm?.hideSoftInputFromWindow(findViewById<EditText>(R.id.checkAutofillEditText).windowToken, 0)
                findViewById<EditText>(R.id.checkAutofillEditText).visibility = View.GONE
            }, 200)

            Log.d(logTag, "gathering autofill result...")
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d(logTag, "autofill enabled? $isAutofillEnabled")
                if (!isAutofillEnabled) {
                    findViewById<LinearLayout>(R.id.enableAutofillBar).visibility = View.VISIBLE
                } else {
                    turnOnAutofill()
                }
            }, 1000)
        }
    }

    private fun openAutofillSettings() {
        // try open autofill settings
        try {
            val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
            // The package URI names this app as the service to select. The result goes to
            // onEnableAutofillSetting.
            intent.data = Uri.parse("package:$packageName")
            enableAutofillLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // Reached when no activity handles the settings action. The user is told to enable
            // autofill manually instead.
            Log.e(logTag, "Cannot start autofill setting activity", e)
            showAlertDialog(0, R.string.enableAutofillManually)
        }
    }

    private fun turnOnAutofill() {
        findViewById<LinearLayout>(R.id.enableAutofillBar).visibility = View.GONE
        // The accessibility bar is evaluated only 500 ms after the autofill bar is hidden.
        Handler(Looper.getMainLooper()).postDelayed({ this.updateAccessibilityStatus() }, 500)
    }

    /**
     * Runs from onStart. The flag is one-shot, set by tryTurnOnAccessibilityAutofill. When the
     * user returns with the service now on but no overlay permission, they are sent on to overlay
     * settings.
     */
    private fun checkAccessibilityService() {
        if (isTurningOnAccessibilityService) {
            isTurningOnAccessibilityService = false
            if (isAccessibilityServiceOn(this) && !Settings.canDrawOverlays(this)) {
                openOverlaySettings(this) { this.updateAccessibilityStatus() }
            }
        }
    }

    private var isTurningOnAccessibilityService = false

    private fun updateAccessibilityStatus() {
        findViewById<LinearLayout>(R.id.enableAccessibilityAutofillBar).visibility = if (isAutofillAccessibilityServiceWorking(this)) View.GONE else View.VISIBLE
    }

    /**
     * The service is requested first and overlay permission second. When both are already granted,
     * nothing happens.
     */
    private fun tryTurnOnAccessibilityAutofill() {
        if (!isAccessibilityServiceOn(this)) {
            isTurningOnAccessibilityService = true
            openAccessibilitySettings(this) { this.updateAccessibilityStatus() }
        } else if (!Settings.canDrawOverlays(this)) {
            openOverlaySettings(this) { this.updateAccessibilityStatus() }
        }
    }

    private fun updateBackupBadge() {
        // INVISIBLE rather than GONE keeps the badge's space in the layout.
        findViewById<ImageView>(R.id.badgeImageView).visibility = if (BackupData.needBackup) View.VISIBLE else View.INVISIBLE
    }

    private val checkLicensePreferences by lazy {
        this.getSharedPreferences("license-check", Context.MODE_PRIVATE)
    }

    /**
     * The stored close time in epoch seconds plus 7 days must lie before now. The default of 0
     * means the bar has never been closed, which yields true. After a close at time T, this stays
     * false until T plus 604,800 seconds.
     */
    private val shouldCheckLicenseExpiring: Boolean
        get() = toInstantInSeconds(checkLicensePreferences.getLong("closeLicenseExpireTime", 0))
            .plus(Period.ofDays(7))
            .isBefore(Instant.now())

    private val shouldCheckAutofill: Boolean
        get() = Config.closeAutofillBarTime.isExpired(TimeUnit.DAYS.toSeconds(14))

    private fun dismissLicenseExpiringBar() {
        // core-ktx edit applies the change asynchronously by default.
        checkLicensePreferences.edit {
            putLong("closeLicenseExpireTime", Instant.now().epochSecond)
        }
        findViewById<LinearLayout>(R.id.licenseExpiringBar).visibility = View.GONE
    }

    /**
     * Within 7 days of a dismissal the bar's visibility is left untouched. Otherwise it is shown
     * only while License.isExpiringIn30Days is true.
     */
    private fun updateLicenseExpiringView() {
        if (!shouldCheckLicenseExpiring) {
            return
        }

        findViewById<LinearLayout>(R.id.licenseExpiringBar).visibility = if (License.isExpiringIn30Days()) View.VISIBLE else View.GONE
    }

    companion object {
        fun makeIntent(context: Context): Intent {
            return Intent(context, Main2022::class.java)
        }

        /**
         * Companion-level, so the value is shared across instances. It is cleared in
         * updateAutofillStatusView and read 1000 ms into the probe in checkAutofill.
         */
        var isAutofillEnabled: Boolean = false
        var instanceCount = 0

        private val logTag = Main2022::class.java.simpleName
    }
}
