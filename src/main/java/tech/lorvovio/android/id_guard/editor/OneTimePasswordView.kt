/*
 * Shows one-time-password field in an item editor, in one of two modes picked from a hidden text
 * view that holds the token URI: a setup panel when it is empty, or a panel with the current code
 * and a countdown when it is not. Any change to that hidden text, whether from bind, setOtpText or
 * delete, runs showView through a text watcher, and the isEditEnabled setter runs it too. The
 * display mode starts a CountDownTimer chain that redraws the countdown image each second and
 * makes a new code at each period boundary. countDownTimer always holds the newest timer in that
 * chain, so either mode can cancel it.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.OtpHelper
import tech.lorvovio.android.id_guard.model.OtpToken
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.utils.Clipboard
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.showConfirmDeletionDialog

internal class OneTimePasswordView(context: Context) :
	EditorItemView(context, R.layout.one_time_password_editor_view) {
	@Suppress("PropertyName")
	val tagName = OneTimePasswordView::class.simpleName

	init {
		findViewById<LinearLayout>(R.id.displayOtpLayout)
			.findViewById<AppCompatImageButton>(R.id.deleteOneTimePasswordButton)
			.setOnClickListener {
				// After the user confirms, clearing the hidden URI fires the watcher below, which
				// switches to the setup panel.
				context.showConfirmDeletionDialog(R.string.confirmDeleteOneTimePassword, 0) {
					findViewById<TextView>(R.id.hiddenOneTimePasswordUriTextView).text = ""
					showView()
				}
			}

		findViewById<TextView>(R.id.hiddenOneTimePasswordUriTextView).addTextChangedListener(object :
				TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				// Every change to the hidden URI reruns the mode choice, so callers only need to
				// write that text.
				showView()
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

			}

		})

		findViewById<LinearLayout>(R.id.displayOtpLayout)
			.findViewById<AppCompatImageButton>(R.id.copyButton)
			.setOnClickListener {
				// Tapping the copy button or the code text itself both copy the shown code.
				copyOneTimePasswordCode()
			}

		findViewById<LinearLayout>(R.id.displayOtpLayout)
			.findViewById<TextView>(R.id.oneTimePasswordCodeTextView)
			.setOnClickListener {
				copyOneTimePasswordCode()
			}
	}

	private fun copyOneTimePasswordCode() {
		// Copies whatever code is on screen at the moment.
		Clipboard.copySensitive(
			findViewById<LinearLayout>(R.id.displayOtpLayout)
				.findViewById<TextView>(R.id.oneTimePasswordCodeTextView).text.toString()
		)
		Toast.makeText(context, R.string.otpCodeCopied, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Replaced from inside onFinish at each period, so cancelling this stops the whole chain.
	 */
	var countDownTimer: CountDownTimer? = null

	override val value: String
		get() = findViewById<TextView>(R.id.hiddenOneTimePasswordUriTextView).text.toString()

	var isEditing = true

	fun setOtpText(otpString: String) {
		// An empty string returns early, so the current URI stays as it is.
		if (otpString.isEmpty()) {
			return
		}

		// A string that OtpHelper cannot turn into a token is dropped the same way, and the hidden
		// text is left unchanged.
		val otpToken = OtpHelper.initializeOtpToken(otpString) ?: return

		findViewById<TextView>(R.id.hiddenOneTimePasswordUriTextView).text = otpString
	}

	private fun showSetupView() {
		findViewById<LinearLayout>(R.id.setupOtpLayout).visibility = View.VISIBLE
		findViewById<LinearLayout>(R.id.displayOtpLayout).visibility = View.GONE

		// Stops the countdown when there is no longer a code to show.
		countDownTimer?.cancel()

		// The enter and scan buttons work only in edit mode.
		if (isEditEnabled) {
			findViewById<LinearLayout>(R.id.setupOtpLayout).findViewById<MaterialButton>(R.id.enterButton).isEnabled =
				true
			findViewById<LinearLayout>(R.id.setupOtpLayout).findViewById<ImageButton>(R.id.scanButton).isEnabled =
				true
		} else {
			findViewById<LinearLayout>(R.id.setupOtpLayout).findViewById<MaterialButton>(R.id.enterButton).isEnabled =
				false
			findViewById<LinearLayout>(R.id.setupOtpLayout).findViewById<ImageButton>(R.id.scanButton).isEnabled =
				false
		}
	}

	private fun showDisplayView() {
		findViewById<LinearLayout>(R.id.setupOtpLayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.displayOtpLayout).visibility = View.VISIBLE

		// Builds the token again from the hidden URI on every call instead of keeping it from
		// setOtpText.
		val otpToken =
			OtpHelper.initializeOtpToken(
				findViewById<TextView>(R.id.hiddenOneTimePasswordUriTextView).text.toString()
			)
		val otpCode = OtpHelper.generateOtpCode(otpToken)

		findViewById<TextView>(R.id.oneTimePasswordCodeTextView).text = otpCode

		// The old timer is cancelled before a new one starts, so two timers never write to the
		// same views.
		countDownTimer?.cancel()
		// The first cycle lasts only until the current period ends; later cycles are started from
		// onFinish.
		countDownTimer = startTimer(otpToken, OtpHelper.getTimeRemainingMillis(otpToken))

		// In edit mode the panel offers delete and hides copy; in view mode it shows copy and
		// hides delete.
		if (isEditEnabled) {
			findViewById<LinearLayout>(R.id.displayOtpLayout)
				.findViewById<AppCompatImageButton>(R.id.copyButton).visibility = View.GONE
			findViewById<LinearLayout>(R.id.displayOtpLayout)
				.findViewById<AppCompatImageButton>(R.id.deleteOneTimePasswordButton).visibility =
				View.VISIBLE
		} else {
			findViewById<LinearLayout>(R.id.displayOtpLayout)
				.findViewById<AppCompatImageButton>(R.id.copyButton).visibility = View.VISIBLE
			findViewById<LinearLayout>(R.id.displayOtpLayout)
				.findViewById<AppCompatImageButton>(R.id.deleteOneTimePasswordButton).visibility =
				View.GONE
		}
	}

	internal fun startTimer(otpToken: OtpToken, timerCycle: Long): CountDownTimer {
		// Ticks once per second for timerCycle milliseconds.
		val timer = object : CountDownTimer(timerCycle, 1000) {
			val ticks = listOf(
				R.drawable.totp1,
				R.drawable.totp2,
				R.drawable.totp3,
				R.drawable.totp4,
				R.drawable.totp5,
				R.drawable.totp6,
				R.drawable.totp7,
				R.drawable.totp8,
				R.drawable.totp9,
				R.drawable.totp10,
				R.drawable.totp11,
				R.drawable.totp12,
				R.drawable.totp13,
				R.drawable.totp14,
				R.drawable.totp15,
				R.drawable.totp16,
				R.drawable.totp17,
				R.drawable.totp18,
				R.drawable.totp19,
				R.drawable.totp20,
				R.drawable.totp21,
				R.drawable.totp22,
				R.drawable.totp23,
				R.drawable.totp24,
				R.drawable.totp25,
				R.drawable.totp26,
				R.drawable.totp27,
				R.drawable.totp28,
				R.drawable.totp29,
				R.drawable.totp30
			)

			override fun onFinish() {
				findViewById<TextView>(R.id.oneTimePasswordCodeTextView).text =
					OtpHelper.generateOtpCode(otpToken)

				// Each later cycle runs for a whole period, for example 30 × 1000 = 30000 ms when
				// the period is 30.
				countDownTimer = startTimer(otpToken, otpToken.period.times(1000).toLong())
			}

			override fun onTick(millisUntilFinished: Long) {
				// Counts from the token clock, not from millisUntilFinished, so the image follows
				// the real period boundary. Example: 17400 ms left gives 17400 / 1000 = 17 and
				// draws ticks[16].
				val secondsRemaining = (OtpHelper.getTimeRemainingMillis(otpToken).toInt()).div(1000)

				// Under 1000 ms remaining rounds to 0; that tick is logged and skipped.
				if (secondsRemaining < 1) {
					Log.e("tick", secondsRemaining.toString())
					return
				}

				// With 30 images, index secondsRemaining - 1 holds only while the remaining
				// seconds stay between 1 and 30; longer remaining times show the last image.
				findViewById<LinearLayout>(R.id.displayOtpLayout)
					.findViewById<ImageView>(R.id.totpCounter)
					.setImageDrawable(
						ContextCompat.getDrawable(
							context,
							ticks[minOf(secondsRemaining, ticks.size) - 1]
						)
					)

			}
		}.start()

		return timer
	}

	internal fun showView() {
		// An empty hidden URI means no token is set.
		if (findViewById<TextView>(R.id.hiddenOneTimePasswordUriTextView).length() == 0) {
			showSetupView()
		} else {
			showDisplayView()
		}
	}

	override fun bind(field: SecretFieldEntry, isEditing: Boolean) {
		this.field = field
		// The display and setup panels each have their own title view, so both are set.
		findViewById<LinearLayout>(R.id.displayOtpLayout)
			.findViewById<TextView>(R.id.otpTitle)
			.text = field.localizedName

		findViewById<LinearLayout>(R.id.setupOtpLayout)
			.findViewById<TextView>(R.id.otpTitle)
			.text = field.localizedName

		// setOtpText runs before isEditEnabled is set so showView sees the new URI when choosing the
		// mode.
		setOtpText(field.value)
		// The setter below always calls showView, so the view is laid out for the new mode even
		// when the URI did not change.
		isEditEnabled = isEditing
	}

	override var isEditEnabled = true
		set(value) {
		// Stores the flag and then lays out again; it does not call the base setter.
		field = value
		showView()
	}


}
