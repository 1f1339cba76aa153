/*
 * Walks the program's main user journeys as the launcher would start them, through the Screens
 * helpers. The journeys are first-run setup, unlocking, the account list, the free plan's account
 * limit, auto-lock and clearing a copied password. Each test names its own instrumentedPackages
 * entry so Robolectric gives it a separate sandbox, and one test's singleton state never reaches
 * another. top is the screen Screens reports as current, and its click, type and dialog helpers
 * act on that screen.
 */
package tech.lorvovio.android.id_guard.main

import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.lorvovio.android.id_guard.Authenticator
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.ClearPasswordActivity
import tech.lorvovio.android.id_guard.Main2022
import tech.lorvovio.android.id_guard.ProtectPassport
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TagView
import tech.lorvovio.android.id_guard.Welcome
import tech.lorvovio.android.id_guard.editor.AccountViewer
import tech.lorvovio.android.id_guard.main.Screens.click
import tech.lorvovio.android.id_guard.main.Screens.clickDialogButton
import tech.lorvovio.android.id_guard.main.Screens.dialogTexts
import tech.lorvovio.android.id_guard.main.Screens.listedNames
import tech.lorvovio.android.id_guard.main.Screens.string
import tech.lorvovio.android.id_guard.main.Screens.top
import tech.lorvovio.android.id_guard.main.Screens.type
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PasswordErrorPolicy
import tech.lorvovio.android.id_guard.utils.Clipboard
import java.time.Duration

/**
 * The first run, unlock, account list, auto-lock and copied-password jobs, each from the launcher
 * as Android starts the program. The program keeps its state in singletons, so every test runs in its own sandbox
 * (a distinct instrumentedPackages entry), as a fresh install would.
 */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    /**
     * The master password every test sets up and later types to unlock.
     */
    private val password = "correct horse 42"

    @Test
    @Config(instrumentedPackages = ["sandbox.firstRun"])
    fun firstRunFromWelcomeToEmptyList() {
        val welcome = Screens.launch()
        assertTrue(welcome is Welcome)
        // The privacy dialog is up, and the next button stays disabled until its positive button
        // is clicked.
        assertTrue(dialogTexts().contains(string(R.string.needAgreePrivacyPolicy)))
        assertFalse(welcome.findViewById<TextView>(R.id.nextButton).isEnabled)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(click(R.id.nextButton) is ProtectPassport)

        // Chooses password protection before typing the password.
        click(R.id.passwordRadioButton)
        type(R.id.passwordEditText, password)
        click(R.id.passwordOkButton)
        // The confirmation differs from the typed password, which takes the mismatch path.
        Screens.dialog()!!.findViewById<TextView>(R.id.confirmPasswordEditText).text = "another password"
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // A mismatch is refused: nothing is saved and the user stays on the guide.
        assertTrue(dialogTexts().contains(string(R.string.passwordMismatch)))
        assertFalse(Passport.main.hasPassport())
        // Dismisses the mismatch message, leaving the user on the guide to try again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        click(R.id.passwordOkButton)
        Screens.dialog()!!.findViewById<TextView>(R.id.confirmPasswordEditText).text = password
        // A matching confirmation saves the passport and lands on the list, which starts empty.
        val main = clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        assertTrue(main is Main2022)
        assertTrue(Passport.main.isLoaded())
        assertEquals(emptyList<String>(), listedNames())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.unlock"])
    fun unlockRefusesAndCountsWrongPasswordThenOpensList() {
        Screens.newUser(password)
        // Unloading the accounts makes the next launch go through the Authenticator, as after a
        // restart.
        IdGuardApplication.unloadAccounts()
        Screens.launch()
        assertTrue(top is Authenticator)

        // Compared as a difference, so the check holds whatever count the setup left.
        val errorsBefore = PasswordErrorPolicy.passwordErrorCount
        type(R.id.passwordEditText, "wrong password")
        click(R.id.passwordAuthenticationButton)
        assertTrue(top is Authenticator)
        assertFalse(Passport.main.isLoaded())
        assertEquals(errorsBefore + 1, PasswordErrorPolicy.passwordErrorCount)
        assertTrue(top.findViewById<TextView>(R.id.errorMessageTextView).text.isNotEmpty())

        type(R.id.passwordEditText, password)
        click(R.id.passwordAuthenticationButton)
        assertTrue(top is Main2022)
        assertTrue(Passport.main.isLoaded())
        // A correct password resets the wrong-attempt counter to zero.
        assertEquals(0, PasswordErrorPolicy.passwordErrorCount)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.list"])
    fun listShowsSavedAccountsAndTagAndSearchFindThem() {
        Screens.newUser(password)
        // Only the first account carries the Finance tag, so filtering by that tag must leave only
        // it.
        Screens.saveAccount("example.com", "alice", "s3cret!", tags = listOf("Finance"))
        Screens.saveAccount("other.org", "bob", "pa55word")
        // Leaving and returning puts the list in front again before it is read.
        Screens.leaveAndReturn()
        // Sorted, since only which names are shown is checked, not their order.
        assertEquals(listOf("example.com", "other.org"), listedNames().sorted())

        // The tag view is found by its view tag, which equals the tag's name.
        val tag = top.findViewById<View>(R.id.allTagsLayout).findViewWithTag<TagView>("Finance")
        tag.findViewById<View>(R.id.linearLayout).performClick()
        Screens.settle()
        assertEquals(listOf("example.com"), listedNames())

        val search = top.findViewById<SearchView>(R.id.searchView)
        // Expands the search view, then searches for bob, the other account's user name rather
        // than a site name; only other.org must remain.
        search.isIconified = false
        search.setQuery("bob", false)
        Screens.settle()
        assertEquals(listOf("other.org"), listedNames())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.planLimit"])
    fun twentyFirstAccountRefusedOnFreePlan() {
        Screens.newUser(password)
        // Saves site0.com to site19.com, twenty accounts, which the test expects to fill the free
        // plan.
        repeat(20) { Screens.saveAccount("site$it.com", "user$it", "password$it") }
        Screens.leaveAndReturn()

        // The twenty-first add is refused: the list stays on top, is not finishing, and shows the
        // upgrade message.
        val screen = click(R.id.addAccountButton)
        assertTrue(screen is Main2022)
        assertFalse(screen.isFinishing)
        assertTrue(dialogTexts().contains(string(R.string.UpgradePRO)))
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.autoLock"])
    fun autoLockAsksForPasswordAgainAfterTheSetTime() {
        Screens.newUser(password)
        // Waits 5 s short of the default auto-lock time, then 10 s more, ending 5 s past it, so
        // the lock must fall in between.
        Screens.wait(Duration.ofSeconds(BaseActivity.defaultAutoLockTime - 5L))
        assertTrue(top is Main2022)
        assertTrue(Passport.main.isLoaded())

        Screens.wait(Duration.ofSeconds(10))
        assertTrue(top is Authenticator)
        assertFalse(Passport.main.isLoaded())

        type(R.id.passwordEditText, password)
        click(R.id.passwordAuthenticationButton)
        assertTrue(top is Main2022)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.clearPassword"])
    fun copiedPasswordIsClearedWhenTheNotificationIsTapped() {
        // Starts the process lifecycle so that leaving the app counts as going to the background.
        Screens.startProcessLifecycle()
        Screens.newUser(password)
        Screens.saveAccount("example.com", "alice", "s3cret!")
        Screens.leaveAndReturn()
        assertTrue(Screens.clickAccount("example.com") is AccountViewer)
        // Waits one second in the viewer before copying; the copied text is read back through the
        // program's Clipboard helper.
        Screens.wait(Duration.ofSeconds(1))
        click(R.id.copyPasswordButton)
        assertEquals("s3cret!", Clipboard.getText())

        // The user switches to another app; the program, in the background, can't reach the
        // clipboard and offers the notification.
        Screens.leaveApp()
        // Exactly one notification is expected, and its content intent is launched as a tap on it
        // would.
        val notification = shadowOf(top.getSystemService(NotificationManager::class.java)).allNotifications.single()
        Screens.launch(shadowOf(notification.contentIntent).savedIntent)
        assertNotEquals("s3cret!", Clipboard.getText())
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.clearPasswordOnReturn"])
    fun copiedPasswordIsClearedWhenTheAppComesBackByTheLauncher() {
        Screens.startProcessLifecycle()
        Screens.newUser(password)
        Screens.saveAccount("example.com", "alice", "s3cret!")
        Screens.leaveAndReturn()
        Screens.clickAccount("example.com")
        Screens.wait(Duration.ofSeconds(1))
        click(R.id.copyPasswordButton)

        // In the background past the clear delay, the password stays; back by the launcher, it goes.
        Screens.leaveApp()
        // One second past the clear delay in the background, the clipboard must still hold the
        // password.
        Screens.wait(Duration.ofSeconds(ClearPasswordActivity.clearDelaySeconds + 1L))
        assertEquals("s3cret!", Clipboard.getText())
        Screens.launch()
        // Launching again, as from the launcher, must clear the copied password.
        assertNotEquals("s3cret!", Clipboard.getText())
    }
}
