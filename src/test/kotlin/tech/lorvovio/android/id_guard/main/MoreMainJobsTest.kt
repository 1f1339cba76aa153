/*
 * Drives the app's main screens through Screens from a fresh launch, one scenario per test, and
 * checks what each step leaves on the top screen, in Passport and in AppConfig. Each test builds
 * its user with Screens.newUser, so every check starts from the account list of a new vault.
 * Screens.leaveAndReturn replays the stop and restart that the home button causes, and several
 * checks are made only after it. Taps made with Screens.click are followed by settle, so screens
 * this app starts are followed at once, while starts aimed at system settings are read straight
 * from the shadow activity instead.
 */
package tech.lorvovio.android.id_guard.main

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.autofill.AutofillManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import tech.lorvovio.android.id_guard.AuthenticationDialog
import tech.lorvovio.android.id_guard.Authenticator
import tech.lorvovio.android.id_guard.ForgotPasswordGuideDialog
import tech.lorvovio.android.id_guard.Main2022
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.RebrandActivity
import tech.lorvovio.android.id_guard.Welcome
import tech.lorvovio.android.id_guard.main.Screens.click
import tech.lorvovio.android.id_guard.main.Screens.clickDialogButton
import tech.lorvovio.android.id_guard.main.Screens.listedNames
import tech.lorvovio.android.id_guard.main.Screens.string
import tech.lorvovio.android.id_guard.main.Screens.top
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.start.Host
import java.time.Duration
import tech.lorvovio.android.id_guard.model.Config as AppConfig

/**
 * Biometric unlock, the unlock screen's "forgot" and cancel, the account list's bars, view modes and
 * back, and the rebrand notice, each from the program's start (see MainJobsTest for the sandboxes).
 */
@RunWith(RobolectricTestRunner::class)
class MoreMainJobsTest {
    private val password = "correct horse 42"
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * True only for VISIBLE, so a view that is GONE or INVISIBLE reads false. It looks on the
     * current top screen, so the screen under test must already be on top.
     */
    private fun visible(id: Int) = top.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    @Config(instrumentedPackages = ["sandbox.biometrics"])
    fun unlockWithFingerprintWhenBiometricsWereChosenAtSetUp() {
        // The device: a secure lock screen and an enrolled fingerprint.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        // The fingerprint manager's shadow is taken with Shadow.extract so the test can set the
        // hardware, the enrolled prints and the next authentication result.
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        // One enrolled fingerprint, so the shadow reports enrolled prints alongside the detected
        // hardware.
        fingerprints.setDefaultFingerprints(1)

        Screens.newUser(password, useBiometrics = true)
        // Unloading the accounts and then coming back from home puts the unlock screen on top, as
        // the next assertion checks.
        IdGuardApplication.unloadAccounts()
        Screens.leaveAndReturn()
        assertTrue(top is Authenticator)
        val dialog = (top as Authenticator).supportFragmentManager.findFragmentByTag("authenticationDialog")
        assertTrue(dialog is AuthenticationDialog)

        // The shadow reports success to the pending authentication. The 500 ms of device time let
        // the app's callback run, and the settle inside wait then follows it to Main2022 with the
        // vault loaded.
        fingerprints.authenticationSucceeds()
        assertTrue(Screens.wait(Duration.ofMillis(500)) is Main2022)
        assertTrue(Passport.main.isLoaded())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.forgotAndCancel"])
    fun forgotOpensGuideAndCancellingUnlockClosesTheProgram() {
        // The list screen from set-up is kept so that its finishing can be checked after the
        // unlock screen is backed out of.
        val main = Screens.newUser(password)
        IdGuardApplication.unloadAccounts()
        Screens.leaveAndReturn()

        click(R.id.forgotPasswordButton)
        assertTrue(Screens.dialog() is ForgotPasswordGuideDialog)
        assertTrue(Screens.dialog()!!.findViewById<View>(R.id.noFriendTextView)!!.visibility == View.VISIBLE)
        // Cancelling the guide leaves the unlock screen on top, where back is pressed next.
        Screens.dialog()!!.cancel()

        // When settle finds the unlock screen finishing, it pops it. The list screen under it is
        // finishing as well, so it only gets its result and is not brought back to the front, and
        // the vault stays unloaded.
        top.onBackPressed()
        Screens.settle()
        assertTrue(main is Main2022 && main.isFinishing)
        assertFalse(Passport.main.isLoaded())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.reminderBar"])
    fun passwordChangeReminderBarFiltersAndCloses() {
        Screens.newUser(password)
        // The saved account is kept for its id, which the repeat-days setting is keyed on. With 1
        // day it is the account the reminder filters to, and the second account must not be
        // listed.
        val due = Screens.saveAccount("example.com", "alice", "s3cret!")
        AppConfig.setPasswordChangeRepeatDays(due.id, 1) // as the editor's reminder dialog saves it
        Screens.saveAccount("other.org", "bob", "pa55word")
        Screens.leaveAndReturn()
        // Two seconds of device time pass, so anything the screen posted with a shorter delay has
        // run before the bar is checked.
        Screens.wait(Duration.ofSeconds(2))
        assertTrue(visible(R.id.passwordChangeReminderBar))

        // Tapping the reminder text narrows the list to the single due account, and the other
        // account drops out.
        click(R.id.passwordChangeRemindTextView)
        assertEquals(listOf("example.com"), listedNames())

        // Closing the bar must stick: after a round trip through home it is still hidden, and the
        // list holds both accounts again, 2 entries.
        click(R.id.closePasswordChangeReminderButton)
        Screens.leaveAndReturn()
        Screens.wait(Duration.ofSeconds(2))
        assertFalse(visible(R.id.passwordChangeReminderBar))
        assertEquals(2, listedNames().size)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.settingsBars"])
    fun autofillAndAccessibilityBarsOpenTheSystemSettings() {
        Screens.newUser(password)
        Screens.wait(Duration.ofSeconds(2))
        // The free plan has no licence, so nothing is expiring.
        assertFalse(visible(R.id.licenseExpiringBar))
        assertTrue(visible(R.id.enableAutofillBar))
        // (Tapped here without Screens.settle, which drops intents for other apps.)
        top.findViewById<View>(R.id.enableAutofillButton).performClick()
        // The settings request is read straight off the activity's queue. Its data URI names this
        // package as package:<packageName>.
        val autofill = shadowOf(top).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, autofill.action)
        assertEquals(Uri.parse("package:${app.packageName}"), autofill.data)

        // In the settings the user picks this program's autofill service and comes back.
        shadowOf(app.getSystemService(AutofillManager::class.java))
            .setAutofillServiceComponentName(ComponentName(app.packageName, "${app.packageName}.autofill.SuperAutofillService"))
        // Once the shadow AutofillManager reports this package's service, a round trip through
        // home swaps the autofill bar for the accessibility one.
        Screens.leaveAndReturn()
        Screens.wait(Duration.ofSeconds(2))
        assertFalse(visible(R.id.enableAutofillBar))
        assertTrue(visible(R.id.enableAccessibilityAutofillBar))

        // This button opens a confirm dialog first, and the dialog's positive button starts the
        // system screen.
        click(R.id.enableAutofillAccessibilityButton)
        (Screens.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Host.idle is used instead of settle for the same reason as the autofill tap: settle
        // would drop the accessibility settings start before it could be read.
        Host.idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(top).nextStartedActivity.action)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.viewMode"])
    fun listOrGridChosenInTheHeaderIsKept() {
        Screens.newUser(password)
        Screens.saveAccount("example.com", "alice", "s3cret!")
        Screens.leaveAndReturn()
        // Before any choice the list uses a grid. drawnList lays the list out so that its header,
        // where the view buttons sit, exists.
        assertTrue(Screens.drawnList().layoutManager is GridLayoutManager)

        // The list-view button is found inside the laid-out list. The choice must survive the home
        // round trip, and the account is still listed afterwards.
        Screens.drawnList().findViewById<View>(R.id.showListViewButton).performClick()
        Screens.leaveAndReturn()
        assertFalse(Screens.drawnList().layoutManager is GridLayoutManager)
        assertEquals(listOf("example.com"), listedNames())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.doubleBack"])
    fun backTwiceLeavesTheList() {
        val main = Screens.newUser(password)
        // Only ACTION_DOWN events are sent. The first back shows the press-again toast and leaves
        // the screen open, and the second finishes it.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(main.isFinishing)
        assertEquals(string(R.string.pressBackAgainToExit), ShadowToast.getTextOfLatestToast())
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(main.isFinishing)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.rebrandList"])
    fun rebrandNoticeOnTheListIsShownOnce() {
        Screens.newUser(password)
        // The notice shows on the first list after set-up. After one visit to RebrandActivity and
        // back it is hidden, so it is shown only once.
        assertTrue(visible(R.id.rebrandLayout))
        assertTrue(click(R.id.rebrandButton) is RebrandActivity)
        top.onBackPressed()
        assertTrue(Screens.settle() is Main2022)
        assertFalse(visible(R.id.rebrandLayout))
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.rebrandWelcome"])
    fun welcomeOpensRebrandNoticeAndBackClosesTheTask() {
        val welcome = Screens.launch()
        // The negative button dismisses Welcome's first dialog so that the rebrand button
        // underneath can be tapped.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(click(R.id.rebrandButton) is RebrandActivity)
        top.onBackPressed()
        assertTrue(Screens.settle() is Welcome)
        // Visiting the notice from Welcome sets AppConfig.isRebrandingDisplayed.
        assertTrue(AppConfig.isRebrandingDisplayed)

        // Back on Welcome ends the task, so the activity is already finishing right after the
        // call, with no settle in between.
        welcome.onBackPressed()
        assertTrue(welcome.isFinishing)
    }
}
