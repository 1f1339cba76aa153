/*
 * Acceptance tests of the settings screens, each starting from Me.newUser so the vault, passport
 * and Host stack are fresh. Navigation is checked by reading the intent a screen started from its
 * Robolectric shadow, then building the target activity separately and checking that it does not
 * finish. Flows that must return a result, such as authentication or a change of unlock method,
 * have that result handed back with receiveResult. The recovery and unlock tests end by unloading
 * the passport and loading it again, so they prove what was saved rather than what is held in
 * memory.
 */
package tech.lorvovio.android.id_guard.me

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.lorvovio.android.id_guard.DocumentViewerActivity
import tech.lorvovio.android.id_guard.ImportLicenseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.ResetMasterPassword
import tech.lorvovio.android.id_guard.showPlayStoreUpgradePlanDialog
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.start.Host
import java.io.File

/**
 * The settings hub from Main2022's settings button, master-password recovery, the unlock method,
 * help and about, and the licence.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun everySettingsEntryOpensItsScreen() {
        Me.newUser("master-1")
        val settings = Me.openSettings()
        val entries = mapOf(
            R.id.backupDataView to BackupData::class.java,
            R.id.restoreDataView to RestoreData::class.java,
            R.id.importAccountsView to ImportAccountsGuide::class.java,
            R.id.exportAccountsView to ExportAccounts::class.java,
            R.id.browserExtensionsView to BrowserExtensionsActivity::class.java,
            R.id.changeUnlockMethodView to ChangeUnlockMethod::class.java,
            R.id.findBackMasterPasswordView to FindBackMasterPasswordSetup::class.java,
            R.id.viewDeleteView to DeletedAccounts::class.java,
            R.id.planView to ProPrivilegesActivity::class.java,
            R.id.helpView to HelpActivity::class.java,
            R.id.aboutAppView to AboutActivity::class.java,
            R.id.doFavorView to DocumentViewerActivity::class.java,
            R.id.sixLayersSecurityView to DocumentViewerActivity::class.java,
            R.id.templateContributionProgramView to DocumentViewerActivity::class.java,
            R.id.contactView to DocumentViewerActivity::class.java,
        )
        // Each click queues one started intent, and nextStartedActivity takes it off the queue, so
        // every round reads the intent of its own entry. The target is built apart from Host;
        // finishing during setup would mean it rejected the intent it was given.
        entries.forEach { (entry, screen) ->
            Me.click(settings, entry)
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(screen.name, intent.component?.className)
            val opened = Robolectric.buildActivity(screen, intent).setup().get()
            assertFalse(screen.name, opened.isFinishing)
        }
        // Autofill starts a system settings action for a result, so it is read from the for-result
        // queue rather than the plain one.
        Me.click(settings, R.id.autofillView)
        assertEquals("android.settings.REQUEST_SET_AUTOFILL_SERVICE", shadowOf(settings).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun helpAboutAndEachDocumentOpen() {
        Me.newUser("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.helpView)
        val help = Me.top() as HelpActivity
        val list = help.findViewById<ListView>(R.id.documentList)
        // Only DocumentItem rows count; any other rows of the adapter are skipped, and there must
        // be eight documents.
        val documents = (0 until list.adapter.count).filter { list.adapter.getItem(it) is DocumentItem }
        assertEquals(8, documents.size)
        documents.forEach { position ->
            list.performItemClick(list, position, 0)
            val started = shadowOf(help).nextStartedActivity
            assertEquals(DocumentViewerActivity::class.java.name, started.component?.className)
            // The row's file is a string resource holding an asset URL; stripping the prefix and
            // opening the asset fails the test if the document is missing from the assets.
            val document = help.getString((list.adapter.getItem(position) as DocumentItem).file)
            help.assets.open(document.removePrefix("file:///android_asset/")).close()
            assertFalse(document, Robolectric.buildActivity(DocumentViewerActivity::class.java, started).setup().get().isFinishing)
        }

        Me.click(settings, R.id.aboutAppView)
        val about = Me.top() as AboutActivity
        assertEquals("2022.09", Me.text(about, R.id.versionTextView))
        val aboutList = about.findViewById<ListView>(R.id.documentList)
        // The first two about rows open the in-app viewer; the third starts a plain VIEW intent
        // that leaves the program.
        for (position in 0..1) {
            aboutList.performItemClick(aboutList, position, 0)
            assertEquals(DocumentViewerActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
        }
        aboutList.performItemClick(aboutList, 2, 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).nextStartedActivity.action)
    }

    @Test
    fun aFriendsKeyFileResetsAForgottenMasterPassword() {
        Me.newUser("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.findBackMasterPasswordView)
        val setup = Me.top() as FindBackMasterPasswordSetup
        setup.findViewById<EditText>(R.id.friendNameEditText).setText("Bob")
        // Sending asks for the master password first, so Authenticator must be answered before
        // sharingFile is set.
        Me.click(setup, R.id.sendButton)
        Me.authenticate(setup, "master-1")
        val shared = setup.sharingFile!!
        // The file is named after the friend typed above, and the friend then appears once in the
        // list.
        assertEquals("Bob.igompfile", shared.name)
        assertEquals(1, setup.findViewById<ListView>(R.id.friendListView).adapter.count)
        // Bob's program keeps the file and, when asked, sends the key back
        val key = shared.copyTo(Me.file("Bob.igompkey", ""), true)

        // the user has forgotten the master password: the program is locked
        Passport.main.unload()
        // The key opens through the same VIEW route a file manager uses; openFile waits until
        // FileOpener has moved on, and the success panel shows that the key was accepted.
        val reset = Me.openFile(key, "application/octet-stream")
        assertTrue(Me.top().toString(), reset is ResetMasterPassword)
        assertTrue(Me.isShown(reset, R.id.successLinearLayout))
        Me.click(reset, R.id.changeUnlockMethodButton)
        // ChangeUnlockMethod is started for a result and built apart. Its result code is passed
        // back with no data, and only then does the reset screen go on to Main2022.
        val change = shadowOf(reset).nextStartedActivityForResult
        val changer = Robolectric.buildActivity(ChangeUnlockMethod::class.java, change.intent).setup().get()
        Me.click(changer, R.id.passwordRadioButton)
        changer.findViewById<EditText>(R.id.passwordEditText).setText("master-new")
        Me.click(changer, R.id.passwordOkButton)
        Me.latestDialog()!!.findViewById<EditText>(R.id.confirmPasswordEditText).setText("master-new")
        Me.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        shadowOf(reset).receiveResult(change.intent, shadowOf(changer).resultCode, null)
        assertEquals("tech.lorvovio.android.id_guard.Main2022", shadowOf(reset).nextStartedActivity.component?.className)

        // the next start opens the vault with the new master password only
        Passport.main.unload()
        // Unloading first makes the loads below read the saved passport: the new password must
        // open it and the old one must not.
        assertTrue(Passport.main.hasPassport())
        assertTrue(Passport.main.loadPassport("master-new"))
        Passport.main.unload()
        assertFalse(Passport.main.loadPassport("master-1"))
    }

    @Test
    fun theUnlockMethodSwitchesToBiometricsAndBack() {
        Me.newUser("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.changeUnlockMethodView)
        // find rather than top, because the tap also brought up Authenticator above
        // ChangeUnlockMethod, and Me.authenticate answers it.
        val toBiometrics = Me.find(ChangeUnlockMethod::class.java)
        Me.authenticate(toBiometrics, "master-1")
        Me.click(toBiometrics, R.id.biometricRadioButton)
        Me.click(toBiometrics, R.id.biometricButton)
        // The fingerprint read completes the switch: the passport becomes biometric and the screen
        // closes itself.
        Me.fingerprint()
        assertTrue(Host.screen(toBiometrics), Passport.main.isBiometricProtected)
        assertTrue(toBiometrics.isFinishing)

        Thread.sleep(1100) // a person takes a moment before changing it again
        Me.click(settings, R.id.changeUnlockMethodView)
        val toPassword = Me.find(ChangeUnlockMethod::class.java)
        // With biometrics on, the same screen now asks for the fingerprint instead of the
        // password.
        Me.authenticateByFingerprint(toPassword)
        Me.click(toPassword, R.id.passwordRadioButton)
        toPassword.findViewById<EditText>(R.id.passwordEditText).setText("master-2")
        Me.click(toPassword, R.id.passwordOkButton)
        Me.latestDialog()!!.findViewById<EditText>(R.id.confirmPasswordEditText).setText("master-2")
        Me.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Loading with master-2 after the unload shows that the change was written, not only set
        // in memory.
        assertTrue(Passport.main.isMasterPasswordProtected)
        Passport.main.unload()
        assertTrue(Passport.main.hasPassport())
        assertTrue(Passport.main.loadPassport("master-2"))
    }

    @Test
    fun aForgedLicenceIsRefusedAndThePlanStaysFree() {
        Me.newUser("master-1")
        // Valid URL-safe Base64 without line breaks, so any refusal comes from the content rather
        // than the encoding.
        val forged = android.util.Base64.encodeToString(ByteArray(300) { it.toByte() }, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
        val intent = Intent(Me.context, ImportLicenseActivity::class.java).setAction(Intent.ACTION_VIEW).putExtra("l", forged)
        val screen = Host.launch(intent)
        // Either error view is accepted, since the test does not fix which check refuses the bytes
        // first; what matters is that no upgrade shows and that the plan and expiry stay
        // unchanged.
        assertTrue(Me.isShown(screen, R.id.licenseErrorTextView) || Me.isShown(screen, R.id.versionErrorTextView))
        assertFalse(Me.isShown(screen, R.id.upgradeSuccessfullyTextView))
        assertTrue(UserPlan.current.isFreePlan)
        assertEquals(null, License.getExpiringTime())
    }

    @Test
    fun thePlayUpgradeDialogEndsInItsUnavailableMessageUnpaid() {
        Me.newUser("master-1")
        val settings = Me.openSettings()
        Me.click(settings, R.id.planView)
        val plan = Me.top() as ProPrivilegesActivity
        // The dialog is opened directly on the plan screen rather than through a tap.
        val dialog = plan.showPlayStoreUpgradePlanDialog()
        // Google Play's service is not on this phone: the library answers "billing unavailable"
        Me.waitUntil {
            "Network error while contacting Google Play." in Host.texts(dialog.view) ||
                "Could not connect to Google Play." in Me.dialogTexts()
        }
        // The buy button is pressed only after the failure message appears, and it must leave the
        // plan free with no licence expiry set.
        dialog.view.findViewById<View>(R.id.buyButton).performClick()
        Host.idle()
        assertTrue(UserPlan.current.isFreePlan)
        assertEquals(null, License.getExpiringTime())
    }
}
