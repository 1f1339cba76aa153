/*
 * Builds Material alert dialogs that all use the rounded style from makeAlertDialogBuilder(). Int
 * overloads take resource IDs, where 0 leaves the title or message out; String overloads leave out
 * null values. The show variants return the AlertDialog from show(). The deletion dialog puts
 * confirm on the negative button, colored with dangerColor, and cancel on the positive one.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import tech.lorvovio.android.id_guard.R

/**
 * Shows a single OK button through showPositiveButton.
 */
fun Context.showAlertDialog(title: Int, message: Int) = makeAlertDialogBuilder(title, message).showPositiveButton()

fun Context.showAlertDialog(title: String?, message: String?) = makeAlertDialogBuilder(title, message).showPositiveButton()

/**
 * The click lambda runs after the dialog's default dismiss on button press.
 */
fun Context.showAlertDialog(title: Int, message: Int, buttonText: Int, onClicked: () -> Unit) =
    makeAlertDialogBuilder(title, message).setPositiveButton(buttonText) { _, _ ->
        onClicked()
    }.show()

fun Context.showAlertDialog(title: String?, message: String?, buttonText: String, onClicked: () -> Unit) =
    makeAlertDialogBuilder(title, message).setPositiveButton(buttonText) { _, _ ->
        onClicked()
    }.show()

fun Context.makeAlertDialogBuilder() = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Rounded)

fun Context.makeAlertDialogBuilder(title: Int, message: Int): MaterialAlertDialogBuilder {
    return makeAlertDialogBuilder().apply {
        // Resource 0 is never a valid ID, so it marks "none"; for example, showAlertDialog(0,
        // R.string.cannotOpen) gives a message with no title.
        if (title != 0) {
            setTitle(title)
        }
        if (message != 0) {
            setMessage(message)
        }
    }
}

fun Context.makeAlertDialogBuilder(title: String?, message: String?): MaterialAlertDialogBuilder {
    return makeAlertDialogBuilder().apply {
        if (title != null) {
            setTitle(title)
        }
        if (message != null) {
            setMessage(message)
        }
    }
}

fun Context.showConfirmDeletionDialog(
    title: Int,
    message: Int,
    block: () -> Unit,
): AlertDialog {
    // Confirm uses the negative slot, so the positive slot holds a no-op cancel button.
    return makeAlertDialogBuilder(title, message).setNegativeButton(R.string.confirm) { _, _ ->
        block()
    }.setPositiveButton(R.string.cancel) { _, _ ->
    }.create().also {
        // show() must come first, because getButton only returns the buttons once the dialog has
        // been shown.
        it.show()
        it.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.dangerColor))
    }
}

/**
 * The empty handler still lets the button dismiss the dialog; the default text is R.string.ok.
 */
fun AlertDialog.Builder.showPositiveButton(text: Int = R.string.ok) = this.setPositiveButton(text) { _, _ -> }.show()
