/*
 * Wraps an AlertDialog around the plan_upgrade_dialog layout, which has a close button, a message
 * area, and buy and restore buttons. The public overloads take string resource ids, resolve them
 * through ownerActivity, and pass the text to private String overloads. Those overloads reveal the
 * message layout and set its text. The enable and disable variants also switch both buttons
 * together. Touches outside the dialog do not cancel it, so only the close button or dismiss()
 * ends it.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.plan_upgrade_dialog.view.*

open class PlanUpgradeDialog(val ownerActivity: Activity) {
    val view : View = View.inflate(ownerActivity, R.layout.plan_upgrade_dialog, null)
    var alertDialog : AlertDialog = AlertDialog.Builder(ownerActivity, R.style.TransparentDialog).setView(view).create()

    init {
        alertDialog.setCanceledOnTouchOutside(false)

        view.closeButton.setOnClickListener { dismiss() }
    }

    fun show() {
        alertDialog.show()
    }

    fun dismiss() {
        alertDialog.dismiss()
    }

    fun disableClickButton(message : Int) {
        disableClickButton(ownerActivity.getString(message))
    }

    fun setMessage(messageId : Int) {
        setMessage(ownerActivity.getString(messageId))
    }

    fun enableClickButton(message : Int) {
        setMessage(message)
        view.buyButton.isEnabled = true
        view.restoreButton.isEnabled = true
    }

    // After 500 ms, the buttons are disabled and the update message is shown, formatted with the
    // fixed string "2022.09" and in the warning colour.
    fun showUpdateApp() {
        Handler(Looper.getMainLooper()).postDelayed({
            disableClickButton(String.format(ownerActivity.getString(R.string.updateAppToUpgradePlan), "2022.09"))
            view.messageTextView.setTextColor(ownerActivity.getColor(R.color.textWarningColor))
        }, 500)
    }

    private fun disableClickButton(message : String) {
        setMessage(message)
        view.buyButton.isEnabled = false
        view.restoreButton.isEnabled = false
    }

    private fun setMessage(message : String) {
        view.messageLayout.visibility = View.VISIBLE
        view.messageTextView.text = message
    }
}
