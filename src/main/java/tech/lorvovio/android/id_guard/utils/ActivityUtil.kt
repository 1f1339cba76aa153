/*
 * Helpers on Context and Activity for starting other activities, opening URLs in a browser,
 * showing and hiding the soft keyboard, hiding overlays, and finding app-private folders.
 * launchBrowser builds a view intent and may pin it to a preferred installed browser before
 * handing it to tryStartActivity, which shows an alert dialog from the dialog helpers if nothing
 * can handle the intent. Both keyboard helpers reach the input method service through the nullable
 * imm property. Sharing files are written under shareDirectory, which, like backupDirectory, sits
 * below filesDir.
 */
package tech.lorvovio.android.id_guard.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.postDelayed
import java.io.File
import tech.lorvovio.android.id_guard.R

/**
 * Callers pass only a lambda; as with any registerForActivityResult call, this must be registered
 * before the activity reaches the started state.
 */
fun AppCompatActivity.registerForActivityResult(onResult: (ActivityResult) -> Unit): ActivityResultLauncher<Intent> =
    registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onResult(it) }

/**
 * Only resultCode is checked, so a custom result code makes both isOK and isCanceled false.
 */
fun ActivityResult.isOK() = resultCode == Activity.RESULT_OK
fun ActivityResult.isCanceled() = resultCode == Activity.RESULT_CANCELED

/**
 * Focus is cleared even when imm is null; HIDE_NOT_ALWAYS leaves a keyboard that was forced open
 * with SHOW_FORCED in place.
 */
fun Context.hideKeyboard(view: View) {
    view.clearFocus()
    imm?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun Activity.hideKeyboard() {
    // Does nothing when no view in the activity has focus.
    currentFocus?.let { hideKeyboard(it) }
}

// Hides non-system overlay windows on top of this activity (API 31 and above).
fun Activity.hideOverlayWindows(isHidden: Boolean) {
    // setHideOverlayWindows only exists from API 31, so older devices skip the call.
    if (Build.VERSION.SDK_INT >= 31) {
        window.setHideOverlayWindows(isHidden)
    }
}

fun Context.launchBrowser(url: String) {
    val browserPackageNames = listOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.google.android.apps.chrome",
        "com.google.android.apps.chrome_dev",
        "com.microsoft.emmx",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.focus",
        "com.android.browser",
        "com.sec.android.app.sbrowser",
        "com.sec.android.app.sbrowser.beta",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
    )
    // FLAG_ACTIVITY_NEW_TASK is needed because the receiver may be a non-activity Context.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // MATCH_ALL lists every handler, but the winner comes from the order of browserPackageNames,
    // not from the resolver's order; if no listed package matches, the package stays unset and the
    // system picks the handler.
    packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL).let { resolveInfoList ->
        browserPackageNames.firstOrNull { browserPackageName ->
            resolveInfoList.firstOrNull { it.activityInfo.packageName == browserPackageName } != null
        }
    }?.let {
        // Prefer the first known browser that can handle the URL.
        intent.setPackage(it)
    }
    tryStartActivity(intent)
}

/**
 * Only ActivityNotFoundException is caught, so other start failures still propagate; a title of 0
 * means the dialog has no title.
 */
fun Context.tryStartActivity(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        showAlertDialog(0, R.string.cannotOpen)
    }
}

val Context.backupDirectory: File get() = filesDir.prepareDirectory("backup")

val Context.shareDirectory: File get() = filesDir.prepareDirectory("share")

/**
 * An existing file with the same name is overwritten.
 */
fun Context.makeSharingFile(fileName: String, data: ByteArray): File =
    File(shareDirectory, fileName).apply {
        writeBytes(data)
    }

/**
 * Nullable because getSystemService can return null, so every caller uses a safe call.
 */
val Context.imm get() = ContextCompat.getSystemService(this, InputMethodManager::class.java)

fun Context.showKeyboard(view: View) {
    // A view that is laid out with no pending layout gets focus after 200 ms; otherwise the work
    // waits for its next layout pass.
    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
        view.postDelayed(200) {
            view.requestFocus()
            imm?.showSoftInput(view, 0)
        }
    } else {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removing the listener first makes it fire once; without this, every later layout
                // would refocus the view and reopen the keyboard.
                view.removeOnLayoutChangeListener(this)
                view.postDelayed(200) {
                    view.requestFocus()
                    imm?.showSoftInput(view, 0)
                }
            }
        })
    }
}

fun Context.showUpdateApp(): AlertDialog = showAlertDialog(0, R.string.updateApp)
