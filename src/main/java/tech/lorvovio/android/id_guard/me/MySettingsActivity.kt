/*
 * Shows the settings screen: it wires each row to another screen, a help document or a system
 * settings page, and refreshes the plan, backup, review and autofill indicators. onCreate
 * registers a local receiver for "planUpdated", which onDestroy unregisters, and assigns the
 * autofill result launcher before any click handler can use it. Turning on accessibility autofill
 * takes two steps: a click sets isTurningOnAccessibilityService and leaves for system settings,
 * and the next onStart reads and clears that flag to decide whether to ask for overlay permission
 * as well. Checkbox clicks undo their own toggle, so a box changes only when its status is read
 * again.
 */
package tech.lorvovio.android.id_guard.me

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.DocumentViewerActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.model.MasterPasswordIndex
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.launchBrowser
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.isAccessibilityServiceOn
import tech.lorvovio.android.id_guard.isAutofillAccessibilityServiceWorking
import tech.lorvovio.android.id_guard.openAccessibilitySettings
import tech.lorvovio.android.id_guard.openOverlaySettings

/**
 * Settings and user info.
 */
class MySettingsActivity : BaseActivity() {
    /**
     * Delegated receiver that re-runs updatePlanView on every "planUpdated" local broadcast, so
     * the plan icons and expiry row stay current while this screen is open.
     */
    private val planUpdateReceiver: BroadcastReceiver by makeBroadcastReceiver {
        updatePlanView()
    }

    /**
     * Set just before the user is sent to accessibility or overlay settings;
     * checkAccessibilityService reads it once on the next onStart and resets it to false.
     */
    private var isTurningOnAccessibilityService = false
    /**
     * Assigned in onCreate; calling openAutofillSettings before that would throw because the
     * lateinit property is still unset.
     */
    private lateinit var enableAutofillLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithActionBar(R.layout.my_settings, R.id.myToolbar)
        IdGuardApplication.localBroadcastManager.registerReceiver(
            planUpdateReceiver,
            IntentFilter("planUpdated")
        )

        // Acts only on RESULT_OK: it asks the system again, and if the user confirmed but still no
        // autofill service is enabled, it shows manual steps. If there is no AutofillManager, no
        // dialog is shown.
        enableAutofillLauncher = registerForActivityResult { result ->
            Log.d(logTag, "enableAutofillLauncher result ${result.resultCode}")
            if (result.resultCode == RESULT_OK) {
                val manager = getSystemService(AutofillManager::class.java)
                if (manager != null && !manager.hasEnabledAutofillServices()) {
                    showAlertDialog(
                        title = R.string.failedToEnableAutofill,
                        message = R.string.enableAutofillManually
                    )
                }
            }
        }

        // updatePlanView decides whether this row is visible, so this listener only matters when
        // the license is close to expiring.
        findViewById<LinearLayout>(R.id.proWillExpireView).setOnClickListener {
            launchBrowser(License.getRenewUrl())
        }

        setupGeneralActions()
        setupMoreItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the application-wide manager no longer holds
        // this receiver.
        IdGuardApplication.localBroadcastManager.unregisterReceiver(planUpdateReceiver)
    }

    /**
     * onStart also runs on return from each screen or settings page launched here, so every
     * indicator is read again at this point and not only once in onCreate.
     */
    override fun onStart() {
        super.onStart()
        updatePlanView()
        val backupDataView = findViewById<LinearLayout>(R.id.backupDataView)
        val badgeImageView = backupDataView.findViewById<ImageView>(R.id.backupBadgeImageView)
        // INVISIBLE, not GONE, keeps the badge's space so the row layout does not shift.
        badgeImageView.visibility = if (BackupData.needBackup) View.VISIBLE else View.INVISIBLE
        findViewById<CheckBox>(R.id.autofillStatusCheckbox).isChecked = isAutofillEnabled()
        checkAccessibilityService()

        val doFavorView = findViewById<LinearLayout>(R.id.doFavorView)
        val favorBadgeImageView = doFavorView.findViewById<ImageView>(R.id.doFavorBadgeImageView)
        favorBadgeImageView.visibility = if (shouldRemindReview) View.VISIBLE else View.INVISIBLE
    }

    /**
     * True only for Pro plans whose last review mark counts as expired under the 31536000
     * threshold; drives the badge on the "do us a favor" row.
     */
    private val shouldRemindReview: Boolean
        get() {
            return UserPlan.current.isProPlan && Config.lastReview.isExpired(31536000)
        }

    /**
     * Returns false with no AutofillManager, true when the system reports an enabled autofill
     * service, and otherwise true only when the current autofill component belongs to this app's
     * package; a null component gives a null package name and so false.
     */
    private fun isAutofillEnabled(): Boolean {
        val service = getSystemService(AutofillManager::class.java)
        if (service == null) {
            Log.d(logTag, "no AutofillManager")
            return false
        }
        if (service.hasEnabledAutofillServices()) {
            Log.d(logTag, "autofill enabled")
            return true
        }
        val component = service.autofillServiceComponentName
        val packageName = component?.packageName
        Log.d(logTag, "autofill app ${service.autofillServiceComponentName} $packageName")
        return packageName == this.packageName
    }

    private fun openAutofillSettings() {
        // The package URI in the data field names this app as the service the user is asked to
        // pick.
        val intent = Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE")
        intent.data = Uri.parse("package:$packageName")
        try {
            enableAutofillLauncher.launch(intent)
            Log.d(logTag, "launched settings activity")
        } catch (error: ActivityNotFoundException) {
            Log.e(logTag, "Cannot start autofill setting activity", error)
            showAlertDialog(
                title = 0, message = R.string.enableAutofillManually
            )
        }
    }

    /**
     * Example: the user enables the accessibility service but overlays are still blocked; on
     * return the flag is true, overlay settings open, and the checkbox is refreshed from that
     * callback, while the early return skips the immediate refresh. In every other case the status
     * is refreshed straight away.
     */
    private fun checkAccessibilityService() {
        if (isTurningOnAccessibilityService) {
            isTurningOnAccessibilityService = false
            // we come from Accessibility activity
            if (isAccessibilityServiceOn(this) && !Settings.canDrawOverlays(this)) {
                openOverlaySettings(this) {
                    updateAccessibilityStatus()
                }
                return
            }
        }
        updateAccessibilityStatus()
    }

    /**
     * Checks in a fixed order: accessibility first, then overlay permission, each opening its
     * settings page and refreshing the status from the callback. Only when both are granted does
     * the user get the choice to turn it off in the system accessibility settings. Cancel
     * refreshes the checkbox because a checkbox click has already flipped it back.
     */
    private fun onAutofillAccessibilityService() {
        if (!isAccessibilityServiceOn(this)) {
            openAccessibilitySettings(this) {
                updateAccessibilityStatus()
            }
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            openOverlaySettings(this) {
                updateAccessibilityStatus()
            }
            return
        }
        makeAlertDialogBuilder(
            R.string.turnOffAccessibility, R.string.confirmTurnOffAccessibilityOn
        )
            .setPositiveButton(R.string.gotoAccessibility) { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                updateAccessibilityStatus()
            }
            .show()
    }

    /**
     * The checkbox shows isAutofillAccessibilityServiceWorking, not just whether the accessibility
     * service is on.
     */
    private fun updateAccessibilityStatus() {
        val accessibilityAutofillView = findViewById<LinearLayout>(R.id.accessibilityAutofillView)
        val accessibilityStatusCheckbox =
            accessibilityAutofillView.findViewById<CheckBox>(R.id.accessibilityStatusCheckbox)
        accessibilityStatusCheckbox.isChecked = isAutofillAccessibilityServiceWorking(this)
    }

    private fun setupMoreItems() {
        findViewById<LinearLayout>(R.id.doFavorView).setOnClickListener {
            // Marking the review first hides the favor badge the next time onStart runs.
            Config.lastReview.update()
            startActivity(
                DocumentViewerActivity.makeIntent(
                    this,
                    getString(R.string.document_do_us_a_favor)
                )
            )
        }

        findViewById<LinearLayout>(R.id.sixLayersSecurityView).setOnClickListener {
            startActivity(
                DocumentViewerActivity.makeIntent(
                    this, getString(R.string.document_six_layers_security)
                )
            )
        }

        findViewById<LinearLayout>(R.id.templateContributionProgramView).setOnClickListener {
            startActivity(
                DocumentViewerActivity.makeIntent(
                    this, getString(R.string.document_template_contribution_project)
                )
            )

        }

        findViewById<LinearLayout>(R.id.contactView).setOnClickListener {
            startActivity(
                DocumentViewerActivity.makeIntent(
                    this, getString(R.string.document_contact_us)
                )
            )
        }

        findViewById<LinearLayout>(R.id.helpView).setOnClickListener {
            startActivity(HelpActivity.makeIntent(this))
        }

        findViewById<LinearLayout>(R.id.aboutAppView).setOnClickListener {
            startActivity(AboutActivity.makeIntent(this))
        }
    }

    private fun setupGeneralActions() {
        findViewById<LinearLayout>(R.id.backupDataView).setOnClickListener {
            startActivity(Intent(this, BackupData::class.java))
        }
        findViewById<LinearLayout>(R.id.restoreDataView).setOnClickListener {
            startActivity(RestoreData.makeMeRestoreIntent(this))
        }

        findViewById<LinearLayout>(R.id.importAccountsView).setOnClickListener {
            startActivity(ImportAccountsGuide.makeIntent(this))
        }

        findViewById<LinearLayout>(R.id.exportAccountsView).setOnClickListener {
            startActivity(ExportAccounts.makeIntent(this))
        }

        findViewById<LinearLayout>(R.id.browserExtensionsView).setOnClickListener {
            startActivity(BrowserExtensionsActivity.makeIntent(this))
        }

        findViewById<LinearLayout>(R.id.changeUnlockMethodView).setOnClickListener {
            onChangeUnlockMethod()
        }

        findViewById<LinearLayout>(R.id.findBackMasterPasswordView).setOnClickListener {
            startActivity(FindBackMasterPasswordSetup.makeIntent(this))
        }

        findViewById<LinearLayout>(R.id.autofillView).setOnClickListener {
            openAutofillSettings()
        }
        // A CheckBox flips itself before its listener runs, so flipping it back keeps the old
        // state until onStart reads the real autofill status again.
        findViewById<CheckBox>(R.id.autofillStatusCheckbox).setOnClickListener {
            openAutofillSettings()
            // reverse to the old status
            with(findViewById<CheckBox>(R.id.autofillStatusCheckbox)) {
                isChecked = !isChecked
            }
        }

        findViewById<LinearLayout>(R.id.accessibilityAutofillView).setOnClickListener {
            isTurningOnAccessibilityService = true
            onAutofillAccessibilityService()
        }
        // Inside this block findViewById resolves against the row layout, so the checkbox lookups
        // search only within accessibilityAutofillView.
        with(
            findViewById<LinearLayout>(
                R.id.accessibilityAutofillView
            )
        ) {
            // Same flow as a row click, plus it undoes the checkbox's own toggle;
            // updateAccessibilityStatus or onStart sets the real value later.
            findViewById<CheckBox>(R.id.accessibilityStatusCheckbox).setOnClickListener {
                isTurningOnAccessibilityService = true
                onAutofillAccessibilityService()
                // reverse to the old status
                with(findViewById<CheckBox>(R.id.accessibilityStatusCheckbox)) {
                    isChecked = !isChecked
                }
            }
        }

        findViewById<LinearLayout>(R.id.viewDeleteView).setOnClickListener {
            startActivity(DeletedAccounts.makeIntent(this))
        }
    }

    private fun onChangeUnlockMethod() {
        // Confirmation is needed only when the main passport is master-password protected and the
        // loaded index has at least one friend; otherwise the change screen opens at once.
        val shouldConfirm =
            Passport.main.isMasterPasswordProtected && MasterPasswordIndex.load().friends.isNotEmpty()
        if (shouldConfirm) {
            // The dialog's confirm button opens the same screen that the unconfirmed path opens
            // below.
            showAlertDialog(title = 0,
                message = R.string.confirmToChangeUnlockMethod,
                buttonText = R.string.confirm,
                onClicked = {
                    startActivity(ChangeUnlockMethod.makeIntent(this))
                })
            return
        }
        startActivity(ChangeUnlockMethod.makeIntent(this))
    }


    private fun updatePlanView() {
        // Tints all six plan feature icons with the primary color for a Pro plan and with gray2
        // otherwise, setting both the image filter (SRC_IN) and the background tint so the whole
        // icon follows the plan.
        for (view in listOf(
            findViewById<ImageView>(R.id.planAccountNumber),
            findViewById<ImageView>(R.id.planExtension),
            findViewById<ImageView>(R.id.planTemplate),
            findViewById<ImageView>(R.id.planLogo),
            findViewById<ImageView>(R.id.planTag),
            findViewById<ImageView>(R.id.planCustom)
        )) {
            val colorID = if (UserPlan.current.isProPlan) R.color.colorPrimary else R.color.gray2
            view.setColorFilter(getColor(colorID), PorterDuff.Mode.SRC_IN)
            view.backgroundTintList = ContextCompat.getColorStateList(applicationContext, colorID)
        }

        findViewById<LinearLayout>(R.id.planView).setOnClickListener {
            startActivity(ProPrivilegesActivity.makeIntent(this))
        }

        // The renewal row shows only while License.isExpiringIn30Days() is true and is GONE
        // otherwise, so it takes no space.
        findViewById<LinearLayout>(R.id.proWillExpireView).visibility =
            if (!License.isExpiringIn30Days()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val logTag = "MySettingsActivity"

        /**
         * Explicit intent for other screens to open these settings.
         */
        fun makeIntent(context: Context): Intent {
            return Intent(context, MySettingsActivity::class.java)
        }
    }
}
