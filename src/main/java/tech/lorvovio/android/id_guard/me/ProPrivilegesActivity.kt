/*
 * Shows the pro plan screen, picking one of three sections from the license's expiry time and
 * linking each button to a license web page. onCreate wires six buttons to URLs from License.
 * onStart recomputes visibility each time the screen becomes visible, so a changed license state
 * shows after returning to it. When the app version is unsupported, a notice appears and all six
 * buttons are disabled.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.time.Instant
import java.time.ZoneId
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.isAppSupported
import tech.lorvovio.android.id_guard.showPlayStoreUpgradePlanDialog
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.utils.launchBrowser

class ProPrivilegesActivity : BaseActivity() {

    companion object {
        fun makeIntent(context: Context): Intent = Intent(context, ProPrivilegesActivity::class.java)
    }

    /**
     * Update and renew buttons exist in both the expiring and expired sections, and each pair
     * opens the same update or renew URL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.pro_privileges, R.id.topAppBar)
        findViewById<MaterialButton>(R.id.restoreButton).setOnClickListener {
            launchBrowser(License.getRestoreUrl())
        }
        findViewById<MaterialButton>(R.id.buyProButton).setOnClickListener {
            launchBrowser(License.getPurchaseUrl())
        }
        findViewById<MaterialButton>(R.id.updateExpiringButton).setOnClickListener {
            launchBrowser(License.getUpdateUrl())
        }
        findViewById<MaterialButton>(R.id.renewExpiringButton).setOnClickListener {
            launchBrowser(License.getRenewUrl())
        }
        findViewById<MaterialButton>(R.id.updateExpiredButton).setOnClickListener {
            launchBrowser(License.getUpdateUrl())
        }
        findViewById<MaterialButton>(R.id.renewExpiredButton).setOnClickListener {
            launchBrowser(License.getRenewUrl())
        }
    }

    private fun restorePurchaseClicked(view: View) {
        val dialog = showPlayStoreUpgradePlanDialog()
        dialog.restorePurchase()
    }

    private fun upgradePlanClicked(view: View) {
        showUpgradePlanDialog()
    }

    override fun onStart() {
        super.onStart()

        // The format string receives a fixed version text, and the buttons are disabled whichever
        // section is shown later.
        if (!isAppSupported()) {
            findViewById<LinearLayout>(R.id.updateAppLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.updateAppTextView).text = String.format(
                getString(R.string.updateAppToUpgradePlan),
                "2022.09"
            )
            findViewById<MaterialButton>(R.id.restoreButton).isEnabled = false
            findViewById<MaterialButton>(R.id.buyProButton).isEnabled = false
            findViewById<MaterialButton>(R.id.updateExpiringButton).isEnabled = false
            findViewById<MaterialButton>(R.id.renewExpiringButton).isEnabled = false
            findViewById<MaterialButton>(R.id.updateExpiredButton).isEnabled = false
            findViewById<MaterialButton>(R.id.renewExpiredButton).isEnabled = false
        }

        // 先隐藏所有区域，再按授权状态显示对应区域
        findViewById<LinearLayout>(R.id.upgradeSection).visibility = View.GONE
        findViewById<LinearLayout>(R.id.expiredSection).visibility = View.GONE
        findViewById<LinearLayout>(R.id.expiringSection).visibility = View.GONE

        val expiringTime = License.getExpiringTime()
        // Null means no expiry is recorded, which shows the upgrade section; a past instant shows
        // the expired section, and any later instant shows the expiring one. For example, an
        // expiry ten days ahead lands in the final branch.
        if (expiringTime == null) {
            findViewById<LinearLayout>(R.id.upgradeSection).visibility = View.VISIBLE
        } else if (expiringTime.isBefore(Instant.now())) {
            // 已经过期
            val expiredOnDay = expiringTime.atZone(ZoneId.systemDefault()).toLocalDate().toString()
            // The instant is converted to a date in the device's default time zone, and
            // LocalDate.toString gives ISO year-month-day text for the format string.
            findViewById<TextView>(R.id.expiredTextView).text =
                String.format(getString(R.string.expiredOnDay), expiredOnDay)
            findViewById<LinearLayout>(R.id.expiredSection).visibility = View.VISIBLE
        } else {
            // Same date conversion as the expired branch, filled into the will-expire message.
            val expiringOnDay =
                expiringTime.atZone(ZoneId.systemDefault()).toLocalDate().toString()
            findViewById<TextView>(R.id.expiringTextView).text =
                String.format(getString(R.string.proWillExpireOnDay), expiringOnDay)
            findViewById<LinearLayout>(R.id.expiringSection).visibility = View.VISIBLE
        }
    }
}
