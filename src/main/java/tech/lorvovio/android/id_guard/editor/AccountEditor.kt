/*
 * Runs the form for creating, editing or saving an account entry, in one of the EditMode cases
 * read from the launching intent. The companion functions build those intents, and onCreate turns
 * the extras into a ViewAccountItem through makeIntentEditorAccount. The form is rebuilt from
 * accountItem by reloadFormView and makeFormView on resume, configuration change, plan broadcasts
 * and template or logo changes, usually after collectFormData so typed values survive. Results
 * from other activities come back through onActivityResult. Two fields, editingOneTimePasswordVew
 * and editingAttachmentItemView, hold the view waiting for the result. Saving goes through
 * AccountManager.main, and a failure offers a retry dialog.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.material.button.MaterialButton
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.LocalizedString
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.OtpHelper
import tech.lorvovio.android.id_guard.model.OtpToken
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PaymentCard
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.Clipboard
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.getStringValue
import tech.lorvovio.android.id_guard.utils.hideKeyboard
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showConfirmDeletionDialog
import tech.lorvovio.android.id_guard.utils.showKeyboard
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils._assert

/**
 * Edit mode requires a loaded passport at creation, and onCreate finishes at once otherwise. The
 * planUpdated receiver is registered in onCreate and unregistered in onDestroy.
 */
class AccountEditor : BaseActivity() {
    /**
     * Read from the "EditMode" extra in onCreate, where each value picks a branch in
     * makeIntentEditorAccount. Save also makes finish remove the whole task, and only Edit shows
     * the delete menu item.
     */
    private enum class EditMode {
        Create,
        SignUp,
        Edit,
        Save,
    }
    /**
     * The receiver copies typed values into accountItem before the rebuild. The rebuild
     * re-evaluates plan-dependent controls such as passwordChangeProImageView, and the copy keeps
     * the user's input.
     */
    private val planUpdatedReceiver by makeBroadcastReceiver {
        accountItem.collectFormData()
        reloadFormView()
    }

    companion object {

        private val logTag = AccountEditor::class.java.simpleName

        /**
         * Request codes matched in onActivityResult. They must differ from each other, from 1001
         * and from the scanner's own request code, because the else branch hands any unknown code
         * to IntentIntegrator.
         */
        const val viewAttachmentRequest = 47
        const val chooseAttachmentRequest = 46
        const val enterOneTimePasswordSecretRequest = 45
        /**
         * Edit mode looks up the stored account by the "id" extra.
         */
        fun makeEditIntent(context: Context, id: String) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.Edit).putExtra("id", id)

        /**
         * The identifier becomes the ViewAccountItem identifier, which picks the template for the
         * new account and the action bar title.
         */
        fun makeCreateIntent(context: Context, identifier: String) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.Create)
                .putExtra("identifier", identifier)

        /**
         * Save mode opens with a user name and password already filled for an app. logoFile may be
         * null.
         */
        fun makeSavePasswordIntent(
            context: Context,
            appName: String,
            appIdentifier: String,
            userName: String,
            password: String,
            logoFile: String?,
            isAndroidApp: Boolean
        ) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.Save).putExtra("appName", appName)
                .putExtra("appIdentifier", appIdentifier).putExtra("userName", userName)
                .putExtra("password", password).putExtra("logoFile", logoFile).putExtra("isAndroidApp", isAndroidApp)

        /**
         * SignUp mode builds the form through ViewAccountItem.makeSignup from the app's
         * identifier, name and optional logo file.
         */
        fun makeSignUpIntent(
            context: Context,
            appName: String,
            appIdentifier: String,
            logoFile: String?,
            isAndroidApp: Boolean
        ) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.SignUp)
                .putExtra("appName", appName).putExtra("appIdentifier", appIdentifier).putExtra("logoFile", logoFile).putExtra("isAndroidApp", isAndroidApp)

        /**
         * Create mode with the backupPasswordFile identifier. makeIntentEditorAccount attaches the
         * file at this path through setPasswordFile with a backup-password-key MIME type.
         */
        fun makeSaveBackupPasswordFileIntent(context: Context, backupPasswordFilePath: String) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.Create)
                .putExtra("identifier", "backupPasswordFile").putExtra(
                    "backupPasswordFilePath",
                    backupPasswordFilePath
                )

        /**
         * Same as the backup variant, but with the masterPasswordFile identifier and a
         * master-password-key MIME type.
         */
        fun makeSaveMasterPasswordFileIntent(context: Context, masterPasswordFilePath: String) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.Create)
                .putExtra("identifier", "masterPasswordFile").putExtra(
                    "masterPasswordFilePath",
                    masterPasswordFilePath
                )

        /**
         * Create mode with an OTP URL. The account is built around a one-time password field and
         * saved on the first resume where the passport is loaded.
         */
        fun makeOneTimePasswordEditor(context: Context, oneTimePasswordUrl: String) =
            Intent(context, AccountEditor::class.java).putExtra("EditMode", EditMode.Create)
                .putExtra("oneTimePasswordUrl", oneTimePasswordUrl)

    }

    /**
     * The default is overwritten from the intent in onCreate before anything reads it.
     */
    private var editMode: EditMode = EditMode.Create
    /**
     * Holds the stored account. Edit mode loads it, and the first save in the other modes fills it
     * from saveNewAccount, so later saves update instead of adding. While it is null, the plan's
     * account limit applies.
     */
    private var editingAccount: AccountItem? = null
    /**
     * The form model, built in onCreate. It owns the field entries and keeps references to the
     * views made for them, and makeFormView replaces those views on every rebuild.
     */
    private lateinit var accountItem: ViewAccountItem
    /**
     * Set to null once trySaveOneTimePasswordUrl uses it, so later resumes do not save again.
     */
    private var oneTimePasswordUrl: String? = null
    /**
     * The OTP view whose Enter or Scan button started an activity. It is set before launch and
     * cleared when the result is handled, and both buttons assert it is null so only one request
     * is pending.
     */
    private var editingOneTimePasswordVew: OneTimePasswordView? = null
    /**
     * The entry that receives the intent's OTP URL. trySaveOneTimePasswordUrl finds its view by
     * comparing each view's field with it.
     */
    private var oneTimePasswordEntry: SecretFieldEntry? = null
    /**
     * The attachment view or app name view that the chosen image goes to. saveAttachment picks
     * attachment or logo storage by its type.
     */
    private var editingAttachmentItemView: EditorItemView? = null
    /**
     * Registered in onCreate, before the activity starts, as the activity result API requires.
     */
    private lateinit var chooseAppLogoActivityLauncher: ActivityResultLauncher<Intent>

    /**
     * A getter, so each access builds a new dialog. On a free plan, picking a field type shows the
     * upgrade dialog instead of adding the field.
     */
    private val addCustomFieldDialog: AddCustomFieldDialog
        get() = AddCustomFieldDialog(this).apply {
            onItemSelected = onItemSelected@{ name, type ->
                if (UserPlan.current.isFreePlan) {
                    this@AccountEditor.showUpgradePlanDialog()
                    return@onItemSelected
                }

                addCustomField(name, type)
            }
        }

    /**
     * Each access builds a new dialog. Choosing an image targets the app name view, so
     * saveAttachment stores the picked image as the account logo.
     */
    private val chooseAccountLogoDialog: ChooseAccountLogoDialog
        get() = ChooseAccountLogoDialog(this).apply {
            onChooseImage = {
                editingAttachmentItemView = accountItem.appNameView
                chooseAttachmentFile()
            }
            onChooseAppLogo = {
                chooseAppLogoActivityLauncher.launch(ChooseAppLogo.makeIntent(this@AccountEditor))
            }
        }

    /**
     * Built on first use from the repeat days stored for editingAccount at that moment, or from
     * null when there is no account yet. Its changeRepeatDays is stored on every save.
     */
    private val passwordChangeReminderDialog by lazy {
        PasswordChangeReminderDialog(this, editingAccount?.let { Config.getPasswordChangeRepeatDays(it.id) })
    }

    /**
     * Shown when the authentication result (request 1001) is not OK. It is dismissed before each
     * new authentication attempt.
     */
    private val authenticationAlert by lazy {
        makeAlertDialogBuilder().setTitle(R.string.authenticationError)
            .setMessage(R.string.needPassportToSaveAccount).setPositiveButton(R.string.ok) { _, _ -> }.create()
    }

    /**
     * Set in onCreateOptionsMenu and visible only in Edit mode.
     */
    private var deleteAccountMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.editor_activity, R.id.my_toolbar)
        chooseAppLogoActivityLauncher = makeChooseAppLogoActivityLauncher()
        // The cast needs every launching intent to carry an EditMode extra.
        editMode = intent.getSerializableExtra("EditMode") as EditMode
        // Built before the passport check, so Edit mode has already looked up the account and set
        // editingAccount.
        accountItem = makeIntentEditorAccount()
        // Editing cannot start without the loaded passport, and the activity closes before any
        // listener is attached. Other modes continue, and onResume asks for authentication.
        if (editMode == EditMode.Edit && !Passport.main.isLoaded()) {
            finish()
            return
        }

        findViewById<MaterialButton>(R.id.addCustomFieldButton).setOnClickListener {
            hideKeyboard()
            addCustomFieldDialog.show()
        }
        findViewById<MaterialButton>(R.id.passwordChangeReminderTextView).setOnClickListener {
            onPasswordChangeReminderTextViewClicked()
        }
        findViewById<MaterialButton>(R.id.saveAccountButton).setOnClickListener {
            onSaveButtonClicked()
        }

        // Unregistered in onDestroy.
        IdGuardApplication.localBroadcastManager.registerReceiver(planUpdatedReceiver, IntentFilter("planUpdated"))
    }

    /**
     * Free plans see the upgrade dialog. Paid plans edit the repeat days that saveAccount stores
     * for the account id.
     */
    private fun onPasswordChangeReminderTextViewClicked() {
        hideKeyboard()
        if (UserPlan.current.isFreePlan) {
            showUpgradePlanDialog()
            return
        }

        passwordChangeReminderDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        IdGuardApplication.localBroadcastManager.unregisterReceiver(planUpdatedReceiver)
    }

    /**
     * Values are collected into accountItem before the old views are discarded and rebuilt for the
     * new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        accountItem.collectFormData()
        reloadFormView()
    }

    override fun onResume() {
        super.onResume()

        // Until the passport is loaded, the form is not rebuilt and the OTP URL stays unused for a
        // later resume.
        if (Passport.main.hasPassport() && !Passport.main.isLoaded()) {
            authenticationAlert.dismiss()
            startAuthentication()
            return
        }

        // Rebuilt on every resume, so changes made to accountItem while another activity was in
        // front, such as a picked image or logo, appear.
        reloadFormView()
        showKeyboard()
        // Must follow reloadFormView, because it searches the view lists that makeFormView has
        // just stored in accountItem.
        trySaveOneTimePasswordUrl()
    }

    /**
     * Payment cards focus the card number and other forms the app name. The keyboard opens only
     * when that field is still empty, so returning to a filled form leaves it closed. Both views
     * must exist after makeFormView.
     */
    private fun showKeyboard() {
        val firstField = (if (accountItem.isPaymentCard()) accountItem.cardNumberView!!.editText else accountItem.appNameView!!.editText)!!
        if (firstField.length() > 0) {
            return
        }

        showKeyboard(firstField)
    }

    /**
     * Collected on stop so typed values are already in accountItem when onResume rebuilds the
     * form.
     */
    override fun onStop() {
        super.onStop()
        addCustomFieldDialog.dismiss()
        chooseAccountLogoDialog.dismiss()
        accountItem.collectFormData()
    }

    /**
     * In Save mode the task is removed along with the activity.
     */
    override fun finish() {
        if (editMode == EditMode.Save) {
            finishAndRemoveTask()
            return
        }

        super.finish()
    }

    /**
     * Only the five listed types produce a field, and any other FieldKey is ignored. The entry and
     * its view are appended to custom and customViews in step, keeping the two lists the same
     * length, which tryDeleteAttachment asserts.
     */
    private fun addCustomField(name: String, type: FieldKey) {
        val entry = when (type) {
            FieldKey.Password -> SecretFieldEntry(TemplateField.password.clone(LocalizedString(name)))
            FieldKey.Note -> SecretFieldEntry(TemplateField.note.clone(LocalizedString(name)))
            FieldKey.OneTimePassword -> SecretFieldEntry(TemplateField.oneTimePassword.clone(LocalizedString(name)))
            FieldKey.Attachment -> SecretFieldEntry(TemplateField.attachment.clone(LocalizedString(name)))
            FieldKey.Url -> SecretFieldEntry(TemplateField.url.clone(LocalizedString(name)))
            else -> null
        } ?: return
        accountItem.custom += entry

        val view = makeCustomFieldView(entry)
        view.isEditEnabled = true
        findViewById<LinearLayout>(R.id.customSectionLayout).addView(view)
        // The section and its divider become visible even if they were hidden because custom was
        // empty.
        findViewById<LinearLayout>(R.id.customSectionLayout).visibility = VISIBLE
        findViewById<View>(R.id.addCustomFieldDivider).visibility =
            findViewById<LinearLayout>(R.id.customSectionLayout).visibility
        accountItem.customViews += view

        // Posted to run after the current UI work, once the new view is in the layout. The parent
        // then scrolls to it, and a new attachment field opens the image chooser right away.
        view.post {
            val parent = view.parent
            parent.requestChildFocus(view, view)

            if (entry.key == FieldKey.Attachment) {
                // The cast relies on makeView building an AttachmentItemView for every attachment
                // entry.
                editingAttachmentItemView = view as AttachmentItemView
                chooseAttachmentFile()
            }
        }
    }

    /**
     * Builds the form model for the edit mode from the intent extras. Create may also set
     * oneTimePasswordUrl and oneTimePasswordEntry, and Edit sets editingAccount.
     */
    private fun makeIntentEditorAccount(): ViewAccountItem = when (editMode) {
        EditMode.Create -> {
            // An OTP URL takes precedence over the identifier and password-file extras.
            oneTimePasswordUrl = intent.getStringExtra("oneTimePasswordUrl")
            if (oneTimePasswordUrl != null) {
                makeOneTimePasswordAccount()
            } else {
                val account =
                    ViewAccountItem(this, intent.getStringExtra("identifier") ?: "", "", "create")
                intent.getStringExtra("backupPasswordFilePath")?.let {
                    account.setPasswordFile(it, "igobpkey", "application/x-backup-password-key")
                }
                intent.getStringExtra("masterPasswordFilePath")?.let {
                    account.setPasswordFile(it, "igompkey", "application/x-master-password-key")
                }
                account
            }
        }
        EditMode.SignUp -> {
            // SignUp needs appIdentifier and appName extras, and Save also needs userName and
            // password. A missing one throws on the not-null assertion.
            val identifier = intent.getStringExtra("appIdentifier")!!
            val appName = intent.getStringExtra("appName")!!
            val logoFile = intent.getStringExtra("logoFile")
            val isAndroidApp = intent.getBooleanExtra("isAndroidApp", false)
            ViewAccountItem.makeSignup(this, identifier, appName, logoFile, isAndroidApp)
        }
        EditMode.Edit -> {
            val id = intent.getStringExtra("id")!!
            editingAccount = AccountManager.main.getAccountItemById(id)
            // With no account for this id, an empty placeholder model fills the form until
            // dismissing the error dialog finishes the activity.
            editingAccount?.let { ViewAccountItem(this, it) } ?: run {
                makeAlertDialogBuilder(0, R.string.loadAccountError).setOnDismissListener {
                    finish()
                }.show()
                ViewAccountItem(this, "", "", "")
            }
        }

        EditMode.Save -> {
            val identifier = intent.getStringExtra("appIdentifier")!!
            val appName = intent.getStringExtra("appName")!!
            val userName = intent.getStringExtra("userName")!!
            val password = intent.getStringExtra("password")!!
            val logoFile = intent.getStringExtra("logoFile")
            val isAndroidApp = intent.getBooleanExtra("isAndroidApp", false)
            ViewAccountItem.makeSave(this, identifier, appName, userName, password, logoFile, isAndroidApp)
        }
    }

    /**
     * Builds the editable view for an entry and attaches the behaviour the editor owns.
     * Attachments open the viewer or the chooser, password views can trigger collectText, and OTP
     * views start manual entry or QR scanning. The user name field gets a picker of saved names.
     */
    private fun makeView(entry: SecretFieldEntry): EditorItemView {
        val view = makeFieldView(entry, true)
        when (view) {
            is AttachmentItemView -> {
                view.onClick = {
                    onClickAttachmentItemView(it)
                }
            }
            is PasswordView -> {
                view.onCollectAccountText = {
                    accountItem.collectText()
                }
            }
            is OneTimePasswordView -> {
                view.findViewById<LinearLayout>(R.id.setupOtpLayout)
                    .findViewById<MaterialButton>(R.id.enterButton).setOnClickListener {
                        // Only one OTP request may be pending. The field is cleared when
                        // onActivityResult handles the result.
                        _assert(editingOneTimePasswordVew == null)
                        editingOneTimePasswordVew = view
                        // Collected first so the appName and userName passed to
                        // EnterOneTimePassword match what has been typed.
                        accountItem.collectFormData()
                        startActivityForResult(
                            EnterOneTimePassword.makeIntent(applicationContext, accountItem.appName, accountItem.userName),
                            enterOneTimePasswordSecretRequest
                        )
                    }
                view.findViewById<LinearLayout>(R.id.setupOtpLayout)
                    .findViewById<ImageButton>(R.id.scanButton).setOnClickListener {
                        _assert(editingOneTimePasswordVew == null)
                        editingOneTimePasswordVew = view
                        // The scan accepts QR codes only, with no beep. The extras ask for a
                        // dialog when camera permission is missing, and the result returns through
                        // onActivityResult's else branch.
                        val integrator = IntentIntegrator(this)
                        integrator.setPrompt(getString(R.string.turnOnFlashlightWithVolumeButton))
                        integrator.setDesiredBarcodeFormats("QR_CODE")
                        integrator.setBeepEnabled(false)
                        integrator.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", true)
                        integrator.addExtra(
                            "MISSING_CAMERA_PERMISSION_DIALOG_MESSAGE",
                            getString(R.string.missingCameraPermissionMessage)
                        )
                        integrator.initiateScan()
                    }
            }
        }

        // The cast relies on user name fields being built as TextInputView.
        if (entry.key == FieldKey.UserName) {
            val inputView = view as TextInputView
            inputView.findViewById<AppCompatImageButton>(R.id.endActionButton).visibility = VISIBLE
            inputView.findViewById<AppCompatImageButton>(R.id.endActionButton).setOnClickListener {
                val chooseUsernameDialog = ChooseUsernameDialog(this)
                // The field's inputType selects which saved names are offered, and "default" is
                // used when it has none.
                chooseUsernameDialog.loadUsernames(entry.field.inputType ?: "default")
                chooseUsernameDialog.onChooseUsername = {
                    inputView.setValue(it)
                }
                chooseUsernameDialog.show()
            }
        }

        return view
    }

    /**
     * An attachment with stored bytes opens the viewer, which can report a deletion through
     * viewAttachmentRequest. An empty field, or one whose data is empty, opens the chooser for a
     * new image instead.
     */
    private fun onClickAttachmentItemView(view: AttachmentItemView) {
        val attachmentInfo = view.attachmentInfo
        if (attachmentInfo != null) {
            val data = accountItem.getAttachmentData(attachmentInfo.identifier)
            if (data.isNotEmpty()) {
                startActivityForResult(
                    AttachmentViewer.makeIntent(
                        this,
                        attachmentInfo,
                        data,
                        true
                    ), viewAttachmentRequest
                )
                return
            }
        }

        editingAttachmentItemView = view
        chooseAttachmentFile()
    }

    /**
     * Offers an image content picker with the gallery as an extra choice. The result arrives as
     * chooseAttachmentRequest and saveAttachment handles it, so editingAttachmentItemView must be
     * set before this call.
     */
    private fun chooseAttachmentFile() {
        val attachmentsIntent = Intent(Intent.ACTION_GET_CONTENT)
        attachmentsIntent.type = "image/*"

        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

        val chooserIntent = Intent.createChooser(attachmentsIntent, "Select Image")

        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS, arrayOf(galleryIntent)
        )

        startActivityForResult(chooserIntent, chooseAttachmentRequest)
    }

    /**
     * A cancelled pick changes nothing. An OK result must carry a packageName extra, or the
     * not-null assertion throws.
     */
    private fun makeChooseAppLogoActivityLauncher(): ActivityResultLauncher<Intent> {
        return registerForActivityResult {
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data!!
                val packageName = data.getStringExtra("packageName")!!
                saveAppLogo(packageName)
            }
        }
    }

    /**
     * Replaces the logo with the icon loaded from that package, labelled as PNG. Values are
     * collected before the rebuild so typed input survives it, and the app name view then shows
     * the new logo.
     */
    private fun saveAppLogo(packageName: String) {
        accountItem.logoAttachmentInfo =
            AttachmentInfo.makeLogoAttachment("image/png")
        accountItem.logoAttachmentData = LogoHelper.loadApkLogo(packageName)
        accountItem.collectFormData()
        reloadFormView()
    }


    /**
     * Creates views into the four section layouts in this order: title, app name, basic, advanced,
     * tags, custom. Each list of views is stored back on accountItem so collectFormData can read
     * it. The layouts must be empty first, which reloadFormView ensures.
     */
    private fun makeFormView() {
        accountItem.makeTitleView()
        findViewById<LinearLayout>(R.id.titleSectionLayout).addView(accountItem.titleView!!)

        accountItem.appNameView = makeAppNameView()
        findViewById<LinearLayout>(R.id.basicSectionLayout).addView(accountItem.appNameView)

        val basicViews = ArrayList<EditorItemView>()
        for (entry in accountItem.basic) {
            val view = makeView(entry)
            findViewById<LinearLayout>(R.id.basicSectionLayout).addView(view)
            basicViews.add(view)
        }
        accountItem.basicViews = basicViews

        val advancedViews = ArrayList<EditorItemView>()
        for (entry in accountItem.advanced) {
            val view = makeView(entry)
            findViewById<LinearLayout>(R.id.advancedSectionLayout).addView(view)
            advancedViews.add(view)
        }
        accountItem.advancedViews = advancedViews

        accountItem.editorTagsView = makeTagEditorView()
        findViewById<LinearLayout>(R.id.advancedSectionLayout).addView(accountItem.editorTagsView)

        val customViews = ArrayList<EditorItemView>()
        for (entry in accountItem.custom) {
            val customView = makeCustomFieldView(entry)
            findViewById<LinearLayout>(R.id.customSectionLayout).addView(customView)
            customViews.add(customView)
        }
        accountItem.customViews = customViews

        // The custom section and its divider are hidden when there are no custom fields.
        findViewById<LinearLayout>(R.id.customSectionLayout).visibility =
            if (accountItem.custom.isEmpty()) GONE else VISIBLE
        findViewById<View>(R.id.addCustomFieldDivider).visibility =
            findViewById<LinearLayout>(R.id.customSectionLayout).visibility
        findViewById<ImageView>(R.id.passwordChangeProImageView).visibility =
            if (UserPlan.current.isFreePlan) VISIBLE else GONE

        // Saving stays disabled until the passport is loaded. An OK authentication result enables
        // the button.
        findViewById<MaterialButton>(R.id.saveAccountButton).isEnabled = Passport.main.isLoaded()
    }

    /**
     * Returns true on every path, marking the menu click as handled. It relies on editingAccount,
     * which only Edit mode loads and where alone the item is visible. Deletion also clears the
     * stored reminder days and reports isDeleted to the caller.
     */
    private fun onDeleteAccount(): Boolean {
        if (Passport.main.hasPassport() && !Passport.main.isLoaded()) {
            authenticationAlert.dismiss()
            startAuthentication()
            return true
        }

        showConfirmDeletionDialog(R.string.deleteAccount, R.string.confirmDeleteAccountMessage) {
            Config.setPasswordChangeRepeatDays(editingAccount!!.id, null)
            AccountManager.main.deleteAccount(editingAccount!!)
            setResult(Activity.RESULT_OK, Intent().putExtra("isDeleted", true))
            finish()
        }
        return true
    }

    /**
     * Custom note views get a close button. Other custom views are returned as makeView built
     * them.
     */
    private fun makeCustomFieldView(entry: SecretFieldEntry): EditorItemView {
        val view = makeView(entry)
        if (view is NoteView) {
            view.setShouldDisplayCloseButton(true)
            view.findViewById<ImageButton>(R.id.deleteImageButton).setOnClickListener {
                tryRemoveCustomView(this, view)
            }
        }
        return view
    }

    /**
     * A value that is empty or only whitespace removes the field. Any other text leaves the field
     * in place and shows an alert.
     */
    private fun tryRemoveCustomView(editor: AccountEditor, view: NoteView) {
        if (view.field.value.all { it.isWhitespace() }) {
            editor.removeCustomView(view)
        } else {
            editor.showAlertDialog(0, R.string.deleteContentAndDelete)
        }
    }

    /**
     * Removes the view from the layout, then removes both the entry and the view from accountItem,
     * so custom and customViews shrink together.
     */
    private fun removeCustomView(view: EditorItemView) {
        findViewById<LinearLayout>(R.id.customSectionLayout).removeView(view)
        findViewById<LinearLayout>(R.id.customSectionLayout).visibility =
            if (accountItem.custom.isEmpty()) GONE else VISIBLE
        findViewById<View>(R.id.addCustomFieldDivider).visibility =
            findViewById<LinearLayout>(R.id.customSectionLayout).visibility
        accountItem.custom -= view.field
        accountItem.customViews -= view
    }

    /**
     * Discards every section's views and builds new ones from accountItem. Callers collect form
     * data first when typed values must be kept. The new card number view has no handler yet, so
     * it is wired again here along with the action bar title.
     */
    private fun reloadFormView() {
        supportActionBar?.let {
            it.title = ViewAccountItem.getTemplateName(accountItem.identifier)
        }
        findViewById<LinearLayout>(R.id.titleSectionLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.basicSectionLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.customSectionLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.advancedSectionLayout).removeAllViews()
        makeFormView()

        accountItem.cardNumberView?.onValueChanged = {
            onPaymentCardNumberChanged(it)
        }
        // The new card number view shows its text in groups of 4.
        accountItem.cardNumberView?.textGroupSize = 4
        showChangeTemplate(accountItem.appNameView!!)
    }

    /**
     * Non-digits are dropped before parsing, so "4111 1111" parses as "41111111". On each change,
     * the issuer, card type, app name and logo are overwritten from the parsed card.
     */
    private fun onPaymentCardNumberChanged(text: String) {
        val raw = text.filter { it.isDigit() }
        val card = PaymentCard.parse(raw)

        accountItem.cardIssuerView?.setValue(card.issuer.localized)
        accountItem.cardTypeView?.setValue(card.cardType)
        accountItem.appNameView?.value = card.cardName
        accountItem.appNameView?.setPreferredLogo(LogoHelper.getPaymentCardLogo(raw, true))
    }

    /**
     * Free users who try to add a custom tag get the upgrade dialog.
     */
    private fun makeTagEditorView(): EditorTagsView {
        val view = EditorTagsView(this, null)
        view.bind(accountItem.selectedTags, accountItem.recommendTags, true)
        view.onFreeUserAddCustomTag = {
            showUpgradePlanDialog()
        }
        return view
    }

    /**
     * Both pro icons open the upgrade dialog, and both change-template controls run
     * onChangeTemplate. Each app name edit collects the form and rechecks whether a known template
     * can be offered.
     */
    private fun makeAppNameView(): AppNameView {
        val view = accountItem.makeAppNameView()
        view.findViewById<View>(R.id.editLogoButtonView).setOnClickListener { onEditLogoTouched() }
        view.findViewById<ImageView>(R.id.proLogoImageView).setOnClickListener {
            showUpgradePlanDialog()
        }
        view.findViewById<ImageView>(R.id.proButtonImageView).setOnClickListener {
            showUpgradePlanDialog()
        }
        view.findViewById<MaterialButton>(R.id.changeTemplateOkButton).setOnClickListener {
            onChangeTemplate()
        }
        view.findViewById<TextView>(R.id.changeTemplateTextView).setOnClickListener {
            onChangeTemplate()
        }
        view.setOnAppNameChanged {
            accountItem.collectFormData()
            showChangeTemplate(view)
        }

        return view
    }

    /**
     * With a logo already stored, the viewer opens and may report deletion through
     * viewAttachmentRequest. Otherwise the dialog offers a picked image or an installed app's
     * icon.
     */
    private fun onEditLogoTouched() {
        val logoInfo = accountItem.logoAttachmentInfo
        if (logoInfo != null && accountItem.logoAttachmentData.isNotEmpty()) {
            startActivityForResult(
                AttachmentViewer.makeLogoIntent(this, logoInfo, accountItem.logoAttachmentData, true),
                viewAttachmentRequest
            )
            return
        }

        chooseAccountLogoDialog.show()
    }

    /**
     * Looks up the known template for the typed app name. If the item cannot move to it, the
     * button is hidden and an alert explains. If the plan does not allow it, the upgrade dialog
     * shows. Otherwise the template is applied and the form rebuilt with its fields.
     */
    private fun onChangeTemplate() {
        accountItem.collectFormData()

        val template = KnownApps.getTemplate(accountItem.appName)
        if (!accountItem.isTemplateUpdatable(template)) {
            accountItem.appNameView?.hideChangeTemplateButton()
            showAlertDialog(0, R.string.cannotChangeToDefaultTemplate)
            return
        }

        if (!UserPlan.current.isAllowApp(template.identifier)) {
            showUpgradePlanDialog()
            return
        }

        accountItem.changeTemplate(template)
        reloadFormView()
    }

    /**
     * Non-password templates never offer a change. Otherwise the button shows only when the
     * template for the current name is one accountItem can switch to.
     */
    private fun showChangeTemplate(appNameView: AppNameView) {
        if (accountItem.isNonPasswordTemplate()) {
            return
        }

        val template = KnownApps.getTemplate(appNameView.value)
        if (accountItem.isTemplateUpdatable(template)) {
            appNameView.showChangeTemplateButton(template)
        } else {
            appNameView.hideChangeTemplateButton()
        }
    }

    /**
     * Runs on onResume while in Create mode with a URL. The URL is used once: the first run fills
     * the field, saves the account and copies a code to the clipboard, then clears it.
     */
    private fun trySaveOneTimePasswordUrl() {
        if (editMode != EditMode.Create) {
            return
        }

        val url = oneTimePasswordUrl ?: return
        val allViews =
            accountItem.basicViews + accountItem.advancedViews + accountItem.customViews
        // Scans basic, advanced and custom views, and the first view whose field equals
        // oneTimePasswordEntry takes the URL.
        for (view in allViews) {
            if (view.field != oneTimePasswordEntry) {
                continue
            }
            editingOneTimePasswordVew = view as OneTimePasswordView
            // Cleared before saving so no later resume applies the same URL again.
            oneTimePasswordUrl = null
            updateOneTimePasswordUri(url)
            editingOneTimePasswordVew = null
            return
        }
        // makeOneTimePasswordAccount places the entry in one of the three lists, so reaching here
        // means the form has no view for it.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Picks the allowed template for the token's issuer and reuses that template's OTP field. If
     * there is none, a custom OTP field with an empty value is added.
     */
    private fun makeOneTimePasswordAccount(): ViewAccountItem {
        val url = oneTimePasswordUrl!!
        // An invalid URL or an HOTP one makes getOneTimePasswordToken return null, and the account
        // is then built with an empty issuer.
        val token = getOneTimePasswordToken(url)
        val template = KnownApps.getAllowedTemplate(token?.issuer ?: "")
        val account = ViewAccountItem(this, template.identifier, token?.issuer ?: "", "create")
        // Basic entries are searched before advanced, so a basic OTP field wins.
        oneTimePasswordEntry = (account.basic + account.advanced).firstOrNull { it.key == FieldKey.OneTimePassword }
        if (oneTimePasswordEntry == null) {
            oneTimePasswordEntry = SecretFieldEntry(TemplateField.oneTimePassword, "")
            account.custom = listOf(oneTimePasswordEntry!!)
        }

        return account
    }

    /**
     * Applies a scanned or entered OTP URI to editingOneTimePasswordVew. It fills an empty app
     * name and user name from the token, stores the URI in the field, then saves the account and
     * copies the current code. Invalid or HOTP URIs stop after their message, and the field stays
     * unchanged.
     */
    private fun updateOneTimePasswordUri(uri: String?) {
        if (Passport.main.hasPassport() && !Passport.main.isLoaded()) {
            authenticationAlert.dismiss()
            startAuthentication()
            return
        }

        val token = getOneTimePasswordToken(uri) ?: return
        val field = editingOneTimePasswordVew!!.field
        _assert(field.key == FieldKey.OneTimePassword)

        val appNameView = accountItem.appNameView!!
        if (appNameView.value.isEmpty()) {
            // A URL without an issuer leaves the app name empty.
            appNameView.setText(token.issuer ?: "")
        }
        // Only a basic user name field that is still empty is filled.
        tryUpdateUserName(token.accountName)
        editingOneTimePasswordVew!!.setOtpText(uri!!)
        field.value = uri

        // A new account over the plan limit keeps the URI in the form but is not saved. The
        // upgrade dialog appears 500 ms later.
        if (!UserPlan.current.isAllowMoreAccount() && editingAccount == null) {
            Handler(Looper.getMainLooper()).postDelayed({
                showUpgradePlanDialog()
            }, 500)
            return
        }

        // saveOneTimePasswordSecret catches its own failures, so the code is copied and the toast
        // shown either way.
        saveOneTimePasswordSecret()
        val otpCode = OtpHelper.generateOtpCode(token)
        Clipboard.copySensitive(otpCode)
        Toast.makeText(this, R.string.otpCodeCopied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only an empty user name field is written, and then the token must carry an account name for
     * the not-null assertion.
     */
    private fun tryUpdateUserName(userName: String?) {
        val view = accountItem.basicViews.firstOrNull { it.field.key == FieldKey.UserName } ?: return
        if (view.value.isEmpty()) {
            view.setText(userName!!)
        }
    }

    /**
     * Runs the same steps as saveAccount without finishing, so the editor stays open after an OTP
     * is added. A failure shows a toast and offers a retry of this same save.
     */
    private fun saveOneTimePasswordSecret() {
        try {
            accountItem.collectFormData()
            if (editingAccount != null) {
                AccountManager.main.updateAccount(editingAccount!!, accountItem.makePlainAccount())
            } else {
                editingAccount = AccountManager.main.saveNewAccount(accountItem.source!!, accountItem.makePlainAccount())
            }
            Config.setPasswordChangeRepeatDays(editingAccount!!.id, passwordChangeReminderDialog.changeRepeatDays)
        } catch (e: Exception) {
            Log.e("Account", "Failed to saveOneTimePasswordSecret", e)
            Toast.makeText(this, getString(R.string.updateAccountFailed), Toast.LENGTH_SHORT).show()
            retrySaveAccount { saveOneTimePasswordSecret() }
        }
    }

    /**
     * Returns null silently for a null URI, with a toast for an unparsable one and with an alert
     * for an HOTP token. Callers therefore need only a null check.
     */
    private fun getOneTimePasswordToken(otpUriValue: String?): OtpToken? {
        otpUriValue ?: return null
        val token = OtpHelper.initializeOtpToken(otpUriValue)
        if (token == null) {
            Toast.makeText(this, R.string.invalidOtp, Toast.LENGTH_SHORT).show()
            return null
        }
        if (token.type == "hotp") {
            showAlertDialog(R.string.hotp, R.string.donotSupportHOTP)
            return null
        }
        return token
    }

    /**
     * Each branch handles the activity it launched, and the OTP branches clear the view reference
     * held for their request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            viewAttachmentRequest -> {
                tryDeleteAttachment(resultCode, data)
            }

            chooseAttachmentRequest -> {
                saveAttachment(resultCode, data)
            }

            enterOneTimePasswordSecretRequest -> {
                if (resultCode == RESULT_OK) {
                    // A missing extra yields null, which getOneTimePasswordToken ignores without a
                    // message.
                    updateOneTimePasswordUri(data!!.getStringExtra("oneTimePasswordSecret"))
                }
                editingOneTimePasswordVew = null
            }
            // result of the passport authentication
            1001 -> {
                if (resultCode == RESULT_OK) {
                    findViewById<MaterialButton>(R.id.saveAccountButton).isEnabled = true
                } else {
                    authenticationAlert.show()
                }
            }
            else -> {
                // Any other code is offered to the barcode library. A cancelled scan still gives a
                // result with null contents, which getOneTimePasswordToken ignores.
                val result: IntentResult? =
                    IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    updateOneTimePasswordUri(result.contents)
                    editingOneTimePasswordVew = null
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Acts only when the viewer reports deleted along with an attachment identifier. A logo is
     * cleared from accountItem directly. Any other attachment loses its data and its field view,
     * found through the identifier used as the view's tag.
     */
    private fun tryDeleteAttachment(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        if (data == null) {
            return
        }

        val isDeleted = data.getBooleanExtra("deleted", false)
        if (!isDeleted) {
            return
        }
        val attachment = data.getStringExtra("attachment")!!
        Log.d(logTag, "deleting attachment ${attachment} $isDeleted")
        if (accountItem.isLogoAttachment(attachment)) {
            accountItem.logoAttachmentInfo = null
            accountItem.logoAttachmentData = ByteArray(0)
            return
        }

        accountItem.deleteAttachment(attachment)
        // countBefore is read after deleteAttachment, so the asserts expect removeCustomView to
        // drop exactly one entry and its view.
        val countBefore = accountItem.custom.size
        val attachmentView = findViewById<LinearLayout>(R.id.customSectionLayout)
            .findViewWithTag<AttachmentItemView>(attachment)
        removeCustomView(attachmentView)
        _assert(accountItem.custom.size == accountItem.customViews.size)
        _assert(accountItem.custom.size == countBefore - 1)
    }

    /**
     * Reads the picked URI's metadata and bytes and rejects non-image MIME types with an alert.
     * The data is stored as a new field attachment or as the account logo, depending on
     * editingAttachmentItemView's type.
     */
    private fun saveAttachment(resultCode: Int, data: Intent?) {
        Log.d(logTag, "saveAttachment $resultCode uri ${data?.data}")
        if (resultCode != RESULT_OK) {
            return
        }
        _assert(editingAttachmentItemView != null)
        data ?: return
        val uri = data.data ?: return
        // A URI the resolver cannot query, or an empty cursor, stores nothing.
        contentResolver.query(uri, null, null, null, null, null)?.use {
            if (!it.moveToFirst()) {
                return@use
            }

            // A failure to open the stream is swallowed and treated like no data.
            val openInputStream = kotlin.runCatching { contentResolver.openInputStream(uri) }.getOrNull() ?: return@use
            openInputStream.use { inputStream ->
                val mimeType = it.getStringValue(MediaStore.Images.Media.MIME_TYPE)
                if (!mimeType.startsWith("image/")) {
                    Log.e(logTag, "it is not image, mime $mimeType")
                    showAlertDialog(0, R.string.invalidAttachment)
                    return@use
                }

                val data = inputStream.readBytes()
                when (editingAttachmentItemView) {
                    is AttachmentItemView -> {
                        val view = editingAttachmentItemView as AttachmentItemView
                        // The info is built from the field's name, the MIME type and the display
                        // name, and the bytes are stored under its identifier.
                        val info = AttachmentInfo.make(
                            view.field.localizedName,
                            mimeType,
                            it.getStringValue(MediaStore.Images.Media.DISPLAY_NAME)
                        )
                        accountItem.setAttachmentData(info.identifier, data)
                        view.attachmentInfo = info
                        Log.d(logTag, "attachmentInfo ${info.identifier} data ${data.size}")
                    }
                    is AppNameView -> {
                        accountItem.logoAttachmentInfo =
                            AttachmentInfo.makeLogoAttachment(mimeType)
                        accountItem.logoAttachmentData = data
                    }
                    else -> {
                        // not possible
                        Log.e(logTag, "unexpected attachment ${editingAttachmentItemView}")
                    }
                }
                // Collected so the new data is already in accountItem when onResume rebuilds the
                // form.
                accountItem.collectFormData()
            }
        }

        editingAttachmentItemView = null
    }

    /**
     * The delete item shows as an action in Edit mode and is hidden in every other mode.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.account_editor, menu)
        deleteAccountMenuItem = menu.findItem(R.id.deleteAccountMenuItem)
        deleteAccountMenuItem?.setOnMenuItemClickListener { onDeleteAccount() }
        showMenuItem(deleteAccountMenuItem!!, editMode == EditMode.Edit)

        return super.onCreateOptionsMenu(menu)
    }

    private fun showMenuItem(item: MenuItem, shouldShow: Boolean) {
        item.isVisible = shouldShow;
        item.setShowAsAction(if (shouldShow) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Checks run in order: passport loaded, plan limit for new accounts, valid app name. Only then
     * are values collected and saved, and every path returns true.
     */
    private fun onSaveButtonClicked(): Boolean {
        hideKeyboard()

        if (Passport.main.hasPassport() && !Passport.main.isLoaded()) {
            authenticationAlert.dismiss()
            startAuthentication()
            return true
        }

        if (!UserPlan.current.isAllowMoreAccount() && editingAccount == null) {
            showUpgradePlanDialog()
            return true
        }

        if (accountItem.isAppNameInvalid()) {
            accountItem.appNameView?.editText?.let { editText ->
                editText.requestFocus()
                // After 200 ms the scroll view moves to 64 pixels from the top.
                findViewById<ScrollView>(R.id.editorScrollView).postDelayed({
                    findViewById<ScrollView>(R.id.editorScrollView).smoothScrollTo(0, 64)
                }, 200)
            }

            Toast.makeText(applicationContext, getString(R.string.fillAppName), Toast.LENGTH_SHORT).show()
            return true
        }

        accountItem.collectFormData()
        saveAccount()
        return true
    }

    /**
     * Updates the stored account when one exists; otherwise it saves a new one from
     * accountItem.source and keeps it, so a retry updates instead of adding a second copy. It then
     * stores the reminder days and closes. On failure the form stays open with a retry dialog.
     */
    private fun saveAccount() {
        try {
            if (editingAccount != null) {
                AccountManager.main.updateAccount(editingAccount!!, accountItem.makePlainAccount())
            } else {
                editingAccount = AccountManager.main.saveNewAccount(accountItem.source!!, accountItem.makePlainAccount())
            }
            Config.setPasswordChangeRepeatDays(editingAccount!!.id, passwordChangeReminderDialog.changeRepeatDays)
            finish()
        } catch (e: Exception) {
            Log.e("Account", "Failed to save account", e)
            Toast.makeText(this, getString(R.string.addAccountFailed), Toast.LENGTH_SHORT).show()
            retrySaveAccount { saveAccount() }
        }
    }

    /**
     * Back and outside taps cannot close the dialog, so the user must choose. Retry runs the same
     * save again, which can reopen this dialog, and Cancel leaves the form open and unsaved.
     */
    private fun retrySaveAccount(retry: Runnable) {
        makeAlertDialogBuilder()
            .setCancelable(false)
            .setTitle(getString(R.string.saveAccountError))
            .setMessage(getString(R.string.saveFailedAndRetry))
            .setPositiveButton(R.string.retry) { _, _ -> retry.run() }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create().show()
    }
}
