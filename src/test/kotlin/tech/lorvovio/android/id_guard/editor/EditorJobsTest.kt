/*
 * Exercises the editor's helper features from a launched program, each test starting from an
 * unlocked vault. Dialogs are reached through ShadowDialog.getLatestDialog, so every lookup
 * assumes the dialog just opened is the newest one. Checks that depend on time either move
 * Robolectric's system clock to a fixed instant or poll the main looper. Free-plan refusals are
 * detected by the upgrade dialog's buy button, and the tests then confirm that nothing was added
 * or saved behind it.
 */
package tech.lorvovio.android.id_guard.editor

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.editor.Vault.settle
import tech.lorvovio.android.id_guard.editor.Vault.tap
import tech.lorvovio.android.id_guard.editor.Vault.views

/**
 * The editor's helpers reached from the program's start: the password generator and checker,
 * one-time passwords, payment cards, and the free plan's limits.
 */
@RunWith(RobolectricTestRunner::class)
class EditorJobsTest {
    @Before
    fun unlock() = Vault.unlocked()

    /**
     * Starts from the list and taps plus; the cast fails if anything other than the editor comes
     * up.
     */
    private fun newAccountEditor() = tap(Host.launch(), R.id.addAccountButton) as AccountEditor

    /**
     * True only when the newest dialog is still showing and holds a buy button; with no dialog at
     * all, the null result compared to true gives false.
     */
    private fun upgradeOffered() = ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.buyButton) != null } == true

    @Test
    fun aGeneratedPasswordHonoursItsOptions() {
        val passwordView = newAccountEditor().views<PasswordView>().single()
        tap(passwordView.findViewById<View>(R.id.passwordOptionsButton))
        val dialog = ShadowDialog.getLatestDialog() as PasswordGeneratorDialog
        // Only the number set stays on, so every generated character must be a digit.
        dialog.findViewById<SwitchCompat>(R.id.numberSwitch)!!.isChecked = true
        dialog.findViewById<SwitchCompat>(R.id.letterSwitch)!!.isChecked = false
        dialog.findViewById<SwitchCompat>(R.id.symbolSwitch)!!.isChecked = false
        dialog.findViewById<SwitchCompat>(R.id.emojiSwitch)!!.isChecked = false
        dialog.findViewById<View>(R.id.plusButton)!!.performClick()
        settle()

        // After the switches and the length change, the shown length and password are read back.
        // The password must have that length and must also be written into the editor's field.
        val length = dialog.findViewById<TextView>(R.id.passwordLengthTextView)!!.text.toString().toInt()
        val generated = dialog.findViewById<TextView>(R.id.generatedPasswordTextView)!!.text.toString()
        assertEquals(length, generated.length)
        assertTrue(generated, generated.all { it in '0'..'9' })
        assertEquals(generated, passwordView.value)
    }

    @Test
    fun aDisclosedPasswordIsRatedPoor() {
        val passwordView = newAccountEditor().views<PasswordView>().single()
        passwordView.editText!!.setText("iloveyou")
        val strength = passwordView.findViewById<TextView>(R.id.passwordStrengthTextView)
        // The checker runs on its own thread and posts its rating back.
        for (i in 0 until 100) {
            // Each round advances the main looper by 20 ms to deliver a posted rating, then sleeps
            // 20 ms of real time for the checker thread. After 100 rounds, about 4 s, the assert
            // below reports whatever text was last shown.
            settle(20)
            if (strength.text.toString() == "Poor password") break
            Thread.sleep(20)
        }
        assertEquals("Poor password", strength.text.toString())
    }

    @Test
    @Config(instrumentedPackages = ["tech.lorvovio.android.id_guard.model"]) // its clock is the test's
    fun aTypedTotpSecretGivesTheRfc6238Code() {
        // RFC 6238 appendix B: the seed "12345678901234567890" at T = 1111111111 s gives 14050471
        // (SHA-1); the app shows 6 digits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1111111111000L - SystemClock.uptimeMillis()))
        // The advance above was the target minus the current uptime, so the clock now reads
        // exactly 1111111111000 ms while the code is generated.
        val context = RuntimeEnvironment.getApplication()
        val enter = Host.launch(EnterOneTimePassword.makeIntent(context, "Example", "alice"))
        enter.findViewById<EditText>(R.id.secretKeyEditText).setText("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
        // Confirming finishes the entry screen with a result intent that carries the secret under
        // the screen's own extra key, read here as a URI string.
        tap(enter, R.id.confirmButton)
        val uri = shadowOf(enter).resultIntent.getStringExtra(EnterOneTimePassword.oneTimePasswordSecret)!!

        // What the scanner hands the editor for a scanned code.
        val editor = Host.launch(AccountEditor.makeOneTimePasswordEditor(context, uri))
        // The last six digits of 14050471 are 050471, so the leading zero must be kept in the
        // shown code.
        val otpView = editor.views<OneTimePasswordView>().single()
        assertEquals("050471", otpView.findViewById<TextView>(R.id.oneTimePasswordCodeTextView).text.toString())
    }

    @Test
    @Config(instrumentedPackages = ["tech.lorvovio.android.id_guard.model"]) // its clock is the test's
    fun aSixtySecondCodeShowsItsCountdown() {
        // 40 s are left of the 60 s window, more than the counter has images for
        ShadowSystemClock.advanceBy(Duration.ofMillis(1111111100000L - SystemClock.uptimeMillis()))
        // The target is 1111111100 s, and 1111111100 mod 60 is 20, so 60 minus 20 leaves the 40 s
        // named above.
        val context = RuntimeEnvironment.getApplication()
        val editor = Host.launch(AccountEditor.makeOneTimePasswordEditor(context, "otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQ&period=60"))
        settle()
        val otpView = editor.views<OneTimePasswordView>().single()
        // Only the code's length is checked. The point is that a countdown image is still set when
        // more time is left than the counter's images cover.
        assertEquals(6, otpView.findViewById<TextView>(R.id.oneTimePasswordCodeTextView).text.length)
        assertNotNull(otpView.findViewById<ImageView>(R.id.totpCounter).drawable)
    }

    @Test
    fun aScannedOtpUrlIsSavedAndCopiedOnce() {
        val context = RuntimeEnvironment.getApplication()
        val controller = Host.launch(AccountEditor.makeOneTimePasswordEditor(context, "otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQ&issuer=Example"))
            .let { Host.stack.last() }
        // The controller of the newest screen comes from Host.stack. Pausing and resuming it
        // repeats the screen's return to the front, which must neither save the scanned account a
        // second time nor show a second toast.
        controller.pause().resume()
        settle()
        // count is used rather than single, so a duplicate save shows up as 2 instead of an
        // exception.
        assertEquals(1, AccountManager.main.ensureAccountsLoaded().count { it.appName == "Example" })
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun aCardNumberIsClassified() {
        // The payment card button opens the same AccountEditor class, filled with the card
        // template's fields.
        val editor = tap(Host.launch(), R.id.addPaymentCardButton) as AccountEditor
        val inputs = editor.views<TextInputView>()
        inputs.first { it.field.field == TemplateField.cardNumber }.editText!!.setText("4385 4012 3456 7890")
        // Settling lets any posted update reach the issuer, type and name fields before they are
        // read.
        settle()
        assertTrue(inputs.first { it.field.field == TemplateField.cardIssuer }.value.contains("CITIC"))
        assertTrue(inputs.first { it.field.field == TemplateField.cardType }.value.isNotEmpty())
        assertTrue(editor.views<AppNameView>().single().value.isNotEmpty())
    }

    @Test
    fun theFreePlanRefusesCustomFieldsRemindersAndTags() {
        val editor = newAccountEditor()
        tap(editor, R.id.addCustomFieldButton)
        val dialog = ShadowDialog.getLatestDialog() as AddCustomFieldDialog
        // Clicks the first row of the field-type list, as a finger would, before confirming.
        dialog.findViewById<android.widget.ListView>(R.id.fieldTypeListView)!!.let { it.performItemClick(it, 0, 0) }
        dialog.findViewById<View>(R.id.okButton)!!.performClick()
        settle()
        assertTrue(upgradeOffered())
        // The upgrade dialog is shown instead, and no custom field row is added.
        assertEquals(0, editor.findViewById<LinearLayout>(R.id.customSectionLayout).childCount)

        // The upgrade dialog is dismissed so the next check sees a newly opened one, not this
        // leftover.
        ShadowDialog.getLatestDialog()!!.dismiss()
        tap(editor, R.id.passwordChangeReminderTextView)
        assertTrue(upgradeOffered())

        ShadowDialog.getLatestDialog()!!.dismiss()
        tap(editor, R.id.addTagButton)
        val tags = ShadowDialog.getLatestDialog() as TagEditorDialog
        // The tag dialog still opens, but creating a new tag is disabled on the free plan.
        assertFalse(tags.findViewById<View>(R.id.addNewTagButton)!!.isEnabled)
    }

    @Test
    fun theFreePlanRefusesSavingAPastRevisionAsANewAccount() {
        val account = Vault.account("Old Revision")
        val context = RuntimeEnvironment.getApplication()
        // Opens the viewer directly on the account's first, creation revision by its version.
        val viewer = Host.launch(AccountViewer.makeIntent(context, account.id, account.allRevisions.first().revision.version))
        settle()
        tap(viewer, R.id.saveAsAccountButton)
        assertTrue(upgradeOffered())
        // Still exactly one account with that name, so the refusal saved no copy.
        assertEquals(1, AccountManager.main.ensureAccountsLoaded().count { it.appName == "Old Revision" })
    }
}
