/*
 * Replaces the buy and restore actions of the base upgrade dialog with licence pages opened in the
 * browser. A view holds one click listener, so the listeners set in init replace any the base
 * dialog set on those buttons.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.utils.launchBrowser

/**
 * The upgrade dialog outside Google Play: buying and restoring a licence happen on the licence
 * pages, which open in the browser.
 */
class ChinaPlanUpgradeDialog(activity: Activity) : PlanUpgradeDialog(activity) {
    init {
        view.findViewById<MaterialButton>(R.id.buyButton).setOnClickListener {
            // License supplies the URL, and the dialog closes once the browser has been launched.
            ownerActivity.launchBrowser(License.getPurchaseUrl())
            dismiss()
        }
        view.findViewById<MaterialButton>(R.id.restoreButton).setOnClickListener {
            ownerActivity.launchBrowser(License.getRestoreUrl())
            dismiss()
        }
    }
}
