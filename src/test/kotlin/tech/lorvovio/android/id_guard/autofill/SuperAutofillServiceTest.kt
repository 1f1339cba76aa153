/*
 * Exercises the framework-based autofill service under Robolectric through its real entry points.
 * onFillRequest and onSaveRequest receive AssistStructures captured from real view trees, and the
 * returned dataset's authentication intent opens the account picker. Installed packages with
 * chosen signing certificates, plus rows in certificates.db, drive the app-identity checks.
 * Together they cover a matching certificate, an impostor, plain-HTTP pages, unknown browsers,
 * accounts filled into another app and throttled save offers. Helpers build the callbacks,
 * contexts and requests, click through dialogs and drain the main looper after each step.
 */
package tech.lorvovio.android.id_guard.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.CancellationSignal
import android.os.IBinder
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager.EXTRA_ASSIST_STRUCTURE
import android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.oneTimePassword
import tech.lorvovio.android.id_guard.start.Host

/**
 * The system binds SuperAutofillService and hands it fill and save requests made from another
 * app's login screen; the test plays that part: the screen is real views in an activity window,
 * captured as the framework does (AssistStructure of the activity) and credited to the other app.
 */
@RunWith(RobolectricTestRunner::class)
class SuperAutofillServiceTest {
    /**
     * Package names used as the other app. None counts as installed until install is called, and
     * setUp records a genuine certificate for bank and both browsers.
     */
    private val shop = "com.example.shop"
    private val bank = "com.example.bank"
    private val trustedBrowser = "com.duckduckgo.mobile.android"
    private val otherBrowser = "com.example.browser"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The service is lazy, so it is created on a test's first request, after setUp has opened the
     * vault. JUnit makes a new instance, and so a new service, for every test.
     */
    private val service by lazy { Robolectric.setupService(SuperAutofillService::class.java) }

    @Before
    fun setUp() {
        Vault.open()
        // certificates.db holds the genuine publishers' certificates; CertificateInfoHelper keeps
        // the copy it opened in the first test that used it, so every test records them.
        for (packageName in listOf(bank, trustedBrowser, otherBrowser)) recordCertificate(packageName, "genuine")
    }

    @Test
    fun loginScreenOfAnAppWithSavedAccountGetsDatasetAndPickReturnsTheAccount() {
        // The account is linked to the shop package only.
        val account = Vault.addAccount("Shop", "alice", "s3cret", fillAndroids = setOf(shop))
        val screen = loginScreen(shop)

        val picker = openPicker(screen)

        pick(picker, account)
        // The app is not installed, so the security warning asks first.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val filled = shadowOf(picker).resultIntent.getParcelableExtra<Dataset>(EXTRA_AUTHENTICATION_RESULT)!!
        // The filled values follow the screen's field order: user name first, then password.
        assertEquals(listOf("alice", "s3cret"), filled.fieldValues.map { it.textValue.toString() })
    }

    @Test
    fun browsersLeftToTheAccessibilityServiceAndBlockedAppsAreAnsweredWithNoDataset() {
        // Each pair is a package and the web URL its screen reports. A browser page, a chat app
        // and the dialer must each get an answer through the callback, with no response.
        for ((packageName, webUrl) in listOf(
            "com.android.chrome" to "https://shop.example",
            "com.tencent.mm" to null,
            "com.android.dialer" to null,
        )) {
            // isAnswered catches a request that the service never answers. A null response means
            // nothing is offered for the screen.
            val answer = requestFill(loginScreen(packageName, webUrl))
            assertTrue(packageName, answer.isAnswered)
            assertNull(packageName, answer.response)
        }
    }

    @Test
    fun saveRequestOpensTheEditorWithTheCapturedValues() {
        // A single screen with both values captured and no client state, as when no earlier fill
        // request left any.
        requestSave(listOf(loginScreen(shop, userName = "bob", password = "hunter2")), null)

        // The save is answered by starting the editor. The extras carry the captured values and
        // the source package. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
        // from a service.
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(AccountEditor::class.java.name, editor.component!!.className)
        assertEquals("bob", editor.getStringExtra("userName"))
        assertEquals("hunter2", editor.getStringExtra("password"))
        assertEquals(shop, editor.getStringExtra("appIdentifier"))
        assertTrue(editor.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Builds the editor from that intent and checks that both values appear as text in its
        // views.
        val shown = Robolectric.buildActivity(AccountEditor::class.java, editor).setup().get()
        idle()
        assertTrue(Host.texts(shown.window.decorView).containsAll(listOf("bob", "hunter2")))
    }

    @Test
    fun userNameAndPasswordOnTwoScreensAreSavedTogether() {
        // The first screen has only the user name and the second only the password, as in a
        // two-step login.
        val first = loginScreen(shop, userName = "bob", password = null)
        val firstState = requestFill(first).response!!.clientState
        val second = loginScreen(shop, userName = null, password = "hunter2")
        // The state returned for the first screen is passed back with the second request, as the
        // framework does, so the user name can reach the save.
        val state = requestFill(second, firstState).response!!.clientState

        // Both captured screens and the latest state go into one save request, and the editor must
        // receive both values.
        requestSave(listOf(first, second), state)

        val editor = shadowOf(app).nextStartedActivity
        assertEquals("bob", editor.getStringExtra("userName"))
        assertEquals("hunter2", editor.getStringExtra("password"))
    }

    @Test
    fun appSignedWithItsRecordedCertificateIsFilledWithoutAskingAndItsOneTimePasswordCopied() {
        // Installed with the same certificate that setUp recorded for bank, so its identity
        // matches the record.
        install(bank, "genuine")
        // oneTimePassword adds a custom one-time-password entry to the account.
        val account = Vault.addAccount("Bank", "alice", "s3cret", fillAndroids = setOf(bank),
            oneTimePassword = "otpauth://totp/Bank:alice?secret=JBFHX9CSUMMI2IFV")
        val picker = openPicker(loginScreen(bank))
        // Before anything is chosen, the picker already marks the app as verified.
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.safeAppButton).visibility)

        pick(picker, account)

        // The fill happens with no dialog in between, and the current code of the account's
        // one-time-password entry is on the clipboard.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val code = account.getEntries(FieldKey.OneTimePassword).single().oneTimePassword
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun sameAppSignedWithAnotherCertificateIsWarnedOfAsFake() {
        // Same package name, but the certificate's hash differs from the genuine one recorded in
        // setUp.
        install(bank, "impostor")
        val account = Vault.addAccount("Bank", "alice", "s3cret", fillAndroids = setOf(bank))
        val picker = openPicker(loginScreen(bank))
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.unsafeAppButton).visibility)

        pick(picker, account)

        assertEquals(app.getString(R.string.confirmFillFakeApp), dialogMessage())
        // While the warning shows, the picker has returned nothing, so the result is still
        // cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
    }

    @Test
    fun httpPageIsFilledOnlyAfterTheWarning() {
        // A browser whose certificate matches its record, so the only thing left to warn about is
        // the page's http scheme.
        install(trustedBrowser, "genuine")
        // fillWebsites links the account to the page's domain.
        val account = Vault.addAccount("shop.example", "alice", "s3cret", fillWebsites = setOf("shop.example"))
        val picker = openPicker(loginScreen(trustedBrowser, "http://shop.example"))
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.unsafeWebsiteButton).visibility)

        pick(picker, account)
        assertEquals(app.getString(R.string.confirmFillHttpWebsite), dialogMessage())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        // The switch dialog's fill choice is its negative button.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()

        // Choosing fill in the dialog returns the dataset.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
    }

    @Test
    fun unknownBrowserIsFilledOnceTrusted() {
        // A browser with a genuine certificate record that is not yet trusted. The dialog's
        // message must name its package.
        install(otherBrowser, "genuine")
        val account = Vault.addAccount("shop.example", "alice", "s3cret", fillWebsites = setOf("shop.example"))
        val picker = openPicker(loginScreen(otherBrowser, "https://shop.example"))
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.unknownBrowserButton).visibility)

        pick(picker, account)
        assertTrue(dialogMessage()!!.contains(otherBrowser))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Confirming both fills the page and adds the browser to the trusted browsers kept in
        // Config.
        assertTrue(Config.isTrustedBrowser(otherBrowser))
    }

    @Test
    fun accountOfAnotherAppIsFilledAfterTheMismatchWarningAndRemembered() {
        install(bank, "genuine")
        // No fillAndroids, so the account is linked to no app when the bank's screen asks.
        val account = Vault.addAccount("Shop", "alice", "s3cret")
        val picker = openPicker(loginScreen(bank))

        pick(picker, account)
        assertEquals(app.getString(R.string.fillingPhishingAppMessage), dialogMessage())
        // Switching the dialog's switch on asks for the choice to be remembered. The negative
        // button is the fill choice, as in the http case.
        latestDialog().findViewById<SwitchCompat>(R.id.theSwitch)!!.isChecked = true
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The remembered link: the only account's fillAndroids now holds the bank's package.
        assertEquals(listOf(bank), AccountManager.main.loadAccountItems().single().fillAndroids.toList())
    }

    @Test
    fun appWhoseSaveOffersWentUntakenIsNotOfferedSavingAgain() {
        // Three offers to save for the shop today, a minute or more apart, none taken.
        val now = (Date().time / 1000).toInt()
        // Seconds since the epoch, 1000 s apart. With now = 1000000 they are 997000, 998000 and
        // 999000.
        val offers = mutableListOf(now - 3000, now - 2000, now - 1000)
        // Written straight to the app's private file, in the JSON shape of UserNoSaveInfo. Mode 0
        // is MODE_PRIVATE, which replaces any earlier content.
        app.openFileOutput("UserNoSaveInfo.json", 0).use {
            // The first map is left empty. The second is keyed by the name
            // KnownApps.getUnifiedName gives the shop.
            it.write(Gson().toJson(UserNoSaveInfo(mutableMapOf(), mutableMapOf(KnownApps.getUnifiedName(shop) to offers))).toByteArray())
        }

        val response = requestFill(loginScreen(shop)).response!!

        // Even with no saved account, the single dataset that opens the picker is still returned.
        assertEquals(1, response.datasets.size)
        // Without save info the system asks nothing and sends no save request.
        assertNull(response.saveInfo)
    }

    /**
     * Records how onFillRequest answered. isAnswered is set by success or failure, response only
     * by success, so a failure reads as answered with no response.
     */
    private class Answer {
        var isAnswered = false
        var response: FillResponse? = null
    }

    private fun requestFill(structure: AssistStructure, clientState: Bundle? = null): Answer {
        val answer = Answer()
        // FillCallback wraps a local IFillCallback whose methods write into answer. Request id 1
        // matches the FillRequest below.
        val callback = FillCallback(object : IFillCallback {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) {
                answer.isAnswered = true
                answer.response = response
            }
            override fun onFailure(requestId: Int, message: CharSequence?) {
                answer.isAnswered = true
            }
            override fun asBinder(): IBinder? = null
        }, 1)
        // One fill context for the structure, focused on its first EditText.
        val context = FillContext(1, structure, focusedId(structure))
        // Request id 1 and flags 0. clientState carries what an earlier response returned, or is
        // null.
        service.onFillRequest(FillRequest(1, arrayListOf(context), listOf(), clientState, 0, null, null), CancellationSignal(), callback)
        // Drains the main looper, so work the service posted has answered the callback before the
        // result is read.
        idle()
        return answer
    }

    private fun requestSave(structures: List<AssistStructure>, clientState: Bundle?) {
        var isAnswered = false
        // SaveCallback's constructor is called through reflection with access checks off.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }
            .newInstance(object : ISaveCallback {
                override fun onSuccess(intentSender: IntentSender?) {
                    isAnswered = true
                }
                override fun onFailure(message: CharSequence?) {}
                override fun asBinder(): IBinder? = null
            })
        // Context ids start at 1, in the order of the screens.
        val contexts = ArrayList(structures.mapIndexed { i, it -> FillContext(i + 1, it, focusedId(it)) })
        service.onSaveRequest(SaveRequest(contexts, clientState, null), callback)
        idle()
        // Fails the test unless the service reported success.
        assertTrue(isAnswered)
    }

    /** The framework starts the fill dataset's authentication with the screen filled in. */
    private fun openPicker(screen: AssistStructure): AutofillActivity {
        // single() requires exactly one dataset. Its authentication is the intent sender the
        // framework fires when the user taps it.
        val dataset = requestFill(screen).response!!.datasets.single()
        (dataset.authentication as RoboIntentSender)
            .sendIntent(app, 0, Intent().putExtra(EXTRA_ASSIST_STRUCTURE, screen), null, null)
        // Sending the intent starts the picker. The started intent is taken from the queue, and a
        // resumed activity is built from it.
        val picker = Robolectric.buildActivity(AutofillActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        return picker
    }

    private fun pick(picker: Activity, account: AccountItem) {
        // Rows carry their AccountItem as the view tag. !! fails the test if the account is not
        // listed.
        findView(picker.window.decorView) { (it.tag as? AccountItem)?.id == account.id }!!.performClick()
        idle()
    }

    /** Installs another app signed with the test certificate src/test/resources/autofill/<name>.der. */
    private fun install(packageName: String, certificate: String) {
        // A SigningInfo whose one signature is the named test certificate, set through its shadow.
        val signingInfo = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature(certificate(certificate))))
        // Registered with the shadow package manager, so the app's signing certificate can be read
        // as for any installed package.
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            it.signingInfo = signingInfo
        })
    }

    /** A record of the package's certificate (SHA-256 of it) in certificates.db, valid now. */
    private fun recordCertificate(packageName: String, certificate: String) {
        // Lower-case hex of the digest, two digits per byte: a byte 0x0A becomes 0a.
        val hash = MessageDigest.getInstance("SHA-256").digest(certificate(certificate))
            .joinToString("") { "%02x".format(it) }
        SQLiteDatabase.openDatabase(app.getDatabasePath("certificates.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // START 0 and END Long.MAX_VALUE make the record valid at any time. END is quoted
            // because it is an SQL keyword.
            it.execSQL("INSERT INTO package (PACKAGE, HASH, START, `END`) VALUES (?, ?, ?, ?)",
                arrayOf(packageName, hash, 0L, Long.MAX_VALUE))
        }
    }

    /**
     * Reads the certificate bytes from the test resources. A missing file fails with a
     * NullPointerException.
     */
    private fun certificate(name: String): ByteArray = javaClass.getResourceAsStream("/autofill/$name.der")!!.readBytes()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The showing dialog's message, plain or in the switch dialog's text. */
    private fun dialogMessage(): String? = latestDialog().takeIf { it.isShowing }?.let {
        (it.findViewById<TextView>(R.id.messageTextView) ?: it.findViewById(android.R.id.message))?.text?.toString()
    }

    /**
     * A login screen with a user-name field and a password field (either left out when null),
     * captured from its window; webUrl makes it a web page as a browser reports it.
     */
    private fun loginScreen(
        packageName: String,
        webUrl: String? = null,
        userName: String? = "",
        password: String? = "",
    ): AssistStructure {
        // A fresh activity hosts each screen, so screens never share views.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val form = object : LinearLayout(activity) {
            // Adds the web domain to the container's node after its default structure, so the
            // whole form is reported as that page.
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                if (webUrl != null) structure.setWebDomain(webUrl)
            }
        }
        form.orientation = LinearLayout.VERTICAL
        // A page's web domain is reported by its container, as a WebView does.
        form.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        // A null value leaves the field out, and the default empty string gives an empty field.
        // The user-name field is marked by an autofill hint, the password field only by its
        // password input type.
        if (userName != null) {
            form.addView(EditText(activity).apply {
                setAutofillHints(View.AUTOFILL_HINT_USERNAME)
                setText(userName)
            })
        }
        if (password != null) {
            form.addView(EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setText(password)
            })
        }
        activity.setContentView(form)
        // Lets layout finish, so the views and their text are in place before the structure is
        // captured.
        idle()
        // Captures the activity's window as the framework does, then credits it to the given
        // package's LoginActivity, so the service sees another app.
        return AssistStructure(activity, true, 0).apply {
            setActivityComponent(ComponentName(packageName, "$packageName.LoginActivity"))
        }
    }

    /** The first field of the screen, where the focus is. */
    private fun focusedId(structure: AssistStructure): AutofillId {
        // Depth-first search for the first EditText node: the user-name field when present, else
        // the password field.
        fun find(node: AssistStructure.ViewNode): AutofillId? =
            if (node.className == EditText::class.java.name) node.autofillId
            else (0 until node.childCount).firstNotNullOfOrNull { find(node.getChildAt(it)) }
        // Only the first window is searched. !! fails the test if it has no EditText.
        return find(structure.getWindowNodeAt(0).rootViewNode)!!
    }

    /**
     * Runs every task on the main looper that is due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Pre-order depth-first search: the view itself first, then each child's subtree in order. It
 * returns the first match, or null when nothing matches. It is top-level, so other tests in the
 * package can use it.
 */
fun findView(view: View, predicate: (View) -> Boolean): View? {
    if (predicate(view)) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            findView(view.getChildAt(i), predicate)?.let { return it }
        }
    }
    return null
}
