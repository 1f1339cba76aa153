/*
 * Shows the result of importing a license from a VIEW intent whose "l" extra holds the license.
 * Verification reveals the matching success, version-error or error message, and then the current
 * plan is refreshed.
 */
package tech.lorvovio.android.id_guard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.model.UserPlan

class ImportLicenseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.import_license, toolbarId = R.id.toolbar)
        findViewById<MaterialButton>(R.id.dismissButton).setOnClickListener {
            finish()
        }
    }

    /**
     * Because this runs in onStart, verification repeats each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        // Other intents, or intents without the extra, show no message and skip the plan refresh.
        if (intent.action != Intent.ACTION_VIEW) return
        val license = intent.getStringExtra("l") ?: return

        when (License.verifyLicense(license)) {
            License.VerifyLicenseResult.Success -> {
                findViewById<TextView>(R.id.upgradeSuccessfullyTextView).visibility = View.VISIBLE
            }
            License.VerifyLicenseResult.VersionError -> {
                findViewById<TextView>(R.id.versionErrorTextView).visibility = View.VISIBLE
            }
            License.VerifyLicenseResult.Error -> {
                findViewById<TextView>(R.id.licenseErrorTextView).visibility = View.VISIBLE
            }
            else -> {}
        }
        UserPlan.updateCurrentPlan()
    }
}
