/*
 * Handles QR text passed in the "text" extra: it is parsed as JSON, checked for expiry and
 * version, and its peer public key and uuid are kept so a chosen account can be sent encrypted in
 * a browser URL. onCreate runs one of two parsers, which set the shared fields otherKey, uuid,
 * isExtension, isCodeExpired and the inherited filling fields. onStart reads these to build the
 * screen. onSelectAccount and fillAccount then route through sendAccountToExtension or
 * shareAccount to makeRemoteFillUrl, which needs otherKey to be set first.
 */
package tech.lorvovio.android.id_guard.autofill

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.security.KeyPair
import java.security.PublicKey
import java.time.Instant
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.BrowserExtensions
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.oneTimePassword
import tech.lorvovio.android.id_guard.model.passwordEntries
import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Ecdh
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.launchBrowser
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showUpdateApp

class RemoteAutofillActivity : BaseAutofillActivity() {
    companion object {
        private val logTag: String = RemoteAutofillActivity::class.java.simpleName

        fun makeIntent(context: Context, text: String): Intent {
            return Intent(context, RemoteAutofillActivity::class.java)
                .putExtra("text", text)
        }

        /**
         * Same intent as makeIntent, plus the flag that makes onCreate use parseSharingAccount
         * instead of parseFilling.
         */
        fun makeShareAccountIntent(context: Context, text: String): Intent {
            return makeIntent(context, text)
                .putExtra("isShareAccount", true)
        }
    }

    /**
     * Set during parsing in onCreate and read in onStart, which then shows the expiry dialog
     * instead of the account list.
     */
    private var isCodeExpired = false
    /**
     * True for every sharing code, and for filling codes whose JSON has isExtension true; it
     * selects the extension path in onStart and onSelectAccount.
     */
    private var isExtension = false
    /**
     * Assigned only when a parser imports the key successfully; reading it earlier, as
     * makeRemoteFillUrl does, throws for an uninitialised lateinit property.
     */
    private lateinit var otherKey: PublicKey
    /**
     * Sent as the "to" parameter of the remote fill URL; both parsers reject an empty value.
     */
    private var uuid: String = ""
    private val h5Url = BrowserExtensions.cloudBaseUrl + "index.html"
    private var isShareAccount = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isShareAccount = intent.getBooleanExtra("isShareAccount", false)
        // The parser is chosen by the intent flag, and it fills the fields that onStart and
        // onSelectAccount rely on.
        val isParsed = if (isShareAccount) parseSharingAccount() else parseFilling()
        if (!isParsed) {
            Log.e(logTag, "error on parsing QR code")
            showAlertDialog(0, R.string.invalidQrCode, R.string.ok) { finish() }.setCancelable(false)
        }
    }

    override fun onStart() {
        super.onStart()

        if (isCodeExpired) {
            showAlertDialog(R.string.expiredQrCode, 0, R.string.ok) { finish() }
            return
        }
        // Extension and sharing modes show a fixed logo and text instead of the website's details;
        // both branches then load candidate accounts.
        if (isExtension || isShareAccount) {
            findViewById<TextView>(R.id.sendAccountToExtensionTextView).visibility = View.VISIBLE
            val drawable = LogoHelper.getLogo(this, "id_guard.lorvovio.tech")
            findViewById<ImageView>(R.id.fillingAppLogoImageView).setImageDrawable(drawable)
            tryLoadCandidateAccounts()
        } else {
            showFillingWebsite()
            showFillingIcons()
            tryLoadCandidateAccounts()
        }
    }

    /**
     * Sharing takes priority over extension mode, and both take priority over website filling.
     */
    override fun onSelectAccount(item: AccountItem) {
        if (isShareAccount) {
            return shareAccount(item)
        }
        if (isExtension) {
            fillExtension(item)
        } else {
            // HTTPS sites fill at once; plain HTTP sites need a stored trust entry for this
            // account and domain, or a confirmation.
            if (scheme == "https") {
                return tryFill(item)
            }
            if (!Config.isTrustedHttpWebsite(item, fillingDomain)) {
                // The callback fills in either case and stores trust only when its boolean is
                // true.
                showTrustAutofillWarning(R.string.confirmFillHttpWebsite) {
                    tryFill(item)
                    if (it) {
                        Config.setTrustedHttpWebsite(item, fillingDomain)
                    }
                }
            } else {
                tryFill(item)
            }
        }
    }

    private fun fillExtension(item: AccountItem) {
        // Only non-empty passwords count: zero gives a null password, exactly one is sent
        // directly, and two or more open the picker.
        val passwords = item.passwordEntries.filter { it.value.isNotEmpty() }
        if (passwords.size <= 1) {
            sendAccountToExtension(
                item.makeUsernamePassword(
                    passwords.firstOrNull()?.value
                )
            )
        } else {
            showPasswordPicker(item) { sendAccountToExtension(item.makeUsernamePassword(it)) }
        }
    }

    private fun sendAccountToExtension(account: UsernamePassword) {
        try {
            // Any failure while serialising or launching the browser is caught below and shown as
            // an alert after 100 ms.
            val json = account.let { Jason.toSafeJson(it) }
            // pad the payload to at least 100 characters
            val paddedJson = json + " ".repeat((100 - json.length).coerceAtLeast(0))
            launchBrowser(makeRemoteFillUrl(paddedJson.toByteArray()))
            Handler(Looper.getMainLooper()).postDelayed({
                // The activity leaves its task only after a 100 ms delay on the main looper, not
                // at once.
                finishAndRemoveTask()
            }, 100)
        } catch (e: Throwable) {
            Log.e(tag, "cannot launch browser", e)
            Handler(Looper.getMainLooper()).postDelayed({
                showAlertDialog(0, R.string.failedToLaunchBrowser)
            }, 100)
        }
    }

    private fun shareAccount(item: AccountItem) {
        // Unlike sendAccountToExtension, this path has no try/catch, so a launch failure is not
        // turned into an alert.
        launchBrowser(makeRemoteFillUrl(item.shareToExtension.toByteArray()))
        Handler(Looper.getMainLooper()).postDelayed({
            finishAndRemoveTask()
        }, 100)
    }

    /**
     * Reached from the base class's fill flow; null username or password become empty strings, and
     * no app name or URLs are included.
     */
    override fun fillAccount(item: AccountItem, password: String?, rememberApp: Boolean) {
        if (rememberApp) {
            item.rememberFillingWebsite(fillingDomain)
        }
        val account = UsernamePassword(item.userName ?: "", password ?: "", item.getOneTimePassword())
        sendAccountToExtension(account)
    }

    private fun AccountItem.makeUsernamePassword(passwordPlugin: String?): UsernamePassword {
        // Carries the account's app name and URL entries in addition to the credentials and first
        // one-time password.
        return UsernamePassword(userName, passwordPlugin, getOneTimePassword(), appName, getUrls())
    }

    private fun AccountItem.getOneTimePassword(): String? {
        return getEntries(FieldKey.OneTimePassword).firstOrNull()?.oneTimePassword
    }

    private fun AccountItem.getUrls(): List<UrlEntry>? {
        return plainCustom.filter { it.key == FieldKey.Url }
            .map { UrlEntry(it.localizedName, it.value) }.ifEmpty { null }
    }

    // Encrypts the data for the peer key and packs it into the fragment of the web page URL
    private fun makeRemoteFillUrl(plainText: ByteArray): String {
        val curve = "secp384r1"

        // A new key pair is made on every call, and its public half travels in the URL's key
        // parameter next to iv and cipher.
        val keyPair = Ecdh.makeKeyPair(curve)
        val aes = keyPair.encryptData(this.otherKey, plainText)
        val now = Instant.now().epochSecond
        // Each binary value is Base64-encoded without line breaks and then URL-encoded so it can
        // sit inside the fragment.
        val publicKey = URLEncoder.encode(Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP), "utf8")
        val iv = URLEncoder.encode(Base64.encodeToString(aes.iv, Base64.NO_WRAP), "utf8")
        val cipher = URLEncoder.encode(Base64.encodeToString(aes.data, Base64.NO_WRAP), "utf8")
        val host = this.fillingDomain
        return "$h5Url#a=&t=$now&to=${uuid}&key=$publicKey&iv=$iv&cipher=$cipher&host=$host"
    }

    private fun KeyPair.encryptData(publicKey: PublicKey, plainText: ByteArray): AesEncryptedData {
        // A 32-byte secret from this pair's private key and the peer's public key serves as the
        // AES-256 key.
        val key = Ecdh.makeSharedSecret(this.private, publicKey, 32)
        return CipherUtil.aes256Encrypt(key, plainText)
    }

    private fun parseSharingAccount(): Boolean {
        val text = intent.getStringExtra("text")
        // Any parse exception yields false, as does JSON that is not an object.
        val json = (kotlin.runCatching { JsonParser.parseString(text) }.getOrNull() ?: return false)
        if (json !is JsonObject) return false
        isCodeExpired = BrowserExtensions.isQrCodeExpired(json, 120)
        if (isCodeExpired) return false
        // Only version 202206 is accepted; any other or missing version asks the user to update
        // the app and fails parsing.
        return when (json["version"]?.asInt) {
            202206 -> parseSharingAccount202206(json)
            else -> {
                showUpdateApp()
                false
            }
        }
    }

    private fun parseSharingAccount202206(json: JsonObject): Boolean {
        // A missing key becomes an empty string, which must import successfully to continue.
        otherKey = Ecdh.importCompressedPublicKey(json["key"]?.asString ?: "") ?: return false
        uuid = json["uuid"]?.asString ?: return false
        if (uuid.isEmpty()) return false
        // Shared accounts always take the extension display path in onStart.
        isExtension = true
        return true
    }

    private fun parseFilling(): Boolean {
        val text = intent.getStringExtra("text")
        val json = (kotlin.runCatching { JsonParser.parseString(text) }.getOrNull() ?: return false)
        if (json !is JsonObject) return false
        isCodeExpired = BrowserExtensions.isQrCodeExpired(json, 120)
        if (isCodeExpired) return false
        // Unlike sharing, the uuid is checked before the version is dispatched.
        uuid = json["uuid"]?.asString ?: return false
        if (uuid.isEmpty()) return false
        return when (json["version"]?.asInt) {
            // The two versions differ only in key format: plain for 202102, compressed for 202206.
            202102 -> parseFilling202102(json)
            202206 -> parseFilling202206(json)
            else -> {
                showUpdateApp()
                false
            }
        }
    }

    private fun parseFilling202206(json: JsonObject): Boolean {
        otherKey = Ecdh.importCompressedPublicKey(json["key"]?.asString ?: "") ?: return false
        return parseFillingValues(json)
    }

    private fun parseFilling202102(json: JsonObject): Boolean {
        otherKey = Ecdh.importPublicKey(json["key"]?.asString ?: "") ?: return false
        return parseFillingValues(json)
    }

    private fun parseFillingValues(json: JsonObject): Boolean {
        // Extension codes need no website fields; otherwise scheme and host are required, and
        // missing username or password flags count as false.
        if (json["isExtension"]?.asBoolean == true) {
            isExtension = true
        } else {
            scheme = json["scheme"]?.asString ?: return false
            fillingDomain = json["host"]?.asString ?: return false
            isFillingUserName = json["username"]?.asBoolean == true
            isFillingPassword = json["password"]?.asBoolean == true
        }
        return true
    }
}
