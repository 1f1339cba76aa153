/*
 * Drives the linked browser extensions screen under Robolectric and always reaches it as a user
 * would: openScreen builds the settings activity, clicks its entry and builds the screen from the
 * very intent settings started. One test links an extension straight through BrowserExtensions,
 * finds its row by its ExtensionInfo tag, long-presses it and confirms with the dialog's negative
 * button. It then checks both the stored list and the empty-state layout. The other test checks
 * that the cloud location controls are disabled and the pro icon is shown. The main looper is
 * drained after each click, because dialogs and starts only take effect once its queued work runs.
 */
package tech.lorvovio.android.id_guard.scan

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.autofill.Vault
import tech.lorvovio.android.id_guard.autofill.findView
import tech.lorvovio.android.id_guard.me.BrowserExtensionsActivity
import tech.lorvovio.android.id_guard.me.MySettingsActivity
import tech.lorvovio.android.id_guard.model.BrowserExtensions
import tech.lorvovio.android.id_guard.model.ExtensionInfo
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.utils.Ecdh

/**
 * The linked browser extensions screen, opened from the settings entry.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserExtensionsActivityTest {
    @Before
    fun setUp() {
        Vault.open()
    }

    @Test
    fun linkedExtensionIsListedAndUnlinkedByLongPress() {
        val extension = Ecdh.makeKeyPair("secp384r1")
        val publicKey = Base64.encodeToString(extension.public.encoded, Base64.NO_WRAP)
        // A second fresh key pair goes in as the app's side, together with the base64 X.509 key
        // and version 202102; the !! fails the test right here if linkExtension gives null.
        BrowserExtensions.linkExtension(Ecdh.makeKeyPair("secp384r1"), publicKey, "ext-1", "Desktop", 202102)!!
        val screen = openScreen()

        val row = findView(screen.window.decorView) { it.tag is ExtensionInfo }!!
        assertTrue(Host.texts(row).contains("Desktop"))
        row.performLongClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()

        assertTrue(BrowserExtensions.load().isEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.noExtensionLayout).visibility)
    }

    @Test
    fun cloudServiceLocationCannotBeChosenOnTheFreePlan() {
        val screen = openScreen()

        assertFalse(screen.findViewById<SwitchCompat>(R.id.autoSelectSwitch).isEnabled)
        assertFalse(screen.findViewById<RadioButton>(R.id.globalRadioButton).isEnabled)
        assertFalse(screen.findViewById<RadioButton>(R.id.chinaRadioButton).isEnabled)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.proIconImageView).visibility)
    }

    private fun openScreen(): Activity {
        val settings = Robolectric.buildActivity(MySettingsActivity::class.java).setup().get()
        idle()
        settings.findViewById<View>(R.id.browserExtensionsView).performClick()
        val open = shadowOf(settings).nextStartedActivity
        assertEquals(BrowserExtensionsActivity::class.java.name, open.component!!.className)
        val screen = Robolectric.buildActivity(BrowserExtensionsActivity::class.java, open).setup().get()
        idle()
        return screen
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
