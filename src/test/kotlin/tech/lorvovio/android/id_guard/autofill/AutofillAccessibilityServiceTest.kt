/*
 * Drives the accessibility-based autofill path end to end under Robolectric. It builds a node tree
 * for a login form and sends a focus event on its password field. It then clicks through the
 * overlay, the account picker and the confirmation dialog. The test checks that the service shows
 * its notification and overlay, writes the saved user name and password into the nodes with
 * set-text actions, and leaves the foreground afterwards. After each step the main looper is
 * drained, so posted work runs before the next assertion.
 */
package tech.lorvovio.android.id_guard.autofill

import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem

/**
 * The system binds AutofillAccessibilityService and sends it accessibility events with the node
 * tree of the window in front; the test plays that part with a login form of a listed app.
 */
@RunWith(RobolectricTestRunner::class)
class AutofillAccessibilityServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The package every node claims. The account is linked to it through fillAndroids, so the form
     * belongs to an app the account may fill.
     */
    private val chat = "com.tencent.mm"

    @Before
    fun setUp() {
        Vault.open()
        // Grants the permission to draw over other apps, so the overlay window can be added.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @Test
    fun fillChosenOnTheOverlaySetsTheTextOfTheUserNameAndPasswordNodes() {
        val account = Vault.addAccount("Chat", "alice", "s3cret", fillAndroids = setOf(chat))
        val userName = editNode(isPassword = false)
        val password = editNode(isPassword = true)
        val root = AccessibilityNodeInfo.obtain().apply {
            packageName = chat
            className = "android.widget.FrameLayout"
        }
        shadowOf(root).addChild(userName)
        shadowOf(root).addChild(password)
        // Nodes handed to a service come sealed.
        listOf(root, userName, password).forEach { it.setSealed(true) }

        val service = Robolectric.setupService(AutofillAccessibilityService::class.java)
        // onServiceConnected is called through reflection with access checks off, because
        // setupService only creates the service.
        AutofillAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // Makes root the tree that the service sees as the active window.
        shadowOf(service).setRootInActiveWindow(root)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        // Focus lands on the form's password field.
        shadowOf(event).setSourceNode(password)
        service.onAccessibilityEvent(event)
        idle()

        // The overlay and the notification with Close are shown.
        val notification = shadowOf(service).lastForegroundNotification
        // The notification must have exactly one action, titled with the Close string in upper
        // case. single() fails the test if there are more.
        assertEquals(app.getString(R.string.close).uppercase(), notification.actions.single().title.toString())
        val windowManager = service.getSystemService(WindowManager::class.java)
        // single() also asserts that the service added exactly one window, the overlay.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.single()
        overlay.findViewById<android.view.View>(R.id.fillButton).performClick()
        idle()

        // Clicking Fill started the picker. Its intent is taken from the started-activity queue,
        // and a resumed activity is built from it.
        val started = shadowOf(app).nextStartedActivity
        val picker = Robolectric.buildActivity(AccessibilityAutofillActivity::class.java, started).setup().get()
        idle()
        // Rows carry their AccountItem as the view tag, so the saved account's row is found by id.
        // !! fails the test if the row is missing.
        findView(picker.window.decorView) { (it.tag as? AccountItem)?.id == account.id }!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The service waits for the app to be in front again, then fills.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertEquals("alice", textSet(userName))
        assertEquals("s3cret", textSet(password))
        // After filling, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    /**
     * Editable EditText nodes of the chat package. isPassword alone tells the password field from
     * the user-name field.
     */
    private fun editNode(isPassword: Boolean) = AccessibilityNodeInfo.obtain().apply {
        packageName = chat
        className = "android.widget.EditText"
        isEditable = true
        this.isPassword = isPassword
    }

    /**
     * The text last written to the node: the argument of its most recent ACTION_SET_TEXT, or null
     * if none was performed.
     */
    private fun textSet(node: AccessibilityNodeInfo): String? =
        shadowOf(node).performedActionsWithArgs
            .lastOrNull { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
            ?.second?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString()

    /**
     * Runs every task on the main looper that is due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
