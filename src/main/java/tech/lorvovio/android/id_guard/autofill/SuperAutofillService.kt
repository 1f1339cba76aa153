/*
 * Implements an Android autofill service that answers fill requests with one authenticated dataset
 * covering every detected field, and turns save requests into a prefilled account-editor screen.
 * onFillRequest declines requests from this app, blocked apps, and apps or browsers listed for
 * AutofillAccessibilityService. For the rest it parses the current screen with
 * AssistStructureParser and passes it to fillVaultDataSet, which adds the dataset and, where
 * allowed, a SaveInfo. A username-only screen stores its username AutofillId in the client state,
 * so a later password screen can ask to save both fields. savePassword then reads the two values
 * from the two fill contexts.
 */
package tech.lorvovio.android.id_guard.autofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.InlinePresentation
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.autofill.inline.v1.InlineSuggestionUi

import tech.lorvovio.android.id_guard.Main2022
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.hasFlag

/**
 * Every method here uses autofill APIs introduced in API 26; inline suggestions are further gated
 * at runtime on API 30.
 */
@RequiresApi(Build.VERSION_CODES.O)
class SuperAutofillService: AutofillService(){

    companion object {
        val tag = SuperAutofillService::class.java.simpleName
        /**
         * Package names declined only for automatic requests; a manual request from these apps
         * still goes on to parsing.
         */
        val blockedApps = setOf(
            "com.android.contacts",
            "com.samsung.android.dialer",
            "com.android.dialer",
        )

        /**
         * onSaveRequest uses this to choose between the web-domain save path and the app-package
         * save path.
         */
        fun isTrustedBrowser(packageName: String)
            = Browsers.trustedBrowsers.contains(packageName)

        /**
         * Process-wide counter that gives each authentication PendingIntent its own request code.
         * With FLAG_CANCEL_CURRENT, reusing a code would cancel the intent handed out for an
         * earlier dataset.
         */
        private var pendingIntentId = 1

        /**
         * Builds the dropdown row shown under each fillable field, and attaches a click
         * PendingIntent to the view with id iitv.
         */
        private fun makePresentationView(context: Context): RemoteViews {
            val presentation = RemoteViews("tech.lorvovio.android.id_guard", R.layout.autofill_presentation_view)
            presentation.setOnClickPendingIntent(R.id.iitv,
                PendingIntent.getService(
                    context,
                    1,
                    Intent(),
                    PendingIntent.FLAG_CANCEL_CURRENT
                            or PendingIntent.FLAG_IMMUTABLE)
            )
            return presentation
        }

        /**
         * Reads the first presentation spec from the request, so the request must carry at least
         * one spec or get(0) throws.
         */
        @RequiresApi(Build.VERSION_CODES.R)
        fun makeInlinePresentation(context: Context?,
                           inlineRequest: InlineSuggestionsRequest
        ): InlinePresentation {
            // A fixed request code with FLAG_UPDATE_CURRENT means every inline chip shares one
            // PendingIntent, and each call updates it in place.
            val pendingIntent = PendingIntent.getActivity(
                context,
                32,
                Intent(context, Main2022::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Build the content for IME UI
            val content = InlineSuggestionUi.newContentBuilder(
                pendingIntent)
                .setTitle(" ")
                .setSubtitle("Fill with Zero")
                .setStartIcon(Icon.createWithResource(context, R.mipmap.ic_launcher_round))
                .build()

            // The style that the inline suggestions request need to conform.
            return InlinePresentation(content.slice,
                inlineRequest.getInlinePresentationSpecs().get(0), false
            )
        }

        /**
         * There are two scenarios for when we want to fill:
         * 1. manual filling initiated by the user.
         * 2. targeted fill (autofill) by autofill framework.
         *
         */
        fun makeFillPresenter(
            context: Context,
            request: FillRequest,
            parser: AssistStructureParser
        ): Dataset {
            // Passes along whether the user triggered the request manually.
            val intent = AutofillActivity.makeIntent(context, parser.isManual)
            // Inline suggestions are offered only on API 30+ and only when the keyboard accepts at
            // least one. A maxSuggestionCount of 0 becomes null, which falls back to the
            // dropdown-only branch below.
            val inlineSuggestionRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                request.inlineSuggestionsRequest?.let {
                    if (it.maxSuggestionCount > 0) it else null
                }
            } else null
            // Because the dataset needs authentication, picking it launches the activity instead
            // of filling the empty placeholder values. The intent is mutable so the framework can
            // add its extras when it launches the activity.
            val builder = Dataset.Builder()
                .setAuthentication(
                    PendingIntent.getActivity(
                    context,
                    pendingIntentId++,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                            or PendingIntent.FLAG_MUTABLE)
                    .intentSender
                )

            // Every parsed node gets an empty text placeholder and its own RemoteViews. The `!!`
            // throws if the parser ever yields a node without an autofill id.
            parser.autofillNodes.forEach { (node, _) ->
                val presentation = makePresentationView(context)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inlineSuggestionRequest != null) {
                    builder.setValue(
                        node.autofillId!!,
                        AutofillValue.forText(""),
                        presentation,
                        makeInlinePresentation(context, inlineSuggestionRequest)
                    )
                } else {
                    builder.setValue(
                        node.autofillId!!,
                        AutofillValue.forText(""),
                        presentation)
                }
            }
            return builder.build()
        }
    }

    /**
     * Checks run in a fixed order, and each early exit answers with a null response, which shows
     * no autofill UI: own app, blocked app, accessibility-handled app, no fields,
     * accessibility-handled browser.
     */
    override fun onFillRequest(request: FillRequest,
                               cancellationSignal: CancellationSignal,
                               callback: FillCallback
    ) {
        val flags = request.flags
        val isManualRequest = flags.hasFlag(FillRequest.FLAG_MANUAL_REQUEST)

        // fillContexts holds one entry per screen in the current session; the last entry is the
        // screen that raised this request.
        val fillContext = request.fillContexts.last()
        val structure = fillContext.structure
        val applicationId = structure.activityComponent.packageName

        // Runs before the manual check, so even manual requests from this app get no suggestions.
        if (isIdGuard(applicationId)) {
            callback.onSuccess(null)
            return
        }

        if (!isManualRequest) {
            if (blockedApps.contains(structure.activityComponent.packageName)) {
                Log.d(tag, "onFillRequest ${structure.activityComponent.packageName} is blocked.")
                callback.onSuccess(null)
                return
            }
        }

        // Unlike blockedApps, this exclusion applies to manual requests too.
        if (AutofillAccessibilityService.supportedApps.contains(structure.activityComponent.packageName)) {
            Log.d(tag, "onFillRequest ${structure.activityComponent.packageName} handled by AutofillAccessibilityService")
            callback.onSuccess(null)
            return
        }

        val parser = AssistStructureParser(structure, isManualRequest)

        if (parser.autofillNodes.isEmpty()) {
            Log.d(tag, "onFillRequest no autofill id found")
            callback.onSuccess(null)
            return
        }

        if (parser.isWebRequest) {
            Log.d(tag, "onFillRequest Web page ${parser.webDomain} in app ${parser.packageName}")

            if (AutofillAccessibilityService.supportedBrowsers.contains(parser.packageName)) {
                Log.d(tag, "does not support ${parser.packageName} for now, use accessibility service to fill")
                callback.onSuccess(null)
                return
            }
        }

        // The package name comes from the parser, not from the activity component read above.
        fillVaultDataSet(request, parser, parser.packageName, callback)
    }

    /**
     * Besides returning the result, sets Main2022.isAutofillEnabled whenever a request comes from
     * this app's own package.
     */
    private fun isIdGuard(applicationId: String): Boolean {
        if (applicationId == packageName) {
            Log.d(tag, "autofillEnabled")
            Main2022.isAutofillEnabled = true
            return true
        }
        return false
    }

    /**
     * The dataset is always added. SaveInfo is attached only when NoSaveAutofill allows saving for
     * the package, and only when at least one of the username or password fields was found.
     */
    private fun fillVaultDataSet(request: FillRequest, parser: AssistStructureParser, packageName: String, fillCallback: FillCallback) {
        val responseBuilder = FillResponse.Builder()
            .addDataset(makeFillPresenter(this, request, parser))

        if (!NoSaveAutofill.shouldSave(this, packageName)) {
            Log.d(tag, "should not save password for $packageName")
            fillCallback.onSuccess(responseBuilder.build())
            return
        }
        val usernameNode = parser.userNameField
        val passwordNode = parser.passwordField

        // Username-only screen: the username id goes into the client state under "usernameId". The
        // framework hands that bundle back in the next FillRequest and in the SaveRequest, which
        // is how the password screen and savePassword find it.
        if (usernameNode != null && passwordNode == null) {
            val bundle = Bundle().apply {
                putParcelable("usernameId", usernameNode.autofillId)
            }
            val saveInfo = SaveInfo.Builder(
                SaveInfo.SAVE_DATA_TYPE_USERNAME,
                arrayOf(usernameNode.autofillId)
            ).setDescription(getString(R.string.savePasswordToFormat)
            ).build()

            responseBuilder
                .setClientState(bundle)
                .setSaveInfo(saveInfo)
        } else if (usernameNode == null && passwordNode != null) {
            // Password-only screen. With no earlier client state, only the password is offered for
            // saving.
            val oldBundle = request.clientState
            if (oldBundle == null) {
                responseBuilder.setSaveInfo(makeSaveInfo(SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                    arrayOf(passwordNode.autofillId)))
            } else {
                val usernameId = oldBundle.getParcelable<AutofillId>("usernameId")
                // Example: the previous screen stored usernameId, so the type becomes
                // USERNAME|PASSWORD with ids [usernameId, passwordId]. The old bundle is set again
                // so the SaveRequest still carries it.
                val saveType = if (usernameId == null) {
                    SaveInfo.SAVE_DATA_TYPE_PASSWORD
                } else {
                    SaveInfo.SAVE_DATA_TYPE_USERNAME or SaveInfo.SAVE_DATA_TYPE_PASSWORD
                }
                val idList = if (usernameId == null) {
                    arrayOf(passwordNode.autofillId)
                } else {
                    arrayOf(usernameId, passwordNode.autofillId)
                }

                responseBuilder.setClientState(oldBundle)
                    .setSaveInfo(makeSaveInfo(saveType, idList))
            }
        } else if (usernameNode != null && passwordNode != null) {
            Log.d(tag, "fillVaultDataSet $packageName Set save info type ${parser.autoSaveType} fill id list ${
                parser.autoSaveIds}")
            // Both fields on one screen: the parser decides type and ids, and null ids are dropped
            // before the array is built.
            responseBuilder.setSaveInfo(
                makeSaveInfo(
                    parser.autoSaveType,
                    parser.autoSaveIds.filterNotNull().toTypedArray())
            )
        }
        Log.d(tag, "fillVaultDataSet callback response $responseBuilder for $packageName fields ${parser.autofillNodes.map { it.first.autofillId }}")
        fillCallback.onSuccess(
            responseBuilder.build()
        )
    }

    /**
     * FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE asks the framework to offer saving once all tracked views
     * disappear, not only when the activity finishes.
     */
    private fun makeSaveInfo(type: Int, autofillIds: Array<out AutofillId>): SaveInfo {
        return SaveInfo.Builder(type, autofillIds)
            .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
            .setDescription(getString(R.string.savePasswordToFormat))
            .build()
    }

    /**
     * Parses the last fill context as a non-manual request. The web path is taken only for a web
     * request inside a package listed in Browsers.trustedBrowsers; everything else, including web
     * pages in other browsers, goes to the app path.
     */
    override fun onSaveRequest(
        request: SaveRequest,
        callback: SaveCallback
    ) {
        val fillContext = request.fillContexts.last()
        val structure = fillContext.structure
        val parser = AssistStructureParser(structure, false)
        if (parser.autofillNodes.isEmpty()) {
            Log.d(tag, "onSaveRequest no autofill node found")
            callback.onSuccess()
            return
        }

        if (parser.isWebRequest && isTrustedBrowser(parser.packageName)) {
            Log.d(tag, "onSaveRequest web page ${parser.webDomain} in app ${parser.packageName}")
            onBrowserSaveRequest(request, parser, callback)
        } else {
            Log.d(tag, "onSaveRequest " + parser.autofillNodes.joinToString {
                "${it.second}: ${it.first.autofillId}"
            })
            onAppSaveRequest(request, parser, callback)
        }
    }

    private fun onBrowserSaveRequest(request: SaveRequest, parser: AssistStructureParser, callback: SaveCallback) {
        val uri = parser.webDomain.replace("https://", "").replace("http://", "")
        NoSaveAutofill.removeNoSave(this, uri)
        savePassword(request, uri, "", parser, null)
        callback.onSuccess()
    }

    private fun onAppSaveRequest(request: SaveRequest, parser: AssistStructureParser, callback: SaveCallback) {
        // Keyed by package name. The app name falls back to "" when AppInfo.load returns null, and
        // isAndroidApp is set to true.
        NoSaveAutofill.removeNoSave(this, parser.packageName)
        val appInfo = AppInfo.load(this, parser.packageName)
        val appName = appInfo?.appName ?: ""
        savePassword(
            request,
            appName,
            parser.packageName,
            parser,
            LogoHelper.saveApkLogo(parser.packageName),
            true
        )
        callback.onSuccess()
    }

    private fun savePassword(
        request: SaveRequest,
        appName: String,
        appIdentifier: String,
        parser: AssistStructureParser,
        logoFile: String?,
        isAndroidApp: Boolean = false) {
        val oldBundle = request.clientState
        val usernameId = oldBundle?.getParcelable<AutofillId>("usernameId")
        // The password field is on the current (last) screen.
        val passwordId = parser.passwordField?.autofillId

        // Exactly two fill contexts plus a stored username id means a username screen followed by
        // a password screen. The username is read from the first structure and the password from
        // the second; a value that cannot be found becomes "".
        if (request.fillContexts.size == 2 && usernameId != null && passwordId != null) {
            val oldStructure = request.fillContexts[0].structure
            val userName = oldStructure.getAutofillValue(usernameId) ?: ""
            val newStructure = request.fillContexts[1].structure
            val password = newStructure.getAutofillValue(passwordId) ?: ""

            val intent = AccountEditor.makeSavePasswordIntent(
                this,
                appName,
                appIdentifier,
                userName,
                password,
                logoFile,
                isAndroidApp
            )
            // NEW_TASK is required to start an activity from a Service context; CLEAR_TOP reuses
            // an existing editor instance on the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            // Fallback for single-screen forms, or when the two-screen data is incomplete: values
            // come from the parser's view of the current screen, and null becomes "".
            val userName = parser.autoSaveUserName?.toString() ?: ""
            val password = parser.autoSavePassword?.toString() ?: ""
            val intent = AccountEditor.makeSavePasswordIntent(
                this,
                appName,
                appIdentifier,
                userName,
                password,
                logoFile,
                isAndroidApp
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    /**
     * Only logs the binding; no state is prepared here.
     */
    override fun onConnected() {
        Log.d(tag, "onConnected")
    }

    override fun onDisconnected() {
        Log.d(tag, "onDisconnected")
    }
}
