/*
 * Checks whether the app's accessibility service is enabled and whether the app may draw over
 * other apps. It also shows dialogs that send the user to the matching system settings screens.
 * isAutofillAccessibilityServiceWorking requires both checks to pass. Each open function shows a
 * dialog that cannot be dismissed: its positive button starts a settings activity and its neutral
 * button runs the caller's onCancel. Nothing here checks the state again after the user comes back
 * from settings.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import tech.lorvovio.android.id_guard.autofill.AutofillAccessibilityService
import tech.lorvovio.android.id_guard.utils.Rom
import tech.lorvovio.android.id_guard.utils.createAndShow
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder

/**
 * The enabled-services setting is a colon-separated list of "package/ClassName" entries; a null
 * value means no service is enabled.
 */
fun isAccessibilityServiceOn(context: Context): Boolean {
    val enabledServices = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
    // A plain substring search for the full "package/canonical class name" form within the
    // colon-separated list.
    return enabledServices != null && enabledServices.contains(context.packageName + "/" + AutofillAccessibilityService::class.java.canonicalName)
}

/**
 * The accessibility autofill works only with the service on and drawing over other apps allowed.
 */
fun isAutofillAccessibilityServiceWorking(context: Context): Boolean =
    isAccessibilityServiceOn(context) && Settings.canDrawOverlays(context)

/**
 * True for the three vendor systems that Rom flags here.
 */
private fun isAccessibilityServiceTurnedOffWhenKillingApp(): Boolean =
    Rom.isHuaweiEmui || Rom.isXiaomiMiui || Rom.isOppoColorOS

/**
 * Explains why the service is needed and opens the accessibility settings; [onCancel] runs when
 * the user declines.
 */
fun openAccessibilitySettings(activity: Activity, onCancel: () -> Unit) {
    // These vendor systems can turn the service off when the app is killed, so their users get a
    // warning message instead of the usual reason.
    val message = if (isAccessibilityServiceTurnedOffWhenKillingApp())
        R.string.accessibilityServiceTurnOffWarning
    else
        R.string.accessibilityServiceReason

    // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so it
    // ends only through one of its two buttons. The title and message ids are handed to
    // createAndShow.
    activity.makeAlertDialogBuilder()
        .setView(View.inflate(activity, R.layout.turn_on_accessibility, null))
        .setCancelable(false)
        .setPositiveButton(R.string.gotoAccessibility) { _, _ ->
            activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        .setNeutralButton(R.string.cancel) { _, _ -> onCancel() }
        .createAndShow(title = R.string.turnOnAccessibility, message = message)
}

/**
 * Explains why drawing over other apps is needed and opens that permission's settings; [onCancel]
 * runs when the user declines.
 */
fun openOverlaySettings(activity: Activity, onCancel: () -> Unit) {
    // Unlike the accessibility dialog, this one has no custom view. The "package:" URI opens the
    // overlay permission screen at this app's own entry.
    activity.makeAlertDialogBuilder()
        .setCancelable(false)
        .setPositiveButton(R.string.gotoSettings) { _, _ ->
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            )
        }
        .setNeutralButton(R.string.cancel) { _, _ -> onCancel() }
        .createAndShow(title = R.string.turnOnDrawOverApps, message = R.string.overlayPermissionReason)
}
