/*
 * Runs the scanner end to end. scan() starts from Main2022's launcher intent, clicks the scan
 * button, builds ScanActivity from the started intent, accepts any first-time dialog and then
 * delivers a CaptureActivity result holding the given text. A test key pair plays the extension:
 * request() writes its JSON, link() confirms a link request, and sealedRequest() links ext-1 first
 * and then encrypts data for the key the app sent back. Page reads outgoing pages from started
 * VIEW intents, parses the URL fragment and undoes the app's ECDH plus AES-GCM encryption.
 */
package tech.lorvovio.android.id_guard.scan

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.CaptureManager
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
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
import org.robolectric.shadows.ShadowDialog
import tech.lorvovio.android.id_guard.Main2022
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.ScanActivity
import tech.lorvovio.android.id_guard.autofill.RemoteAutofillActivity
import tech.lorvovio.android.id_guard.autofill.Vault
import tech.lorvovio.android.id_guard.autofill.findView
import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.editor.AccountViewer
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.BrowserExtensions
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.model.oneTimePassword
import tech.lorvovio.android.id_guard.model.passwordEntries
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * Main2022's scan button opens ScanActivity; the camera is a device, so the test hands back the
 * capture activity's result with the scanned text as zxing-android-embedded does after a scan.
 * The browser extension side is played with the test's own key pair; browser pages are only
 * opened as intents.
 */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Vault.open()
    }

    @Test
    fun scannedOneTimePasswordCodeGivesAnAccountWhoseCodeMatchesTheSecret() {
        val secret = "JBFHX9CSUMMI2IFV"
        val scanner = scan("otpauth://totp/Example:alice@example.com?secret=$secret&issuer=Example")

        // An otpauth URI makes the scanner start AccountEditor at once, with no dialog in between.
        val editor = shadowOf(scanner).nextStartedActivity
        assertEquals(AccountEditor::class.java.name, editor.component!!.className)
        // Building the editor from that intent and draining the looper is what stores the account;
        // the load below relies on both having run.
        Robolectric.buildActivity(AccountEditor::class.java, editor).setup()
        idle()

        val account = AccountManager.main.loadAccountItems().single()
        val code = account.getEntries(FieldKey.OneTimePassword).single().oneTimePassword
        // Codes of both the current and the previous 30-second step are accepted, so a step
        // boundary between saving and checking does not fail the test; the code itself is shown in
        // the failure message.
        assertTrue("$code", code in totp(secret))
    }

    @Test
    fun linkRequestIsAnsweredWithALinkPageCarryingTheEncryptedReply() {
        val extension = makeKeyPair()

        val page = link(extension, "ext-1")!!

        assertTrue(page.url, page.url.startsWith(BrowserExtensions.cloudBaseUrl + "link.html#"))
        assertEquals("ext-1", page.values["to"])
        val reply = JsonParser.parseString(String(page.decrypt(extension))).asJsonObject
        // The reply's key is the app key stored for the extension, and sealedRequest encrypts
        // later requests against this same key.
        assertEquals(BrowserExtensions.load().single().plainPublicKeyText, reply["key"].asString)
    }

    @Test
    fun freePlanRefusesASecondExtension() {
        link(makeKeyPair(), "ext-1")!!

        // The second link gives null because link() sees a dialog other than the link confirmation
        // and clicks nothing.
        assertNull(link(makeKeyPair(), "ext-2"))

        assertEquals(app.getString(R.string.extensionsLimitFree), dialogMessage())
        assertEquals(listOf("ext-1"), BrowserExtensions.load().map { it.uuid })
    }

    @Test
    fun remoteFillRequestEndsInABrowserIntentWithThePickedAccountEncrypted() {
        val account = Vault.addAccount("shop.example", "alice", "s3cret", fillWebsites = setOf("shop.example"))
        val extension = makeKeyPair()
        // With no action key, the request takes the remote-fill path, which opens the picker that
        // pickAndSend drives.
        val scanner = scan(request(extension, "uuid" to "ext-1", "scheme" to "https", "host" to "shop.example",
            "username" to true, "password" to true))

        val page = pickAndSend(scanner, account)
        assertTrue(page.url, page.url.startsWith(BrowserExtensions.cloudBaseUrl + "index.html#"))
        assertEquals("shop.example", page.values["host"])
        val credentials = JsonParser.parseString(String(page.decrypt(extension))).asJsonObject
        assertEquals("alice", credentials["username"].asString)
        assertEquals("s3cret", credentials["password"].asString)
    }

    @Test
    fun expiredRequestIsRefused() {
        val extension = makeKeyPair()
        // request() writes ts as now first; this pair replaces it because Gson's addProperty
        // overwrites an existing member, which makes the code 600 seconds old.
        val scanner = scan(request(extension, "action" to "link", "uuid" to "ext-1", "name" to "Desktop",
            "ts" to Instant.now().epochSecond - 600))

        assertEquals(app.getString(R.string.expiredQrCode), dialogMessage())
        // Drains every pending start until null and requires that none is a VIEW intent, so no
        // browser page was opened.
        assertTrue(generateSequence { shadowOf(scanner).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        assertTrue(BrowserExtensions.load().isEmpty())
    }

    @Test
    fun plainTextIsOfferedForCopying() {
        scan("Meet at 10")

        assertEquals("Meet at 10", dialogMessage())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Meet at 10", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun sharedAccountIsSentToTheExtensionEncrypted() {
        val account = Vault.addAccount("Shop", "alice", "s3cret")
        val extension = makeKeyPair()
        // These pairs override request()'s defaults, putting version 202206 and the compressed key
        // in place of 202102 and the X.509 key.
        val scanner = scan(request(extension, "action" to "share", "version" to 202206, "uuid" to "ext-1",
            "key" to compressedKey(extension)))

        val page = pickAndSend(scanner, account)

        assertEquals("ext-1", page.values["to"])
        // Here the decrypted payload is an AccountV202204 protobuf, not JSON as in the link and
        // fill replies.
        val shared = AccountItemOuterClass.AccountV202204.parseFrom(page.decrypt(extension))
        assertEquals("Shop", shared.appName)
        assertEquals(listOf("alice", "s3cret"), shared.basicList.map { it.data.toStringUtf8() })
    }

    @Test
    fun aSharingCodeOfAnUnknownVersionIsRefused() {
        Vault.addAccount("Shop", "alice", "s3cret")
        // Without a version, the request keeps request()'s 202102, which the share path refuses.
        // The scanner still opens the picker, and the refusal shows there.
        val scanner = scan(request(makeKeyPair(), "action" to "share", "uuid" to "ext-1"))
        val picker = Robolectric.buildActivity(RemoteAutofillActivity::class.java, shadowOf(scanner).nextStartedActivity)
            .setup().get()
        idle()
        assertEquals(app.getString(R.string.invalidQrCode), dialogMessage())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(picker.isFinishing)
    }

    @Test
    fun accountSharedThroughTheExtensionIsSavedAndShown() {
        val extension = makeKeyPair()
        val shared = AccountItemOuterClass.AccountV202204.newBuilder().setAppName("Shop")
            .addBasic(SecretFieldEntry(TemplateField.userName, "alice").fieldEntry)
            .addBasic(SecretFieldEntry(TemplateField.password, "s3cret").fieldEntry).build()

        val scanner = scan(sealedRequest(extension, "ss", shared.toByteArray()))

        val viewer = shadowOf(scanner).nextStartedActivity
        assertEquals(AccountViewer::class.java.name, viewer.component!!.className)
        // The account is already stored although the viewer activity is never built, so it is
        // saved while the scan is handled.
        val saved = AccountManager.main.loadAccountItems().single()
        assertEquals(listOf("Shop", "alice", "s3cret"), listOf(saved.appName, saved.userName, saved.passwordEntries.single().value))
    }

    @Test
    fun remoteSaveRequestOpensTheEditorWithTheSentValues() {
        val extension = makeKeyPair()
        val value = """{"host":"shop.example","userName":"bob","password":"hunter2"}"""

        val scanner = scan(sealedRequest(extension, "save", value.toByteArray()))

        val editor = shadowOf(scanner).nextStartedActivity
        assertEquals(AccountEditor::class.java.name, editor.component!!.className)
        // The sent host becomes the editor's appName extra, while userName and password pass
        // through under their own names.
        assertEquals(listOf("shop.example", "bob", "hunter2"),
            listOf("appName", "userName", "password").map { editor.getStringExtra(it) })
    }

    @Test
    fun promotionalCodeOpensThePurchasePageUnlessExpired() {
        val now = Instant.now().epochSecond
        // expire is in epoch seconds, so 60 seconds ago is already past and the scanner only shows
        // the expired-code dialog.
        scan("""{"action":"promote","code":"SPRING","expire":${now - 60}}""")
        assertEquals(app.getString(R.string.expiredQrCode), dialogMessage())

        val scanner = scan("""{"action":"promote","code":"SPRING","expire":${now + 3600}}""")
        // Each scan builds a new Main2022 and ScanActivity, so the latest dialog here belongs to
        // the second scan; its positive button opens the purchase page.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val page = shadowOf(scanner).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString, page.dataString!!.contains("action=buy") && page.dataString!!.contains("product=SPRING"))
    }

    /**
     * Opens the scanner from the main screen's scan button (accepting the first-time guide) and
     * hands back the scanned text.
     */
    private fun scan(text: String): ScanActivity {
        val main = Robolectric.buildActivity(Main2022::class.java, Host.launcherIntent()).setup().get()
        idle()
        main.findViewById<View>(R.id.scanCodeButton).performClick()
        // Main2022 may start other activities first. The sequence drains them until the
        // ScanActivity start, and first throws if that start never comes.
        val open = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == ScanActivity::class.java.name }
        val scanner = Robolectric.buildActivity(ScanActivity::class.java, open).setup().get()
        idle()
        // A first-time guide is accepted only if a dialog is still showing. An older, dismissed
        // dialog is ignored, and with no dialog nothing happens.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        val capture = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, capture.intent.component!!.className)
        // resultIntent builds the reply as zxing-android-embedded returns it after a real scan,
        // with the text as its contents and QR_CODE as its format; raw bytes and points are null.
        val result = CaptureManager.resultIntent(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null), null)
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, result)
        idle()
        return scanner
    }

    /** Scans a link request from the extension and confirms it; the link page opened, if any. */
    private fun link(extension: KeyPair, uuid: String): Page? {
        val scanner = scan(request(extension, "action" to "link", "uuid" to uuid, "name" to "Desktop"))
        val dialog = latestDialog()
        // Any other message, such as the free-plan limit or an expired code, returns null without
        // pressing a button.
        if (dialogMessage() != app.getString(R.string.link_browser_extension_message_format).format("Desktop")) {
            return null
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(scanner).nextStartedActivity?.let { Page(it) }
    }

    /** Picks the account in the remote-fill screen the scanner opened; the page it sends to the browser. */
    private fun pickAndSend(scanner: ScanActivity, account: AccountItem): Page {
        val picker = Robolectric.buildActivity(RemoteAutofillActivity::class.java, shadowOf(scanner).nextStartedActivity)
            .setup().get()
        idle()
        // Rows are matched by the AccountItem in their tag and its id, not by their text; the !!
        // fails the test if the account is not listed.
        findView(picker.window.decorView) { (it.tag as? AccountItem)?.id == account.id }!!.performClick()
        idle()
        // The picker, not the scanner, starts the browser intent, so the intent is read from the
        // picker.
        return Page(shadowOf(picker).nextStartedActivity)
    }

    /**
     * A version 202206 request of a linked extension ("ext-1", linked first) carrying data sealed
     * for the app: AES-GCM with a zero IV under the ECDH secret of the extension's key and the key
     * the app sent in its link reply.
     */
    private fun sealedRequest(extension: KeyPair, action: String, data: ByteArray): String {
        // The app key is taken from the decrypted link reply, which is the key the app stored for
        // ext-1.
        val reply = JsonParser.parseString(String(link(extension, "ext-1")!!.decrypt(extension))).asJsonObject
        val appKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(reply["key"].asString, Base64.NO_WRAP)))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(extension.private)
            doPhase(appKey, true)
            // A secp384r1 shared secret is 48 bytes, and its first 32 bytes are used as the
            // AES-256 key.
            generateSecret().copyOf(32)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").run {
            // No IV is sent in the request, so decrypting depends on the app using the same 12
            // zero bytes; the tag is 128 bits.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, ByteArray(12)))
            doFinal(data)
        }
        return request(extension, "action" to action, "version" to 202206, "uuid" to "ext-1",
            "key" to compressedKey(extension), "cipher" to Base64.encodeToString(cipher, Base64.NO_WRAP))
    }

    /** The extension's public key as version 202206 sends it: SEC1 compressed point, base64. */
    private fun compressedKey(extension: KeyPair): String {
        val point = (extension.public as ECPublicKey).w
        // x is fixed at 48 bytes: a sign byte from toByteArray is dropped, and a short value is
        // padded with leading zeros.
        val x = point.affineX.toByteArray().takeLast(48).toByteArray().let { ByteArray(48 - it.size) + it }
        val prefix = if (point.affineY.testBit(0)) 3 else 2
        return Base64.encodeToString(byteArrayOf(prefix.toByte()) + x, Base64.NO_WRAP)
    }

    /** A request of the extension, version 202102 (plain X.509 key), made now unless ts is given. */
    private fun request(extension: KeyPair, vararg values: Pair<String, Any>): String {
        val json = JsonObject()
        // Defaults are written first so that any pair in values with the same name replaces them,
        // which the expired and 202206 requests rely on.
        json.addProperty("version", 202102)
        json.addProperty("key", Base64.encodeToString(extension.public.encoded, Base64.NO_WRAP))
        json.addProperty("ts", Instant.now().epochSecond)
        for ((name, value) in values) {
            when (value) {
                is String -> json.addProperty(name, value)
                is Boolean -> json.addProperty(name, value)
                is Number -> json.addProperty(name, value)
            }
        }
        return json.toString()
    }

    /** A page opened in the browser with its values in the fragment, as the extension reads them. */
    private class Page(intent: Intent) {
        val url: String = intent.dataString!!
        /**
         * The part after '#' is split on '&', and each name=value pair is URL-decoded. For
         * example, the fragment to=ext-1&host=shop.example gives the map {to=ext-1,
         * host=shop.example}.
         */
        val values: Map<String, String> = url.substringAfter('#').split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "utf8")
        }

        /**
         * Reverses the app's sealing. It runs ECDH between the extension's private key and the app
         * key from the key value and takes the first 32 bytes of the secret as the AES key. It
         * then applies AES-GCM, with the IV from the iv value, to the cipher value. A wrong key or
         * altered data makes doFinal throw.
         */
        fun decrypt(extension: KeyPair): ByteArray {
            val appKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(values["key"], Base64.NO_WRAP)))
            val secret = KeyAgreement.getInstance("ECDH").run {
                init(extension.private)
                doPhase(appKey, true)
                generateSecret().copyOf(32)
            }
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"),
                    GCMParameterSpec(128, Base64.decode(values["iv"], Base64.NO_WRAP)))
                doFinal(Base64.decode(values["cipher"], Base64.NO_WRAP))
            }
        }
    }

    private fun makeKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()

    /** The RFC 6238 codes of the current and the previous 30-second step. */
    private fun totp(base32: String): List<String> {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // Each base32 letter becomes 5 bits, so the 16 letters of the test secret give 80 bits.
        val bits = base32.map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        // The counter counts whole 30-second steps since the epoch. For example, 95 seconds gives
        // step 3, and the list then holds the codes for steps 3 and 2.
        val step = Instant.now().epochSecond / 30
        return listOf(step, step - 1).map { counter ->
            val hash = Mac.getInstance("HmacSHA1").run {
                init(SecretKeySpec(key, "HmacSHA1"))
                doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array())
            }
            // Dynamic truncation: the low 4 bits of the last hash byte pick an offset from 0 to
            // 15. The 4 bytes there, with the sign bit cleared, form the number, and its last six
            // decimal digits are the code, so 1234 becomes 001234.
            val offset = hash.last().toInt() and 0xf
            val binary = java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            (binary % 1_000_000).toString().padStart(6, '0')
        }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Null when the latest dialog is no longer showing, so a dismissed dialog's message never
     * counts as the current one.
     */
    private fun dialogMessage(): String? =
        latestDialog().takeIf { it.isShowing }?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
