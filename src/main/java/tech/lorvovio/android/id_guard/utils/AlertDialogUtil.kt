/*
 * These AlertDialog.Builder extensions set an optional title and message and show the dialog at
 * once; the show variants add an OK button that only dismisses, while the createAndShow variants
 * add no button.
 */
package tech.lorvovio.android.id_guard.utils

import androidx.appcompat.app.AlertDialog

import tech.lorvovio.android.id_guard.R

internal fun AlertDialog.Builder.show(title: Int, message: Int = 0)
{
    var builder = this
    // A resource id of 0 means none, so that part stays unset.
    if (message != 0) {
        builder = builder.setMessage(message)
    }

    if (title != 0) {
        builder = builder.setTitle(title)
    }

    builder.setPositiveButton(R.string.ok) { di, _ -> di.dismiss() }
        .create().show()
}

/**
 * Here null, not 0, marks a missing part; an empty string is still set.
 */
internal fun AlertDialog.Builder.show(title: String?, message: String? = null)
{
    var builder = this

    if (title != null) {
        builder = builder.setTitle(title)
    }

    if (message != null) {
        builder = builder.setMessage(message)
    }

    builder.setPositiveButton(R.string.ok) { di, _ -> di.dismiss() }
        .create().show()
}

internal fun AlertDialog.Builder.createAndShow(title: Int, message: Int = 0)
{
    var builder = this
    if (message != 0) {
        builder = builder.setMessage(message)
    }

    if (title != 0) {
        builder = builder.setTitle(title)
    }

    // No button is added, so the caller must set any buttons before this call.
    builder.create().show()
}

internal fun AlertDialog.Builder.createAndShow(title: String?, message: String? = null)
{
    var builder = this
    if (message != null) {
        builder = builder.setMessage(message)
    }

    if (title != null) {
        builder = builder.setTitle(title)
    }

    builder.create().show()
}
