/*
 * Launches a QR code scan, classifies the scanned text and sends each kind to its handler: a
 * promotional price offer, a TOTP secret, a shared account, a remote autofill or auto-save
 * request, or a browser extension link, with a copy-text dialog for anything else. The scan result
 * arrives in onActivityResult, which stores it in scanResult before passing it to onScanCode.
 * Handlers that need the loaded passport start authentication and return. When authentication
 * finishes with RESULT_OK, onActivityResult replays the stored scan through onScanCode, so the
 * user does not have to scan again.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.time.Instant
import tech.lorvovio.android.id_guard.autofill.RemoteAutofillActivity
import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.editor.AccountViewer
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.BrowserExtensions
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.model.OtpHelper
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.model.VersionNotSupportedException
import tech.lorvovio.android.id_guard.model.parseJsonAction
import tech.lorvovio.android.id_guard.utils.Clipboard
import tech.lorvovio.android.id_guard.utils.Ecdh
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.launchBrowser
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showUpdateApp
import tech.lorvovio.android.id_guard.utils.toInstantInSeconds

class ScanActivity : BaseActivity() {
    /**
     * Last parsed scan, kept so that a scan interrupted by startAuthentication can be processed
     * again once authentication returns.
     */
    private var scanResult: IntentResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithActionBar(R.layout.scan_activity, R.id.scanButton)

        tryStartScan()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onScanButtonClicked(view: View) {
        tryStartScan()
    }

    private fun tryStartScan() {
        // The guide dialog appears until the user taps OK in it once; dismissing it any other way
        // leaves the flag false, so the guide shows again on the next attempt and no scan starts.
        if(Config.isScanGuideDisplayed2){
            startScan()
        }
        else {
            val context = this
            val view = View.inflate(context, R.layout.scan_guide, null)
            view.findViewById<MaterialButton>(R.id.moreButton).setOnClickListener {
                val url = resources.getString(R.string.document_autofill_desktop_browser)
                startActivity(DocumentViewerActivity.makeIntent(context, url))
            }
            makeAlertDialogBuilder(R.string.scanQrCode, 0)
                .setView(view)
                .setPositiveButton(R.string.ok){ _, _ ->
                    startScan()
                    Config.isScanGuideDisplayed2 = true
                }
                .show()
        }
    }

    /**
     * Configures the ZXing scanner for QR codes only, with no beep; the scanner's result comes
     * back through onActivityResult rather than as a return value.
     */
    private fun startScan() {
        val integrator = IntentIntegrator(this)
        integrator.setPrompt(getString(R.string.turnOnFlashlightWithVolumeButton))
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setBeepEnabled(false)
        // These extras are handed to the scanner activity so that it, not this class, deals with a
        // missing camera permission.
        integrator.addExtra(
            "SHOW_MISSING_CAMERA_PERMISSION_DIALOG",
            true
        )
        integrator.addExtra(
            "MISSING_CAMERA_PERMISSION_DIALOG_MESSAGE",
            getString(R.string.missingCameraPermissionMessage)
        )
        integrator.initiateScan()
    }

    /**
     * Checks run in a fixed order and the first match wins, so a JSON payload whose action is
     * "promote" is never offered to the browser extension checks. Any text that matches nothing
     * falls through to a dialog that can copy it to the clipboard.
     */
    private fun onScanCode(result: IntentResult) {
        val data = result.contents
        if (data == null) {
            Log.e(logTag, "no data scanned $result")
            return
        }

        // Only the length is logged, so scanned secrets stay out of the log.
        Log.d(logTag, "scan text length ${data.length}")
        try {
            if (isPromotionalCode(data)) {
                showPromotion(data)
            } else if (isOneTimePasswordSecret(data)) {
                startActivity(AccountEditor.makeOneTimePasswordEditor(this, data))
                finish()
            } else if (BrowserExtensions.isShareAccountRequest(data)) {
                startActivity(RemoteAutofillActivity.makeShareAccountIntent(this, data))
                finish()
            } else if (BrowserExtensions.isSaveSharedAccountRequest(data)) {
                saveSharedAccount(data)
            } else if (BrowserExtensions.isRemoteAutofillRequest(data)) {
                startActivity(RemoteAutofillActivity.makeIntent(this, data))
                finish()
            } else if (BrowserExtensions.isRemoteAutoSaveRequest(data)) {
                saveRemotePassword(data)
            } else if (BrowserExtensions.isLinkingBrowserExtension(data)) {
                onLinkingBrowserExtension(data)
            } else {
                makeAlertDialogBuilder(getString(R.string.scanQrCode), data)
                    .setPositiveButton(R.string.copyQrCode) { _, _ -> Clipboard.copy(data) }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .show()
            }
        } catch (e: Exception) {
            // Exceptions of other types, such as a ClassCastException from a non-object JSON
            // payload or a null dereference from a missing field, end the handling here without a
            // dialog.
            if (e is VersionNotSupportedException) {
                showUpdateApp()
            } else if (e is FileNotFoundException) {
                showAlertDialog(0, R.string.extensionNotLinked)
            }
        }
    }

    private fun showPromotion(data: String) {
        val dataObject = JsonParser.parseString(data) as JsonObject
        // A payload without code or expire returns with no feedback to the user.
        val code = dataObject.get("code")?.asString ?: return
        val expire = dataObject.get("expire") ?: return
        // Expire is read as a count of seconds since the epoch; for example, a value of 100 maps
        // to 100 seconds after the epoch, which is before now, so the expired dialog is shown
        // instead of the offer.
        val expireDate = toInstantInSeconds(expire.asLong)
        if (expireDate.isBefore(Instant.now())) {
            showAlertDialog(0, R.string.expiredQrCode)
            return
        }
        // Title and message fall back to built-in strings when the payload omits them.
        val title = dataObject.get("title")?.asString ?: resources.getString(R.string.promotionalPriceTitle)
        val message = dataObject.get("message")?.asString ?: resources.getString(R.string.promotionalPriceMessage)
        makeAlertDialogBuilder()
            .setPositiveButton(R.string.buy) { _, _ ->
                launchBrowser(
                    License.getPurchaseUrl(code)
                )
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setTitle(title)
            .setMessage(message)
            .show()
    }

    private fun isPromotionalCode(data: String): Boolean {
        // Delegates to parseJsonAction, which reads the "action" field of the scanned text.
        return parseJsonAction(data, "action") == "promote"
    }

    /**
     * The passport must be loaded before decryption; otherwise authentication starts, and the
     * stored scanResult is replayed after it succeeds.
     */
    private fun saveSharedAccount(data: String) {
        if(!Passport.main.isLoaded()) {
            startAuthentication()
            return
        }
        // Text that is not a JSON object yields null here and is dropped silently.
        val json = runCatching {
            JsonParser.parseString(data) as? JsonObject
        }.getOrNull() ?: return
        if (BrowserExtensions.isQrCodeExpired(json, 120)) {
            showAlertDialog(0, R.string.expiredQrCode)
            return
        }
        val account = BrowserExtensions.decryptSharedAccount(json)
        if (account == null) {
            showAlertDialog(0, R.string.decryptError)
            return
        }
        // The viewer opens for the id returned by saveSharedAccount, and this activity stays open
        // beneath it.
        val savedAccount = AccountManager.main.saveSharedAccount(account)
        startActivity(AccountViewer.makeIntent(this, savedAccount.id))
    }

    private fun saveRemotePassword(data: String) {
        if(!Passport.main.isLoaded()) {
            startAuthentication()
            return
        }
        val json = runCatching {
            JsonParser.parseString(data) as? JsonObject
        }.getOrNull() ?: return
        if (BrowserExtensions.isQrCodeExpired(json, 120)) {
            showAlertDialog(0, R.string.expiredQrCode)
            return
        }
        val value = BrowserExtensions.decryptRemoteSaveValue(json)
        if (value == null) {
            showAlertDialog(0, R.string.decryptError)
            return
        }
        // Missing fields become empty strings, so the editor opens even for partial data and the
        // user fills in the rest.
        val host = value["host"]?.asString ?: ""
        val userName = value["userName"]?.asString ?: ""
        val password =  value["password"]?.asString ?: ""

        startActivity(AccountEditor.makeSavePasswordIntent(this, host, "", userName, password, null, false))
        // The editor replaces this activity, so going back does not return to the scanner.
        finish()
    }

    /**
     * Checks run in order: parse, then expiry, then the plan's extension limit, and only then
     * confirmation by the user; the actual linking waits for the confirm button.
     */
    private fun onLinkingBrowserExtension(data: String) {
        val options = BrowserExtensions.parseLinkingExtension(data)
        if(options == null) {
            showAlertDialog(0, R.string.cannotLinkExtensionForInvalidData)
            return
        }
        if(BrowserExtensions.isQrCodeExpired(options, 120)) {
            showAlertDialog(0, R.string.expiredQrCode)
            return
        }
        if(!UserPlan.current.isAllowMoreExtensions()) {
            showExtensionLimit()
            return
        }
        // A missing field makes these non-null assertions throw, and onScanCode catches the
        // exception without showing a dialog.
        val uuid = options["uuid"]?.asString!!
        val name = options["name"]?.asString!!
        val key = options["key"]?.asString!!
        val version = options["version"]?.asInt!!
        makeAlertDialogBuilder(R.string.link_desktop_browser_extension, 0)
            .setMessage(
                String.format(
                    getString(R.string.link_browser_extension_message_format),
                    name
                )
            )
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.confirm) { _, _ ->
                linkBrowserExtension(uuid, name, key, version)
            }
            .show()
    }
    /**
     * PRO users see a message with their plan's maximum extension count; other users are offered
     * an upgrade dialog.
     */
    private fun showExtensionLimit() {
        if(UserPlan.current.isProPlan) {
            val message = getString(R.string.extensionLimitPROFormat)
            showAlertDialog(null, String.format(message, UserPlan.current.maxExtensionNumber))
        }
        else {
            makeAlertDialogBuilder(R.string.UpgradePRO, R.string.extensionsLimitFree)
                .setPositiveButton(R.string.ok){ _, _ -> showUpgradePlanDialog() }
                .show()
        }
    }

    /**
     * Runs from the confirm button, so the passport may have been unloaded since scanning; in that
     * case authentication starts instead of linking.
     */
    private fun linkBrowserExtension(uuid: String, name: String, otherKey: String, version: Int) {
        if(!Passport.main.isLoaded()) {
            startAuthentication()
            return
        }
        // A fresh key pair is created for each link, and its public half goes into the URL so the
        // extension can derive the same shared secret.
        val key = Ecdh.makeKeyPair("secp384r1")
        val result = BrowserExtensions.linkExtension(key, otherKey, uuid, name, version)
        if(result == null) {
            showAlertDialog(0, R.string.linkExtensionError)
            return
        }
        // The parameters go after "#", in the URL fragment. Each binary value is Base64-encoded
        // without line breaks and then URL-encoded, so characters such as "+", "/" and "=" become
        // %2B, %2F and %3D. For example, the URL starts link.html#a=&t=<epoch
        // seconds>&to=<uuid>&key=...
        var url = BrowserExtensions.cloudBaseUrl + "link.html"
        url += "#a="
        url += "&t=" + Instant.now().epochSecond
        url += "&to=$uuid"
        url += "&key=" + URLEncoder.encode(Base64.encodeToString(key.public.encoded, Base64.NO_WRAP), "utf8")
        url += "&iv=" + URLEncoder.encode(Base64.encodeToString(result.iv, Base64.NO_WRAP), "utf8")
        url += "&cipher=" + URLEncoder.encode(Base64.encodeToString(result.data, Base64.NO_WRAP), "utf8")
        launchBrowser(url)
    }

    private fun isOneTimePasswordSecret(code: String): Boolean {
        if (!code.startsWith("otpauth://totp/")) {
            return false
        }
        return OtpHelper.initializeOtpToken(code) != null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Authentication results are handled first, because IntentIntegrator would not recognise
        // their request code. The stored scan is replayed only when the user actually
        // authenticated.
        if(isAuthenticationResult(requestCode)) {
            Log.d(logTag, "authenticated $resultCode scan result? ${scanResult != null}")
            if(resultCode == Activity.RESULT_OK && scanResult != null) {
                onScanCode(scanResult!!)
            }
            return
        }
        Log.d(logTag, "scan result $requestCode result code $resultCode")
        // parseActivityResult returns null for request codes that are not the scanner's, and those
        // results pass on to the superclass.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        scanResult = result
        if (result != null) {
            onScanCode(result)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Resolves to "ScanActivity" and is used as the tag for every log call in this class.
         */
        private val logTag = ScanActivity::class.simpleName.toString()
        fun makeIntent(context: Context): Intent {
            return Intent(context, ScanActivity::class.java)
        }
    }
}
