/*
 * Drives the program under Robolectric the way a user would, for the settings, import, export,
 * backup and restore tests. freshInstall resets the program's singletons and sets up a phone with
 * a secure lock screen and an enrolled fingerprint. newUser then walks through the first start.
 * The other helpers tap views, dialogs and Compose nodes, and each one calls Host.idle afterwards
 * so the effects land before the test reads the screen. composeRoots is shared state: freshInstall
 * empties it and installs the callback that fills it, so freshInstall must run before any Compose
 * screen is created.
 */
package tech.lorvovio.android.id_guard.me

import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import tech.lorvovio.android.id_guard.Authenticator
import tech.lorvovio.android.id_guard.FileOpener
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration

/**
 * What the tests of the settings, import, export, backup and restore jobs share: a new user's
 * vault made through the program's start, the intents Android hands the program, and reading and
 * tapping the screens (views, dialogs and Compose nodes). No job logic of the program is here.
 */
object Me {
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric gives every test new data folders but keeps the program's singletons, so what
     * an earlier test left in them is dropped as an uninstall would: the passport, the loaded
     * accounts and the vault.
     */
    fun freshInstall() {
        AndroidKeyStoreStandIn.install()
        // normal permissions: Android grants them when the program is installed
        shadowOf(context).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS,
            android.Manifest.permission.USE_FINGERPRINT)
        // the phone: a secure lock screen and one enrolled fingerprint
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        // Hardware, one default fingerprint and the enrolled flag are set together; fingerprint()
        // later makes this same shadow report a successful read.
        Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
            setHasEnrolledFingerprints(true)
        }
        // FileProvider keeps the folders of the first process it served; this one has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Host's record of started activities is emptied so top() and find() cannot return a
        // screen from an earlier test.
        Host.stack.clear()
        // Each step is wrapped in runCatching so that a failure, such as there being nothing to
        // delete or unload, does not stop the rest of the reset.
        runCatching { Passport.main.deleteFromDisk() }
        runCatching { Passport.main.unload() }
        AccountManager.vaultDirectory.deleteRecursively()
        AccountManager.main.unloadAccounts()
        // Roots from an earlier test are dropped before the callback is installed; every Compose
        // view created from now on is registered here, which is how nodes() finds Compose screens
        // and dialogs.
        composeRoots.clear()
        ViewRootForTest.onViewCreatedCallback = { composeRoots.add(it) }
    }

    /** A new user opens the program, agrees to the privacy policy and sets a master password. */
    fun newUser(password: String): Activity {
        // Order of steps: reset, launch, accept the first dialog, tap next, choose password
        // protection, type the password and confirm it; each click idles Host so the next screen
        // is up before top() reads it.
        freshInstall()
        Host.launch()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        click(top(), R.id.nextButton)
        val protect = top()
        click(protect, R.id.passwordRadioButton)
        protect.findViewById<EditText>(R.id.passwordEditText).setText(password)
        click(protect, R.id.passwordOkButton)
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<EditText>(R.id.confirmPasswordEditText).setText(password)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        return top()
    }

    /** Main2022's settings button, as a user taps it on the account list. */
    fun openSettings(): MySettingsActivity {
        click(top(), R.id.mySettingsButton)
        return top() as MySettingsActivity
    }

    /** The intent a file manager hands the program when the user opens the file with it. */
    fun openFileIntent(file: File, mime: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime)
        intent.component = intent.resolveActivity(context.packageManager)
        // Fails early if some other activity claims the VIEW intent, instead of letting the test
        // run on the wrong screen.
        check(intent.component?.className == FileOpener::class.java.name) { "VIEW resolves to ${intent.component}" }
        return intent
    }

    fun openFile(file: File, mime: String): Activity {
        Host.launch(openFileIntent(file, mime))
        // FileOpener either gives way to another screen or enables its close button when it has
        // finished; waiting for either keeps the test from reading a half-done import.
        return waitForTop { it !is FileOpener || it.findViewById<View>(R.id.closeButton).isEnabled }
    }

    /** A file of the test's own in a folder outside the program's. */
    fun file(name: String, text: String): File = File(received, name).also { it.writeText(text) }

    /**
     * Created once, on first use, and shared by every test in the same process; file() overwrites
     * a name that is used again.
     */
    private val received: File by lazy { java.nio.file.Files.createTempDirectory("received").toFile() }

    fun top(): Activity = Host.followStarts()

    /**
     * Lets the main looper and the program's IO coroutines run until [done] holds for the top
     * activity (about 10 s at most).
     */
    fun waitForTop(done: (Activity) -> Boolean): Activity {
        // 1000 rounds of 10 ms give the limit of about 10 s. On timeout the current top is
        // returned without failing, so the caller's own assertion reports what is on screen.
        repeat(1000) {
            Host.idle()
            val top = top()
            if (done(top)) return top
            Thread.sleep(10)
        }
        return top()
    }

    /**
     * Same 1000 × 10 ms loop as waitForTop, but a timeout fails with a dump of the top screen and
     * the visible Compose texts.
     */
    fun waitUntil(done: () -> Boolean) {
        repeat(1000) {
            Host.idle()
            if (done()) return
            Thread.sleep(10)
        }
        check(done()) { "timed out on\n${Host.screen(top())}\n== compose ${composeTexts()}" }
    }

    fun click(activity: Activity, id: Int) {
        // performClick returns false when the view has no click listener, so a tap that does
        // nothing fails here instead of passing silently.
        check(activity.findViewById<View>(id).performClick()) { "nothing handles the click" }
        Host.idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun isShown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * getLatestDialog can return a dialog after it has been dismissed, so only one that is still
     * showing counts; the result is null when none is.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts(): List<String> = latestDialog()?.let { Host.texts(it.window!!.decorView) } ?: emptyList()

    fun clickDialogButton(which: Int) {
        // The cast throws if no dialog is showing or if the dialog is not an AlertDialog.
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(which).performClick()
        Host.idle()
    }

    /**
     * The program asked Authenticator for the master password; the user types it there and the
     * answer goes back to the screen that asked.
     */
    fun authenticate(caller: Activity, password: String) {
        val authenticator = top()
        check(authenticator is Authenticator) { "no authentication asked: $authenticator" }
        authenticator.findViewById<EditText>(R.id.passwordEditText).setText(password)
        authenticator.findViewById<Button>(R.id.passwordAuthenticationButton).performClick()
        Host.idle()
        val shadow = shadowOf(authenticator)
        // The code and data that Authenticator set are passed to the caller's result callback,
        // with Authenticator's own intent given as the one that was started.
        shadowOf(caller).receiveResult(authenticator.intent, shadow.resultCode, shadow.resultIntent)
        Host.idle()
    }

    /** The fingerprint sensor reads the enrolled finger. */
    fun fingerprint() {
        // authenticationSucceeds answers a pending fingerprint request, so the program must
        // already be waiting for one when this runs.
        Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java)).authenticationSucceeds()
        // the prompt shows its success mark for a moment before it answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** The program asked Authenticator, which asks for the fingerprint; the answer goes back. */
    fun authenticateByFingerprint(caller: Activity) {
        val authenticator = top()
        check(authenticator is Authenticator) { "no authentication asked: $authenticator" }
        fingerprint()
        val shadow = shadowOf(authenticator)
        shadowOf(caller).receiveResult(authenticator.intent, shadow.resultCode, shadow.resultIntent)
        Host.idle()
    }

    /** The most recent live screen of that class the program opened. */
    fun <T : Activity> find(screen: Class<T>): T {
        top()
        // last throws when Host.stack holds no live screen of the class; finishing screens are
        // skipped so a closed copy from an earlier tap is not picked. top() runs first so the
        // stack includes screens started just now.
        return screen.cast(Host.stack.map { it.get() }.last { screen.isInstance(it) && !it.isFinishing })
    }

    // Compose screens //////////////////////////////////////////////////////////////////////////

    private val composeRoots = mutableListOf<ViewRootForTest>()

    /**
     * Roots are never removed during a test; detached ones belong to closed screens or dialogs and
     * are filtered out here.
     */
    private fun nodes(): List<SemanticsNode> {
        Host.idle()
        // Walks the whole unmerged tree, so a label and its clickable parent stay separate nodes
        // that composeClick can tell apart.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return composeRoots.filter { it.view.isAttachedToWindow }
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A node can carry both a Text list and an EditableText; both are counted, so a filled field
     * also matches by its typed value.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text shown by the Compose screens and dialogs now on screen. */
    fun composeTexts(): List<String> = nodes().flatMap { it.texts() }

    /** Taps the clickable node holding [text] (a button and its label). */
    fun composeClick(text: String) {
        // first throws when no node shows the text. From the label node, the loop climbs to
        // parents until one has an OnClick action, because a button's label sits in a child of the
        // clickable node.
        var node: SemanticsNode? = nodes().first { text in it.texts() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        // Reaching the root without finding an OnClick leaves node null, and the test fails here.
        checkNotNull(node) { "$text is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        Host.idle()
    }

    /** Types into the text field labelled [label]. */
    fun composeType(label: String, value: String) {
        // A text field's label is usually a child node, so a field matches when the label appears
        // in its children's texts or in its own; the first match wins.
        val field = nodes().first { SemanticsActions.SetText in it.config && label in it.children.flatMap { c -> c.texts() } + it.texts() }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        Host.idle()
    }
}
