/*
 * Provides the shared setup and navigation steps for the editor tests. It resets and unlocks the
 * program's singletons, saves accounts directly through the model, and drives taps, menus, dialogs
 * and returns on Robolectric's main looper. Every navigation helper settles the looper and asks
 * Host for the screen now on top, so tests can chain taps and cast the result. back() is the
 * counterpart of tap(): it tears down finished screens and resumes the one below with its result.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.RevisionHelper
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.stubs.AndroidKeyStoreStandIn

/**
 * The state after a user has set a master password (the calls ProtectPassport's confirm step
 * makes), and the system's part in moving between the program's screens.
 */
object Vault {
    const val masterPassword = "correct horse battery staple"

    fun unlocked() {
        AndroidKeyStoreStandIn.install()
        // Robolectric keeps static state between the tests of a run; a new process starts with
        // nothing loaded and no screens.
        Passport.main.unload()
        AccountManager.main.unloadAccounts()
        Host.stack.clear()
        Passport.main.createPassport()
        check(Passport.main.savePassport(masterPassword))
    }

    /** An account saved as the editor saves a new one. */
    fun account(appName: String, userName: String = "alice", password: String = "Gx7#pLq2wVz9"): AccountItem =
        AccountManager.main.saveNewAccount(
            "create",
            PlainAccount(
                identifier = "", appName = appName,
                basic = listOf(SecretFieldEntry(TemplateField.userName, userName), SecretFieldEntry(TemplateField.password, password)),
                changes = listOf(RevisionHelper.makeNewAccountChange())
            )
        )

    /** Runs the main looper for a while, so posted work and layout passes happen. */
    fun settle(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Follows starts twice, with a settle between, so a start that is posted only after the first
     * new screen comes up is also picked up before the top is returned.
     */
    fun tap(view: View): Activity {
        view.performClick()
        settle()
        Host.followStarts()
        settle()
        return Host.followStarts()
    }

    /**
     * A missing id fails with a null error, since findViewById finds nothing to tap.
     */
    fun tap(activity: Activity, id: Int): Activity = tap(activity.findViewById<View>(id))

    /** Taps the clickable row holding the text, as a finger on a list item would. */
    fun tapText(activity: Activity, text: String): Activity {
        // first throws if no TextView shows exactly this text. The climb below fails on its cast
        // if no ancestor has a click listener.
        var view: View = find<TextView>(activity.window.decorView).first { it.text.toString() == text }
        while (!view.hasOnClickListeners()) view = view.parent as View
        return tap(view)
    }

    /** Taps an item of the screen's action bar (its toolbar's menu). */
    fun menu(activity: Activity, id: Int) {
        settle()
        // Searches every toolbar on the screen and uses the first whose menu holds the id.
        // performIdentifierAction runs that item's action without opening the menu.
        find(activity.window.decorView, Toolbar::class.java).map { it.menu }.first { it.findItem(id) != null }
            .performIdentifierAction(id, 0)
        settle()
    }

    /** Taps the dialog's "Confirm" button (the deletion dialogs put it on the negative side). */
    fun confirmDialog() {
        // Matches the button by its label, not its slot, so it works whichever side the dialog put
        // Confirm on.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val confirm = dialog.context.getString(R.string.confirm)
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .map { dialog.getButton(it) }.first { it.text.toString() == confirm }.performClick()
        settle()
    }

    /**
     * After the top screen finished: destroys it, hands its result to the screen below and
     * brings that one back to the front.
     */
    fun back(): Activity {
        // Never pops the last remaining screen, and stops at the first screen that is not
        // finishing.
        while (Host.stack.size > 1 && Host.stack.last().get().isFinishing) {
            val finished = Host.stack.removeAt(Host.stack.lastIndex)
            val below = Host.stack.last()
            // The screen below is paused and stopped before it receives the result, then
            // restarted, started and resumed after the finished one is destroyed.
            below.pause().stop()
            val shadow = shadowOf(finished.get())
            // Exceptions from receiveResult are swallowed, so a screen below that did not start
            // the finished one for a result still comes back.
            runCatching { shadowOf(below.get()).receiveResult(finished.get().intent, shadow.resultCode, shadow.resultIntent) }
            finished.pause().stop().destroy()
            below.restart().start().resume()
            settle()
        }
        return Host.followStarts()
    }

    /**
     * Walks depth-first, parents before children, and includes the root itself when it matches.
     */
    fun <T : View> find(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it), type) } else emptyList())

    inline fun <reified T : View> find(view: View): List<T> = find(view, T::class.java)

    inline fun <reified T : View> Activity.views(): List<T> = find<T>(window.decorView)

    fun Activity.texts(): List<String> = Host.texts(window.decorView)
}
