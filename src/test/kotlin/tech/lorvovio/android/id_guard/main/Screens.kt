/*
 * Keeps a stack of Robolectric activity controllers and moves them through the lifecycle calls
 * Android would make, so tests can tap through several screens as one task. launch pushes a
 * screen, and settle is the driver every tapping helper ends with. It pops finished screens, hands
 * each result to the screen that started it, and pushes screens this app starts, until the top
 * screen has nothing pending. cover and uncover pair up through Entry.isCovered, so a screen is
 * never paused or resumed twice. The remaining helpers read views, dialogs and strings from
 * whatever is on top.
 */
package tech.lorvovio.android.id_guard.main

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tech.lorvovio.android.id_guard.HeaderFooterAccountViewAdapter
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.displayName
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.stubs.AndroidKeyStoreStandIn
import java.time.Duration

/**
 * The system's part for the tests of the first run, unlock, account list and auto-lock jobs, on
 * top of Host: a screen the app starts covers (pauses and stops) the one below, and when the top
 * screen finishes, the one below gets its result and comes back to the front. Plus reading and
 * tapping screens. No job logic of the program is here.
 */
object Screens {
    /**
     * caller and requestCode matter only for screens another screen started. A launched screen
     * gets a null caller and -1, so it never receives a result.
     */
    private class Entry(val controller: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int) {
        /**
         * Set by cover after pause and stop, and cleared by uncover after resume. settle also
         * reads it to skip pausing a screen that is already stopped.
         */
        var isCovered = false
    }

    private val entries = mutableListOf<Entry>()

    /**
     * The last entry is on top. Before the first launch the stack is empty and this throws.
     */
    val top: Activity get() = entries.last().controller.get()

    /** Android launches the program (the launcher intent unless another is given). */
    fun launch(intent: Intent = Host.launcherIntent()): Activity {
        AndroidKeyStoreStandIn.install()
        Host.grantInstallPermissions()
        // Any existing top screen is paused and stopped before the new one is built over it.
        entries.lastOrNull()?.let { cover(it) }
        entries += Entry(build(intent), null, -1)
        return settle()
    }

    private fun build(intent: Intent): ActivityController<out Activity> {
        // The intent must be explicit here, which is why settle fills in the component before
        // calling build.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The system gives the new top window the focus.
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true)
    }

    private fun cover(entry: Entry) {
        // Does nothing for a screen already covered or destroyed, so repeated calls are harmless
        // and a torn-down screen gets no lifecycle calls.
        if (entry.isCovered || entry.controller.get().isDestroyed) return
        entry.controller.pause().stop()
        entry.isCovered = true
    }

    private fun uncover(entry: Entry, deliverResult: () -> Unit) {
        // An uncovered screen is still resumed, so only the result is delivered.
        if (!entry.isCovered) return deliverResult()
        entry.controller.restart()
        // The result arrives between restart and resume, the order Android uses, so the screen has
        // it before onResume runs.
        deliverResult()
        entry.controller.resume()
        entry.isCovered = false
    }

    /** Follows what the app asked for until nothing is pending; returns the top screen. */
    fun settle(): Activity {
        while (true) {
            // Each pass first runs queued work, which may finish the top screen or make it start
            // another.
            Host.idle()
            val last = entries.last()
            val activity = last.controller.get()
            // Peeking leaves the start queued. It is taken off the queues further down, only once
            // the top screen is known not to be finishing.
            val pending = shadowOf(activity).peekNextStartedActivityForResult()
            // The bottom entry is never popped. A lone finishing screen falls through and is
            // returned to the caller.
            if (activity.isFinishing && entries.size > 1) {
                // The finished screen leaves; the caller gets its result.
                entries.removeAt(entries.size - 1)
                // A screen that was never covered is still resumed and must be paused before stop
                // and destroy.
                if (!last.isCovered) last.controller.pause()
                last.controller.stop().destroy()
                val below = entries.last()
                // A result goes back only when the popped screen was started by the screen now
                // below it and asked for a result, that is, with a requestCode of 0 or more. A
                // launched entry with -1 gets nothing.
                val deliver = {
                    if (last.caller == below.controller.get() && last.requestCode >= 0) {
                        shadowOf(below.controller.get()).callOnActivityResult(
                            last.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent
                        )
                    }
                }
                // The screen below comes back to the front only when the finished screen started
                // nothing and the screen below is not finishing itself. Otherwise it just receives
                // the result and stays stopped, and the loop goes on to handle the new start or
                // its own finish.
                if (pending == null && !below.controller.get().isFinishing) uncover(below, deliver) else deliver()
                continue
            }
            if (pending == null) return activity
            // Both of the shadow's start queues record the same start, so both are popped to keep
            // them in step for the next peek.
            shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).nextStartedActivity
            val intent = pending.intent
            // Implicit intents are resolved through the package manager.
            val component = intent.component ?: intent.resolveActivity(activity.packageManager)
            // The start has already been taken off the queues, so a start aimed at another app, or
            // one that nothing resolves, is dropped and the current top is returned. Tests that
            // need such an intent must read it before settling.
            if (component == null || component.packageName != activity.packageName) return activity
            // build needs the explicit component.
            intent.component = component
            // The starter is covered before the new screen is built. It is then recorded as the
            // new screen's caller, with the request code of the start.
            cover(last)
            entries += Entry(build(intent), activity, pending.requestCode)
        }
    }

    /** Time passes on the device (timers, delayed posts). */
    fun wait(duration: Duration): Activity {
        // The main looper's clock moves forward by the given duration, running every task due in
        // that time, and settle then follows whatever those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        return settle()
    }

    /** The user leaves the screen with the home button and comes back to it. */
    fun leaveAndReturn(): Activity {
        // cover followed by uncover on the same top entry gives it pause, stop, restart and
        // resume, with no result delivered.
        cover(entries.last())
        Host.idle()
        uncover(entries.last()) {}
        return settle()
    }

    /** Android starts the androidx-startup provider, which tells the app when it goes to the background. */
    fun startProcessLifecycle() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tech.lorvovio.android.id_guard.androidx-startup")
    }

    /** The user switches to another app. */
    fun leaveApp() {
        // The top screen is stopped and a second of device time passes. Nothing here brings the
        // screen back.
        cover(entries.last())
        wait(Duration.ofSeconds(1))
    }

    /** The account list as drawn on the screen. */
    fun drawnList(): RecyclerView {
        val list = top.findViewById<RecyclerView>(R.id.accountsView)
        // An exact 1080 by 1920 measure and layout makes the RecyclerView create its child views.
        // Without it, childCount stays 0 and clickAccount finds no item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /** The names the account list holds now. */
    fun listedNames(): List<String> =
        (top.findViewById<RecyclerView>(R.id.accountsView).adapter as HeaderFooterAccountViewAdapter).accounts.map { it.displayName }

    /** Taps the account shown under [name] in the account list, once the list is drawn. */
    fun clickAccount(name: String): Activity {
        val list = drawnList()
        // Only children laid out within the 1920-pixel height can match. first throws when no
        // item's tag is an AccountItem with that name.
        val item = (0 until list.childCount).map { list.getChildAt(it) }.first { (it.tag as? AccountItem)?.displayName == name }
        item.performClick()
        return settle()
    }

    fun click(id: Int): Activity {
        top.findViewById<View>(id).performClick()
        return settle()
    }

    fun type(id: Int, text: String) {
        // Sets the text only, with no settle afterwards.
        top.findViewById<EditText>(id).setText(text)
    }

    /**
     * Null when no dialog was shown or when the latest one has been dismissed.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Empty when no dialog is showing.
     */
    fun dialogTexts(): List<String> = dialog()?.let { Host.texts(it.window!!.decorView) } ?: emptyList()

    /**
     * The latest dialog must be a showing AlertDialog, and the tap is followed by settle.
     */
    fun clickDialogButton(which: Int): Activity {
        (dialog() as AlertDialog).getButton(which).performClick()
        return settle()
    }

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /**
     * A new user opens the program, agrees to the privacy policy and sets a master password (with
     * "use biometrics" switched on when [useBiometrics]).
     */
    fun newUser(password: String, useBiometrics: Boolean = false): Activity {
        // The steps run in a fixed order: the first dialog's positive button, next, the password
        // option, then the biometrics switch, which a tap flips. After that come the password and
        // OK, and the confirm dialog gets the same password before its positive button. The result
        // is whatever settle leaves on top.
        launch()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        click(R.id.nextButton)
        click(R.id.passwordRadioButton)
        if (useBiometrics) click(R.id.useBiometricsSwitch)
        type(R.id.passwordEditText, password)
        click(R.id.passwordOkButton)
        dialog()!!.findViewById<EditText>(R.id.confirmPasswordEditText).setText(password)
        return clickDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    /** Test set-up through the vault layer: an account saved as the editor saves it. */
    fun saveAccount(appName: String, userName: String, password: String, tags: List<String> = listOf()) =
        AccountManager.main.saveNewAccount(
            "test",
            PlainAccount(
                "", appName,
                listOf(SecretFieldEntry(TemplateField.userName, userName), SecretFieldEntry(TemplateField.password, password)),
                tags = tags,
            )
        )
}
