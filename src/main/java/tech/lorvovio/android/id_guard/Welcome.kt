/*
 * Handles the first-run screen, which gates the guide behind a privacy-policy dialog shown on
 * every onStart. Agreeing enables the next button; pressing it opens the ProtectPassport guide and
 * finishes this screen only after agreement.
 */
package tech.lorvovio.android.id_guard

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.google.android.material.button.MaterialButton

import tech.lorvovio.android.id_guard.utils.CurrentLocale
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder

class Welcome: BaseActivity() {

	private var isPrivacyPolicyAgreed = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.welcome_activity)
		// Stays disabled until the dialog's agree button is pressed.
		findViewById<MaterialButton>(R.id.nextButton).isEnabled = false
		findViewById<MaterialButton>(R.id.nextButton).setOnClickListener {
			startActivity(ProtectPassport.makeGuideIntent(this))
		}
		// Replaces the listener set just above, so only this one runs.
		findViewById<MaterialButton>(R.id.nextButton).setOnClickListener {
			startActivity(ProtectPassport.makeGuideIntent(this));
			if (isPrivacyPolicyAgreed)  finish()
		}
		// INVISIBLE hides the rebrand row but keeps its layout space.
		findViewById<LinearLayout>(R.id.rebrandLayout).visibility = if (CurrentLocale.isChinese()) View.INVISIBLE else View.VISIBLE
		findViewById<MaterialButton>(R.id.rebrandButton).setOnClickListener { startActivity(RebrandActivity.make(this)) }
	}

	override fun onStart() {
		super.onStart()
		// Not cancelable by back press or outside tap, and shown again each time the screen
		// returns, such as after viewing the policy; Cancel only closes it.
		makeAlertDialogBuilder(R.string.privacy_policy, R.string.needAgreePrivacyPolicy)
			.setPositiveButton(R.string.agreeAndContinue) { _, _ ->
				isPrivacyPolicyAgreed = true
				findViewById<MaterialButton>(R.id.nextButton).isEnabled = true
			}
			.setNeutralButton(R.string.privacy_policy) { _, _ ->
				startActivity(DocumentViewerActivity.makeIntent(this, getString(R.string.document_privacy_policy)))
			}
			.setNegativeButton(R.string.cancel) { _, _ -> }
			.setCancelable(false)
			.show()
	}

	/**
	 * Back closes the whole task instead of returning to a previous screen.
	 */
	override fun onBackPressed() {
		finishAndRemoveTask()
	}
}
