/*
 * Resets the master password from a key file. On creation it reads the file whose path the
 * launching intent carries, finds the matching hardware AES key, decrypts the stored password and
 * loads the passport with it. It then shows either the success panel or the failure panel with one
 * reason text. After success the user goes on to change the unlock method, and that screen's
 * result decides whether the app restarts at the main screen or only closes.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import java.io.File
import java.util.Date

import tech.lorvovio.android.id_guard.me.ChangeUnlockMethod
import tech.lorvovio.android.id_guard.model.FriendData
import tech.lorvovio.android.id_guard.model.HardwareCrypto
import tech.lorvovio.android.id_guard.model.MasterPasswordKey
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.toShortTime

class ResetMasterPassword: BaseActivity() {
	companion object {
		const val changeUnlockMethodRequestCode = 1

		/**
		 * unlock() reads this path extra back. Without it, unlock fails and only the failure panel
		 * shows, with no reason text.
		 */
		fun makeIntent(context: Context, masterPasswordKeyPath: String): Intent {
			return Intent(context, ResetMasterPassword::class.java)
				.putExtra("masterPasswordKeyPath", masterPasswordKeyPath)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentViewWithActionBar(R.layout.reset_master_password, 2131362701)

		findViewById<ImageView>(R.id.logoImageView).run {
			clipToOutline = true
		}

		// unlock() makes the specific reason text visible itself, so this branch only reveals the
		// panel around it.
		if (unlock()) {
			findViewById<LinearLayout>(R.id.successLinearLayout).visibility = View.VISIBLE
			findViewById<MaterialButton>(R.id.changeUnlockMethodButton).setOnClickListener { onChangeUnlockMethodButtonClicked() }
		} else {
			findViewById<LinearLayout>(R.id.failureLinearLayout).visibility = View.VISIBLE
			findViewById<TextView>(R.id.failedToUnlockTextView).visibility = View.VISIBLE
		}
	}

	private fun unlock(): Boolean {
		if (!Passport.main.isMasterPasswordProtected) {
			findViewById<TextView>(R.id.notPasswordProtectedTextView).visibility = View.VISIBLE
			return false
		}
		val masterPasswordKeyPath = intent.getStringExtra("masterPasswordKeyPath") ?: return false
		val masterPasswordKeyFile = File(masterPasswordKeyPath)
		// The key file is removed only once it has been parsed successfully.
		val masterPasswordKey = masterPasswordKeyFile.runCatching {
			MasterPasswordKey.parse(readText()).also {
				delete()
			}
		}.getOrNull() ?: run {
			findViewById<TextView>(R.id.corruptedMasterPasswordFileTextView).visibility = View.VISIBLE
			return false
		}
		// Check the validity of the file:
		val expectedName = FriendData.makeMasterPasswordKey(masterPasswordKey.name, masterPasswordKey.time)
		val aesKey = runCatching { HardwareCrypto.loadAesKey(expectedName) }.getOrNull() ?: run {
			// A missing key counts as expired only when the file predates the passport's update
			// time. For example, file time 100 against update time 200 gives the expired text with
			// both times. Both times are in seconds, hence the multiplication by 1000 for Date.
			if (masterPasswordKey.time >= Passport.main.updateTime) {
				findViewById<TextView>(R.id.invalidMasterPasswordFileTextView).visibility = View.VISIBLE
			} else {
				findViewById<TextView>(R.id.expiredTextView).text = getString(R.string.expiredMasterPasswordFile).format(
					Date(masterPasswordKey.time.toLong() * 1000).toShortTime(),
					Date(Passport.main.updateTime.toLong() * 1000).toShortTime()
				)
				findViewById<TextView>(R.id.expiredTextView).visibility = View.VISIBLE
			}
			return false
		}
		val password = runCatching { HardwareCrypto.aesDecrypt(aesKey, masterPasswordKey.cipher) }.getOrNull() ?: run {
			findViewById<TextView>(R.id.cannotDecryptMasterPasswordTextView).visibility = View.VISIBLE
			return false
		}
		// Padding is removed before loading, and the result of loadPassport alone decides between
		// the success and failure panels.
		val passwordString = CipherUtil.depadPassword(password)
		return Passport.main.loadPassport(passwordString)
	}

	private fun onChangeUnlockMethodButtonClicked() {
		startActivityForResult(ChangeUnlockMethod.makeIntentAfterUnlocked(this), changeUnlockMethodRequestCode)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			// finishAffinity runs for any result. Only RESULT_OK first starts the main screen in a
			// fresh, cleared task, so cancelling just closes these activities.
			changeUnlockMethodRequestCode -> {
				if (resultCode == RESULT_OK) {
					startActivity(Main2022.makeIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
				}
				finishAffinity()
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}
}
