/*
 * MainActivity is the app's main screen, and onStart decides what to show. With no passport it
 * sends the user to Welcome; if the passport is not loaded it starts authentication; otherwise it
 * builds a two-tab pager of accounts and "me" and checks whether autofill is enabled. The local
 * broadcasts "backup", "update" and "planUpdated" refresh the backup badge and reload both views
 * while the activity is alive. The autofill check asks the OS first and falls back to a timed
 * probe through a hidden edit text. The companion object holds the autofillEnabled flag, the
 * request codes and a live-instance counter.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.badged_tab_view.view.*
import kotlinx.android.synthetic.main.main_activity.*
import tech.lorvovio.android.id_guard.me.BackupData
import tech.lorvovio.android.id_guard.me.MeView
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.imm
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.show

class MainActivity : BaseActivity(), TabLayout.OnTabSelectedListener {

    /**
     * Both views are handed to the pager in showContent and are also reloaded directly by the
     * broadcast receivers, so these same instances must stay the pages.
     */
    private val accountView = AccountsView()
    private val meView = MeView()
    private val receivers = mutableListOf<BroadcastReceiver>()

    /**
     * Lazy, so the tab view is built on first use, whether that comes from showContent or from a
     * badge broadcast that arrives first; both places then share one instance.
     */
    private val accountsTabView: BadgedTabView by lazy {
        BadgedTabView(this).apply {
            inactiveIconImageView.setImageResource(R.drawable.ic_stack_of_photos)
            inactiveTitleTextView.setText(R.string.accounts)
            activeIconImageView.setImageResource(R.drawable.ic_stack_of_photos)
            activeTitleTextView.setText(R.string.accounts)
        }
    }

    private val meTabView: BadgedTabView by lazy {
        BadgedTabView(this).apply {
            inactiveIconImageView.setImageResource(R.drawable.ic_user_male)
            inactiveTitleTextView.setText(R.string.me)
            activeIconImageView.setImageResource(R.drawable.ic_user_male)
            activeTitleTextView.setText(R.string.me)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Paired with the decrement in onDestroy, so the count goes up and down once per activity.
        mainActivityInstanceCount += 1

        scanCodeButton.setOnClickListener { onScanCodeButtonClicked() }

        // The three receivers are kept in receivers and unregistered in onDestroy.
        IdGuardApplication.localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                showBackupBadge()
            }
        }.also { receivers.add(it) }, IntentFilter("backup"))
        IdGuardApplication.localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                showBackupBadge()
            }
        }.also { receivers.add(it) }, IntentFilter("update"))
        IdGuardApplication.localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onUpdatePlan()
            }
        }.also { receivers.add(it) }, IntentFilter("planUpdated"))
    }

    override fun onDestroy() {
        super.onDestroy()
        receivers.forEach { IdGuardApplication.localBroadcastManager.unregisterReceiver(it) }
        receivers.clear()
        mainActivityInstanceCount -= 1
    }

    /**
     * The checks run in a fixed order: a missing passport finishes this activity, and an unloaded
     * passport starts authentication and returns without showing content.
     */
    override fun onStart() {
        super.onStart()
        if (!Passport.main.hasPassport()) {
            val intent = Intent(this, Welcome::class.java)
            startActivity(intent)
            finish()
            return
        }
        if (!Passport.main.isLoaded()) {
            startAuthentication()
            return
        }

        // The autofill check is posted 100 ms after start rather than run inline.
        Handler(mainLooper).postDelayed({
            checkAutofill()
        }, 100)
        showContent()
        showBackupBadge()
    }

    private fun onUpdatePlan() {
        accountView.reloadAccounts()
        meView.reloadContents()
    }

    /**
     * The badge uses INVISIBLE rather than GONE, so the tab layout keeps its space; the "me" view
     * is reloaded too, so its contents match the badge.
     */
    private fun showBackupBadge() {
        meTabView
            .findViewById<ImageView>(R.id.badgeImageView)
            .visibility = if (BackupData.needBackup) View.VISIBLE else View.INVISIBLE
        meView.reloadContents()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return enableDoubleBackExit(keyCode, event)
    }

    /**
     * Gives up on the OS-reported checks in this order: the cached flag, any enabled service, then
     * the API 28+ service package name, and only then the timed probe.
     */
    private fun checkAutofill() {
        // Once autofill has been confirmed enabled, assume it stays usable.
        if (autofillEnabled) {
            Log.d(TAG, "autofillEnabled")
            checkAutofillBar!!.visibility = View.GONE
            return
        }
        val autofillManager = getSystemService(AutofillManager::class.java) ?: return
        if (autofillManager.hasEnabledAutofillServices()) {
            Log.d(TAG, "autofill enabled")
            checkAutofillBar!!.visibility = View.GONE
            return
        }
        var autofillApp: String? = null
        // autofillServiceComponentName exists only from Android P; on older versions, or when it
        // returns null, the code falls through to the probe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            autofillApp = autofillManager.autofillServiceComponentName?.packageName
            Log.d(TAG, "autofill app ${autofillManager.autofillServiceComponentName} $autofillApp")
            if (autofillApp != null) {
                // If the active autofill service is this app's own package the bar stays hidden;
                // any other package shows the prompt to switch.
                if (autofillApp == packageName) {
                    checkAutofillBar!!.visibility = View.GONE
                } else {
                    showEnableAutofillBar()
                }
                return
            }
        }
        Log.d(TAG, "If OS cannot report autofill correctly, fallback to detection algorithm")
        // The probe shows the hidden edit text and gives it focus, so an autofill service can
        // react to it.
        checkAutofillEditText.visibility = View.VISIBLE
        checkAutofillEditText.requestFocus()
        // After 200 ms the field loses focus, the soft keyboard is dismissed and the field is
        // hidden again.
        Handler(Looper.getMainLooper()).postDelayed({
            checkAutofillEditText.clearFocus()
            imm?.hideSoftInputFromWindow(
                    checkAutofillEditText.windowToken, 0
            )
            checkAutofillEditText.visibility = View.GONE
        }, 200)
        // Wait for the EditText to get the result
        Log.d(TAG, "gathering autofill result...")
        // At 1000 ms the shared flag is read once; if it is still false the enable bar is shown.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(TAG, "autofill enabled? $autofillEnabled")
            if (!autofillEnabled) showEnableAutofillBar()
            else checkAutofillBar!!.visibility = View.GONE
        }, 1000)
    }

    /**
     * Each call sets a fresh click listener; the settings intent carries this app's package as a
     * URI, so the system can offer this app as the service.
     */
    private fun showEnableAutofillBar() {
        checkAutofillBar!!.visibility = View.VISIBLE
        enableAutofillButton!!.setOnClickListener {
            val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
            intent.data = Uri.parse("package:$packageName")
            try {
                startActivityForResult(intent, enableAutofillRequestCode)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "Cannot start autofill setting activity", e)
                makeAlertDialogBuilder().show(0, R.string.enableAutofillManually)
            }
        }
    }

    private fun onScanCodeButtonClicked() {
        startActivity(ScanActivity.makeIntent(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is re-checked; if the service is still not enabled a failure dialog is
        // shown. If the manager is null, the bar is simply hidden.
        if (requestCode == enableAutofillRequestCode) {
            if (resultCode != Activity.RESULT_OK) return
            val autofillManager = getSystemService(AutofillManager::class.java)
            if (autofillManager != null && !autofillManager.hasEnabledAutofillServices()) {
                makeAlertDialogBuilder().show(R.string.failedToEnableAutofill,
                        R.string.enableAutofillManually)
            } else {
                checkAutofillBar!!.visibility = View.GONE
            }
            return
        } else if (isAuthenticationResult(requestCode)) {
            // Cancelling authentication unloads the accounts and closes the whole task; any other
            // authentication result falls through to the superclass.
            if (resultCode == Activity.RESULT_CANCELED) {
                IdGuardApplication.unloadAccounts()
                finishAndRemoveTask()
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showContent() {
        // onStart calls this on every visible start, and the tab-count guard keeps the adapter and
        // tabs from being built twice.
        if (tabLayout.tabCount != 0) return
        viewPager.adapter = ViewPagerAdapter(
                supportFragmentManager, this,
                listOf(accountView, meView),
                listOf(getString(R.string.accounts), getString(R.string.me))
        )
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.addOnTabSelectedListener(this)
        // Tab 0 is tinted with the primary color and tab 1 with the platform's tab text color
        // before the custom badged views replace their look.
        tabLayout.getTabAt(0)!!.setIcon(
                R.drawable.ic_stack_of_photos).icon?.apply {
            colorFilter = PorterDuffColorFilter(
                    getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            )
        }
        tabLayout.getTabAt(1)!!.setIcon(
                R.drawable.ic_user_male).icon?.apply {
            colorFilter = PorterDuffColorFilter(
                    getColor(android.R.color.tab_indicator_text),
                    PorterDuff.Mode.SRC_IN
            )
        }
        tabLayout.getTabAt(0)?.customView = accountsTabView
        tabLayout.getTabAt(1)?.customView = meTabView

        // force update
        onTabSelected(tabLayout.getTabAt(0)!!)

        viewPager.currentItem = 0
    }

    /**
     * Swaps the active and inactive icon and title inside the custom view; the cast throws if a
     * tab has no BadgedTabView, so every tab must get one in showContent.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        (tab.customView as BadgedTabView).apply {
            findViewById<ImageView>(R.id.activeIconImageView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activeTitleTextView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.inactiveIconImageView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.inactiveTitleTextView).visibility = View.INVISIBLE
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        (tab.customView as BadgedTabView).apply {
            findViewById<ImageView>(R.id.activeIconImageView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.activeTitleTextView).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.inactiveIconImageView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.inactiveTitleTextView).visibility = View.VISIBLE
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab) { }

    /**
     * Inflating with attachToRoot true puts the layout's children, such as badgeImageView and the
     * active and inactive views, directly inside this ConstraintLayout, where findViewById and the
     * synthetic properties find them.
     */
    class BadgedTabView(context: Context) : ConstraintLayout(context) {
        init {
            LayoutInflater.from(context).inflate(R.layout.badged_tab_view, this, true)
        }
    }

    companion object {
        fun makeIntent(context: Context) = Intent(context, MainActivity::class.java)

        private val TAG = MainActivity::class.java.simpleName
        /**
         * Shared across instances; once it is true, checkAutofill returns at its first check and
         * hides the bar.
         */
        var autofillEnabled = false
        const val overlayPermissionRequestCode = 2
        /**
         * Matched in onActivityResult to tell the autofill settings result apart from
         * authentication results.
         */
        private const val enableAutofillRequestCode = 1
        // Number of live MainActivity instances.
        var mainActivityInstanceCount = 0
    }
}
