/*
 * Dialog that edits how often a password-change reminder repeats, in days, with a switch to turn
 * it on and a digits-only number field. changeRepeatDays holds the result: null means no reminder,
 * and every text edit rewrites it from the typed digits. The caller reads the field after the
 * dialog closes.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.showKeyboard

internal class PasswordChangeReminderDialog(context: Context, changeRepeatDays: Int?) :
	AutoLockBottomSheetDialog(context) {
	var changeRepeatDays: Int? = changeRepeatDays

	init {
		setContentView(R.layout.editor_password_change_reminder)

		// Runs before the listeners are attached, so setting the starting switch state and text
		// does not fire them.
		loadChangeReminder()

		findViewById<MaterialButton>(R.id.okButton)!!
			.setOnClickListener {
				dismiss()
			}

		findViewById<SwitchCompat>(R.id.changeRepeatSwitch)!!.setOnCheckedChangeListener { _, _ ->
			onRepeatRemindSwitchChanged()
		}

		// Clears any transformation the layout sets, so the typed digits are shown as they are.
		findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.transformationMethod = null

		findViewById<EditText>(R.id.changeRepeatDaysEditText)!!
			.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				}

				override fun afterTextChanged(editable: Editable?) {
					val typedText = findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.text?.toString() ?: ""
					// Only ASCII digits are kept; rewriting the text fires this watcher again, and
					// on that pass typedText equals digitsOnly, which ends the loop.
					val digitsOnly = typedText.filter { "0123456789".contains(it) }

					if (typedText != digitsOnly) {
						findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.setText(digitsOnly)
					}

					// Empty text or a number beyond Int range makes parseInt throw, which gives
					// null; 0 is also turned into null. Example: "045" gives 45, and "0" gives
					// null.
					this@PasswordChangeReminderDialog.changeRepeatDays = try {
						Integer.parseInt(digitsOnly)
					} catch (_: Throwable) {
						null
					}.let { if (it == null || it == 0) null else it }

					Log.d(logTag, "afterTextChanged changeRepeatDays = ${this@PasswordChangeReminderDialog.changeRepeatDays} ")
				}
			})
	}

	private fun loadChangeReminder() {
		findViewById<SwitchCompat>(R.id.changeRepeatSwitch)!!.isChecked =
			changeRepeatDays != null && changeRepeatDays != 0

		findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.isEnabled =
			findViewById<SwitchCompat>(R.id.changeRepeatSwitch)!!.isChecked

		findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.setDays(changeRepeatDays)
	}

	private fun onRepeatRemindSwitchChanged() {
		findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.isEnabled =
			findViewById<SwitchCompat>(R.id.changeRepeatSwitch)!!.isChecked

		if (findViewById<SwitchCompat>(R.id.changeRepeatSwitch)!!.isChecked) {
			// Writing 0 to the field fires the text watcher, which turns 0 into null, so the count
			// stays null until the user types a number.
			changeRepeatDays = 0

			findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.setDays(changeRepeatDays)

			// Shows the keyboard on the main thread after 500 ms.
			Handler(Looper.getMainLooper()).postDelayed({
				context.showKeyboard(findViewById<EditText>(R.id.changeRepeatDaysEditText)!!)
			}, 500)
		} else {
			changeRepeatDays = null
			findViewById<EditText>(R.id.changeRepeatDaysEditText)!!.setDays(changeRepeatDays)
		}
	}

	private fun EditText.setDays(days: Int?) {
		// Null is shown as "0".
		setText((days ?: 0).toString())
	}

	companion object {
		private val logTag = PasswordChangeReminderDialog::class.simpleName
	}
}
