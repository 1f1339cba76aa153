/*
 * Keeps a stack of activity controllers in start order. launch grants the manifest's install-time
 * permissions and builds the launcher activity. followStarts then reads each start the app queued,
 * checking the newest activity first and the application last, and builds that start on top; it
 * stops when none is left or an intent leaves the package. texts and screen flatten what is
 * visible into lines of text.
 */
package tech.lorvovio.android.id_guard.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Plays the Android system's part under Robolectric: launches the activity carrying the manifest's
 * MAIN/LAUNCHER filter and then each activity the app itself starts, as the activity manager would.
 * It holds no job logic of the program.
 */
object Host {
    val stack = mutableListOf<ActivityController<out Activity>>()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /** Android grants the normal permissions a manifest requests at install; Robolectric does not. */
    fun grantInstallPermissions() {
        val app = RuntimeEnvironment.getApplication()
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // CAMERA and POST_NOTIFICATIONS are left ungranted, so the app still goes through its
        // runtime request for them; orEmpty covers a manifest that requests none.
        shadowOf(app).grantPermissions(*requested.orEmpty().filter { it !in runtimePermissions }.toTypedArray())
    }

    private val runtimePermissions = setOf("android.permission.CAMERA", "android.permission.POST_NOTIFICATIONS")

    fun launch(intent: Intent = launcherIntent()): Activity {
        grantInstallPermissions()
        // The intent must name its activity class, which the launcher intent does.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        stack.add(controller)
        idle()
        return followStarts()
    }

    /** Starts the activities the app asked for, in order, until none is pending; returns the top one. */
    fun followStarts(): Activity {
        while (true) {
            // The top is the newest activity that is not finishing, or the last one when all are
            // finishing.
            val top = (stack.lastOrNull { !it.get().isFinishing } ?: stack.last()).get()
            // Taking a start consumes it, so each pending start is built only once.
            val next = stack.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: return top
            // A start that resolves to no activity, or to another package such as a browser page,
            // ends the loop without being built.
            val component = next.component ?: next.resolveActivity(top.packageManager) ?: return top
            if (component.packageName != top.packageName) return top
            next.component = component
            top.javaClass // keep the order: pause the current one, then start the next
            val cls = Class.forName(component.className).asSubclass(Activity::class.java)
            stack.add(Robolectric.buildActivity(cls, next).setup())
            idle()
        }
    }

    fun texts(view: View): List<String> {
        // A view that is not VISIBLE hides its whole subtree. The walk is depth first, and a
        // parent's own text comes before its children's.
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    fun screen(activity: Activity): String {
        val lines = mutableListOf("== ${activity.javaClass.simpleName}")
        lines += texts(activity.window.decorView)
        // A dialog is added only while it is still showing, under its own header line.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            lines += "== dialog"
            lines += texts(dialog.window!!.decorView)
        }
        return lines.joinToString("\n")
    }
}
