/*
 * Provides the "Me" settings fragment, which rebinds every row's click action and refreshes plan
 * tint, backup badge and autofill checkbox on each start. Autofill needs two grants in order: the
 * accessibility service must be listed as enabled, then overlay drawing must be allowed. The
 * isTurningOnAccessibilityService flag links the trip to Accessibility settings with the next
 * onStart, so the overlay prompt can follow automatically. Cancel buttons and reloads call
 * updateAccessibilityStatus, so the checkbox always shows the real system state rather than what
 * the user tapped.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import tech.lorvovio.android.id_guard.DocumentViewerActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.autofill.AutofillAccessibilityService
import tech.lorvovio.android.id_guard.model.MasterPasswordIndex
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.Rom
import tech.lorvovio.android.id_guard.utils.createAndShow
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.showUpgradePlanDialog

class MeView : Fragment() {
    private val logTag = MeView::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.me_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start so that changes made in other activities or in system settings, such
        // as plan, backup state or enabled services, show on return.
        reloadContents()

        // The flag is cleared before the check, so the overlay prompt appears at most once per
        // trip to Accessibility settings.
        if (isTurningOnAccessibilityService) {
            isTurningOnAccessibilityService = false

            if (isAccessibilityServiceOn() && !Settings.canDrawOverlays(context))
                openOverlaySettings()
        }
    }

    /**
     * Set to true only by the positive button in openAccessibilitySettings and read back in the
     * next onStart.
     */
    private var isTurningOnAccessibilityService = false

    /**
     * Checks in a fixed order: a missing service grant is prompted first and a missing overlay
     * grant second. Only when both are present does it offer the Accessibility screen so the user
     * can switch the service off.
     */
    private fun onAutofillAccessibilityService() {
        // Check if AutofillAccessibilityService is turned on or not
        if (!isAccessibilityServiceOn()) {
            openAccessibilitySettings()
            return
        }

        // Check if drawing over other apps is permitted
        if (!Settings.canDrawOverlays(context)) {
            openOverlaySettings()
            return
        }

        // need to turn off Accessibility Service
        requireContext().makeAlertDialogBuilder()
            .setPositiveButton(R.string.gotoAccessibility) { _, _ -> startActivity(Intent(ACTION_ACCESSIBILITY_SETTINGS)) }
            .setNeutralButton(R.string.cancel) { _, _ -> updateAccessibilityStatus() }
            .createAndShow(title = R.string.turnOffAccessibility, message = R.string.confirmTurnOffAccessibilityOn)
    }

    private fun openAccessibilitySettings() {
        // The warning text is used on the ROM families listed in
        // isAccessibilityServiceTurnedOffWhenKillingApp, and the plain reason text on all others.
        val message = if (isAccessibilityServiceTurnedOffWhenKillingApp())
            R.string.accessibilityServiceTurnOffWarning
        else
            R.string.accessibilityServiceReason

        requireContext().makeAlertDialogBuilder()
            .setView(View.inflate(requireContext(), R.layout.turn_on_accessibility, null))
            .setCancelable(false)
            .setPositiveButton(R.string.gotoAccessibility) { _, _ ->
                startActivity(Intent(ACTION_ACCESSIBILITY_SETTINGS))
                isTurningOnAccessibilityService = true
            }
            .setNeutralButton(R.string.cancel) { _, _ -> updateAccessibilityStatus() }
            .createAndShow(title = R.string.turnOnAccessibility, message = message)
    }

    private fun isAccessibilityServiceOn(): Boolean {
        // The secure setting is null when no service is enabled. Otherwise it is a list of
        // component names, and the check looks for the substring "<packageName>/<canonical class
        // name>" of AutofillAccessibilityService.
        val enabledServices = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        return enabledServices != null && enabledServices.contains(requireContext().packageName + "/" + AutofillAccessibilityService::class.java.canonicalName)
    }

    /**
     * Opens the system overlay screen for this package only, with request code 2. Because the
     * dialog is not cancelable, the user must pick a button.
     */
    private fun openOverlaySettings() {
        requireContext().makeAlertDialogBuilder()
            .setCancelable(false)
            .setPositiveButton(R.string.gotoSettings) { _, _ ->
                startActivityForResult(
                    Intent(ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + requireContext().packageName)),
                    2)
            }
            .setNeutralButton(R.string.cancel) { _, _ -> updateAccessibilityStatus() }
            .createAndShow(title = R.string.turnOnDrawOverApps, message = R.string.overlayPermissionReason)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(logTag, "onActivityResult $requestCode $resultCode")
        when (requestCode) {
            // Request code 2 is only logged here. The checkbox is refreshed by onStart when the
            // fragment becomes visible again.
            2 -> {
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun reloadContents() {
        // reloadContents is public and may run before onCreateView or after the view is destroyed.
        // The helpers below call requireView, which would throw without this guard.
        if (view == null) return

        showPlanView()
        setupGeneralActions()
        setupMoreItems()
    }

    private fun setupMoreItems() {
        // 6 layers security
        requireView().findViewById<LinearLayout>(R.id.sixLayersSecurityView).setOnClickListener {
            val fileName = getString(R.string.document_six_layers_security)
            // Each document row passes a file name taken from string resources, so the document
            // shown can follow the locale.
            startActivity(DocumentViewerActivity.makeIntent(activity, fileName))
        }

        // template project
        requireView().findViewById<LinearLayout>(R.id.templateContributionProgramView).setOnClickListener {
            val fileName = getString(R.string.document_template_contribution_project)
            startActivity(DocumentViewerActivity.makeIntent(activity, fileName))
        }

        // help
        requireView().findViewById<LinearLayout>(R.id.helpView).setOnClickListener { startActivity(HelpActivity.makeIntent(requireContext())) }

        // about
        requireView().findViewById<LinearLayout>(R.id.aboutAppView).setOnClickListener { startActivity(AboutActivity.makeIntent(requireContext())) }

        // contact
        requireView().findViewById<LinearLayout>(R.id.contactView).setOnClickListener {
            val fileName = getString(R.string.document_contact_us)
            startActivity(DocumentViewerActivity.makeIntent(activity, fileName))
        }
    }

    /**
     * Binds each general row to its activity or handler. The backup badge is shown only while
     * BackupData.needBackup is true; otherwise it uses INVISIBLE, so the row layout keeps its
     * space.
     */
    private fun setupGeneralActions() {
        // characteristic: My deleted accounts
        requireView()
            .findViewById<LinearLayout>(R.id.viewDeleteView)
            .setOnClickListener { startActivity(DeletedAccounts.makeIntent(requireContext())) }

        // characteristic: Backup data
        requireView().findViewById<LinearLayout>(R.id.backupDataView).findViewById<ImageView>(tech.lorvovio.android.id_guard.R.id.backupBadgeImageView).visibility =
            if (BackupData.needBackup) View.VISIBLE else View.INVISIBLE

        requireView()
            .findViewById<LinearLayout>(R.id.backupDataView)
            .setOnClickListener { startActivity(Intent(activity, BackupData::class.java)) }

        // characteristic: Restore data
        requireView()
            .findViewById<LinearLayout>(R.id.restoreDataView)
            .setOnClickListener { startActivity(RestoreData.makeMeRestoreIntent(requireContext())) }

        // characteristic: Browser extensions
        requireView()
            .findViewById<LinearLayout>(R.id.browserExtensionsView)
            .setOnClickListener { startActivity(BrowserExtensionsActivity.makeIntent(requireContext())) }

        // characteristic: Change unlock method
        requireView()
            .findViewById<LinearLayout>(R.id.changeUnlockMethodView)
            .setOnClickListener { onChangeUnlockMethod() }

        // characteristic: Find back master password
        requireView()
            .findViewById<LinearLayout>(R.id.findBackMasterPasswordView)
            .setOnClickListener { onFindBackMasterPassword() }

        // characteristic: AutofillAccessibility
        // choice one: check if we have AutofillAccessibilityService turned on, otherwise, open Accessibility Setting screen
        requireView()
            .findViewById<LinearLayout>(R.id.accessibilityAutofillView)
            .setOnClickListener { onAutofillAccessibilityService() }

        // choice two: Update the status of Accessibility Service
        updateAccessibilityStatus()
        // choice three: turn on/off Accessibility Service by the checkbox
        val checkbox = requireView()
            .findViewById<LinearLayout>(R.id.accessibilityAutofillView)
            .findViewById<CheckBox>(R.id.accessibilityStatusCheckbox)
        // The tap itself neither turns the service on nor off. It only starts the same dialog flow
        // as tapping the row.
        checkbox.setOnClickListener {
            onAutofillAccessibilityService()
            // The CheckBox has already toggled itself before this listener runs, so flipping it
            // back undoes the tap. For example, unchecked becomes checked on tap and returns to
            // unchecked here. The true state is set later by updateAccessibilityStatus.
            checkbox.isChecked = !checkbox.isChecked
        }
    }

    private fun onChangeUnlockMethod() {
        // Confirmation is needed only when the master password is in use and at least one friend
        // is registered in MasterPasswordIndex. In every other case the unlock-method screen opens
        // at once, and the negative button just dismisses the dialog.
        if (Passport.main.isMasterPasswordProtected && MasterPasswordIndex.load().friends.isNotEmpty()) {
            // master password has friends registered, ask for confirmation before changing the unlock method
            requireContext().makeAlertDialogBuilder()
                .setMessage(R.string.confirmToChangeUnlockMethod)
                .setPositiveButton(R.string.confirm) { _, _ -> startActivity(ChangeUnlockMethod.makeIntent(requireContext())) }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .show()
        } else startActivity(ChangeUnlockMethod.makeIntent(requireContext()))
    }

    /**
     * Shows the combined result of both grants. It is called on setup and from every cancel
     * button, so the checkbox cannot stay out of step with a dismissed dialog.
     */
    private fun updateAccessibilityStatus() {
        requireView()
            .findViewById<LinearLayout>(R.id.accessibilityAutofillView)
            .findViewById<CheckBox>(R.id.accessibilityStatusCheckbox)
            .isChecked = isAutofillAccessibilityServiceWorking()
    }

    private fun onFindBackMasterPassword() {
        startActivity(FindBackMasterPasswordSetup.makeIntent(requireContext()))
    }

    private fun isAutofillAccessibilityServiceWorking(): Boolean {
        // Having only one of the two grants counts as not working, so the checkbox stays unchecked
        // until both the service and overlay permission are in place.
        return isAccessibilityServiceOn() && Settings.canDrawOverlays(context)
    }

    private fun isAccessibilityServiceTurnedOffWhenKillingApp(): Boolean {
        // True for any of the three ROM families. The result only chooses which message
        // openAccessibilitySettings shows.
        return Rom.isHuaweiEmui || Rom.isXiaomiMiui || Rom.isOppoColorOS
    }

    private fun showPlanView() {
        val imageViews = listOf(
            requireView().findViewById<ImageView>(R.id.planAccountNumber),
            requireView().findViewById<ImageView>(R.id.planExtension),
            requireView().findViewById<ImageView>(R.id.planTemplate),
            requireView().findViewById<ImageView>(R.id.planLogo),
            requireView().findViewById<ImageView>(R.id.planTag),
            requireView().findViewById<ImageView>(R.id.planCustom)
        )

        for (imageView in imageViews) {
            // The colour is the same for all six icons: colorPrimary for a pro plan and
            // iconTintColor otherwise. SRC_IN replaces the drawable's colour but keeps its alpha,
            // and the same colour is also applied as the background tint.
            val colorId = when (UserPlan.current.isProPlan) {
                true -> R.color.colorPrimary
                else -> R.color.iconTintColor
            }
            imageView.setColorFilter(requireContext().getColor(colorId), PorterDuff.Mode.SRC_IN)
            imageView.backgroundTintList = ContextCompat.getColorStateList(requireActivity().applicationContext, colorId)
        }

        // upgrade plan
        requireView().findViewById<LinearLayout>(R.id.planView).setOnClickListener {
            // Users without a pro plan get the upgrade dialog on the host activity, which is
            // skipped if the fragment is detached. Pro users open the plan description screen
            // instead.
            if (!UserPlan.current.isProPlan)
                activity?.showUpgradePlanDialog()
            else
                startActivity(PlanDescriptionActivity.makeIntent(requireActivity()))
        }
    }
}
