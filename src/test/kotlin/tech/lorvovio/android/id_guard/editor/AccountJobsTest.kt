/*
 * Drives the account screens end to end under Robolectric. Each test starts from Host.launch()
 * after Vault.unlocked() has reset the static state and saved a fresh passport. Screens are
 * reached by tapping through Vault's helpers, which return the activity now on top, and each test
 * casts that to the screen it expects. Results are then checked both on screen and through
 * AccountManager.main. Accounts a test needs beforehand come from Vault.account, whose default
 * user name and password are the values the assertions look for.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.ClipboardManager
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.me.DeletedAccounts
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.editor.Vault.settle
import tech.lorvovio.android.id_guard.editor.Vault.tap
import tech.lorvovio.android.id_guard.editor.Vault.texts
import tech.lorvovio.android.id_guard.editor.Vault.views

/**
 * The account jobs from the program's start (Main2022 with an unlocked passport): create, show,
 * edit with its timeline, delete, restore from the deleted list, erase.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Runs before every test, so no account, screen or loaded passport survives from an earlier
     * test of the run.
     */
    @Before
    fun unlock() = Vault.unlocked()

    @Test
    fun anAccountCreatedFromPlusAccountAppearsInTheList() {
        val editor = tap(Host.launch(), R.id.addAccountButton) as AccountEditor
        editor.views<AppNameView>().single().setText("Example Mail")
        editor.views<TextInputView>().first { it.field.key == FieldKey.UserName }.setText("alice")
        editor.views<PasswordView>().single().setText("Gx7#pLq2wVz9")
        tap(editor, R.id.saveAccountButton)

        // Saving finishes the editor, so back() pops it and returns the list, which must now show
        // the new name.
        val main = Vault.back()
        assertTrue(main.texts().contains("Example Mail"))
        // single throws if the name was saved twice or not at all, so this also proves the save
        // happened exactly once.
        val saved = AccountManager.main.ensureAccountsLoaded().single { it.appName == "Example Mail" }
        assertEquals("alice", saved.userName)
    }

    @Test
    fun aTappedAccountIsShownWithItsFields() {
        // The password is left at Vault.account's default, which is the value the clipboard must
        // hold below.
        Vault.account("Shown Shop", userName = "bob")
        val viewer = Vault.tapText(Host.launch(), "Shown Shop") as AccountViewer
        // Lets the viewer's posted work and layout finish before its views are read.
        settle()
        assertEquals("Shown Shop", viewer.findViewById<TextView>(R.id.appNameTextView).text.toString())
        assertTrue(viewer.texts().contains("bob"))

        // Copying goes through the system clipboard service, so its primary clip is read back as
        // the proof.
        tap(viewer.views<PasswordView>().single().findViewById<View>(R.id.copyPasswordButton))
        val clipboard = viewer.getSystemService(ClipboardManager::class.java)
        assertEquals("Gx7#pLq2wVz9", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun thePasswordIsMaskedUntilItsEyeIsTappedInTheViewerAndTheEditor() {
        // The same check runs on both screens; only the id of the TextInputLayout around the
        // password differs.
        fun eyeToggles(screen: Activity, layoutId: Int) {
            val layout = screen.views<PasswordView>().single().findViewById<TextInputLayout>(layoutId)
            assertTrue(layout.isEndIconVisible)
            // The end icon is the Material library's own view inside the layout, looked up by that
            // library's id.
            val eye = layout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
            assertTrue(layout.editText!!.transformationMethod is PasswordTransformationMethod)
            // Each tap flips the transformation, so the second tap must bring the mask back.
            tap(eye)
            assertFalse(layout.editText!!.transformationMethod is PasswordTransformationMethod)
            tap(eye)
            assertTrue(layout.editText!!.transformationMethod is PasswordTransformationMethod)
        }
        Vault.account("Masked Mail")
        val viewer = Vault.tapText(Host.launch(), "Masked Mail")
        settle()
        eyeToggles(viewer, R.id.textViewLayout)
        // Tapping edit returns the editor, which is checked straight away with the editor's layout
        // id.
        eyeToggles(tap(viewer, R.id.editAccountButton), R.id.textInputLayout)
    }

    @Test
    fun anEditAddsASecondRevisionToTheTimeline() {
        // Created with the default user name alice, so only the first revision holds that value
        // after the edit.
        Vault.account("Edited Bank")
        val viewer = Vault.tapText(Host.launch(), "Edited Bank")
        settle()
        val editor = tap(viewer, R.id.editAccountButton) as AccountEditor
        editor.views<TextInputView>().first { it.field.key == FieldKey.UserName }.setText("alice@example.com")
        tap(editor, R.id.saveAccountButton)
        // back() returns the viewer, whose timeline section opens the revision list.
        val timeline = tap(Vault.back(), R.id.timelineSectionLayout) as AccountTimeline
        settle()

        // One revision comes from creation and one from the save above; a save that made no
        // revision, or two, changes this count.
        assertEquals(2, timeline.findViewById<RecyclerView>(R.id.timelineRecyclerView).adapter!!.itemCount)
        val summaries = timeline.texts()
        assertTrue(summaries.toString(), summaries.contains("Account created"))
        assertTrue(summaries.toString(), summaries.any { it.startsWith("Fields changed") })

        // The first revision opens as it was before the edit.
        val past = Vault.tapText(timeline, "Account created") as AccountViewer
        assertTrue(past.texts().contains("alice"))
        assertFalse(past.texts().contains("alice@example.com"))
    }

    @Test
    fun aDeletedAccountIsRestoredFromTheDeletedList() {
        Vault.account("Deleted Forum")
        val viewer = Vault.tapText(Host.launch(), "Deleted Forum")
        settle()
        // Deletion is offered from the editor's menu, not the viewer's.
        val editor = tap(viewer, R.id.editAccountButton)
        Vault.menu(editor, R.id.deleteAccountMenuItem)
        Vault.confirmDialog()
        val main = Vault.back()
        // back() pops the finished editor and viewer down to the list, which must no longer show
        // the account.
        assertFalse(main.texts().contains("Deleted Forum"))

        // Settings is reached from the list, and the deleted list from settings; the cast checks
        // that the second tap landed there.
        val deletedList = tap(tap(main, R.id.mySettingsButton), R.id.viewDeleteView) as DeletedAccounts
        settle()
        val deletedViewer = Vault.tapText(deletedList, "Deleted Forum") as DeletedAccountViewer
        Vault.menu(deletedViewer, R.id.restoreAccountMenuItem)
        // Restoring finishes the deleted viewer. Each back() pops finishing screens and returns
        // the new top, which is then finished by hand so the next back() can pop it too.
        Vault.back().finish() // the deleted list
        Vault.back().finish() // the settings
        // The third back() lands on the list, which must show the restored account again.
        assertTrue(Vault.back().texts().contains("Deleted Forum"))
    }

    @Test
    fun aDeletedAccountIsErased() {
        // Deleting through the model skips the editor, since only the erase path is under test
        // here.
        AccountManager.main.deleteAccount(Vault.account("Erased Game"))
        val deletedList = tap(tap(Host.launch(), R.id.mySettingsButton), R.id.viewDeleteView)
        settle()
        val deletedViewer = Vault.tapText(deletedList, "Erased Game")
        tap(deletedViewer, R.id.eraseAccountButton)
        Vault.confirmDialog()

        assertFalse(Vault.back().texts().contains("Erased Game"))
        // Erasing removes the account from the deleted store as well, not only from the screen.
        assertNull(AccountManager.main.loadDeletedAccounts().find { it.appName == "Erased Game" })
    }
}
