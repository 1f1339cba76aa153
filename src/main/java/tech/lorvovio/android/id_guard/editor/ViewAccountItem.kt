/*
 * Holds the editable state of one account entry for an editor screen. It is built from a template
 * identifier, from an existing AccountItem, or through the companion factories for autofill signup
 * and save, and each path ends by passing the basic and advanced lists through the template. Views
 * are then created and bound to the entries, collectFormData copies view values back into them,
 * and makePlainAccount packages the result with attachments, autofill targets, tags and logo.
 * Template switches go through isTemplateUpdatable and changeTemplate, which keeps the user's own
 * tags.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import java.io.File
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.RevisionHelper
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.SecureTemplate
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.model.TemplateFieldNames
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils._assert

/**
 * The primary constructor only stores context. Every caller must set identifier before
 * appNameEntry is first touched, because appNameField derives from identifier; setAppName is the
 * usual first touch.
 */
class ViewAccountItem private constructor(internal val context: Context) {
    var appNameView: AppNameView? = null
    internal var editorTagsView: EditorTagsView? = null
    var titleView: TextInputView? = null

    internal var identifier: String = ""

    // For android autofill
    internal var fillApps: Set<String> = setOf()
    internal var fillAndroids: Set<String> = setOf()
    internal var fillWebsites: Set<String> = setOf()
    internal var fillIos: Set<String> = setOf()

    private val titleEntry: SecretFieldEntry by lazy { SecretFieldEntry(TemplateField.title, "") }
    internal var appName: String = ""
        private set
    /**
     * This is computed once from the identifier current at first access, so a later identifier
     * change in changeTemplate does not rebuild it.
     */
    private val appNameField: TemplateField by lazy { TemplateField.getAppNameField(identifier) }
    private val appNameEntry: SecretFieldEntry by lazy { SecretFieldEntry(appNameField, "") }

    var basic: List<SecretFieldEntry> = listOf()
    internal var custom: List<SecretFieldEntry> = listOf()
    internal var advanced: List<SecretFieldEntry> = listOf()
    internal var basicViews: List<EditorItemView> = listOf()
    internal var customViews: List<EditorItemView> = listOf()
    internal var advancedViews: List<EditorItemView> = listOf()
    /**
     * Holds only attachments added or replaced in this session, keyed by attachment identifier;
     * getAttachmentData falls back to the edited account for the rest.
     */
    private var attachmentsData: Map<String, ByteArray> = mapOf()
    internal var selectedTags: List<String> = listOf()
    var recommendTags: List<String> = listOf()

    // ---- logo attachment
    var logoAttachmentData: ByteArray = byteArrayOf()

    internal var template: SecureTemplate = SecureTemplate.default
    internal var source: String? = null

    var editingAccount: AccountItem? = null

    var logoAttachmentInfo: AttachmentInfo? = null

    /**
     * For a new entry, basic and advanced start empty, so prepareFields fills them from the
     * template, and KnownApps tags become selected tags right away.
     */
    constructor(context: Context, identifier: String, appName: String, source: String): this(context) {
        this.identifier = identifier

        setAppName(appName)
        this.source = source

        template = KnownApps.getTemplate(identifier)
        selectedTags = KnownApps.getAppTag(identifier).toList()

        prepareFields()
        if (this.identifier == "paymentCard") {
            // first throws if the payment card template yields no entry whose field equals
            // cardTransactionPassword.
            val transactionField = basic.first<SecretFieldEntry> { it.field == TemplateField.cardTransactionPassword }
            // the template must hand out its own copy of the field
            _assert(transactionField.field !== TemplateField.cardTransactionPassword)
        }
    }

    /**
     * For an existing entry, stored tags stay selected and KnownApps tags only become
     * recommendations.
     */
    constructor(context: Context, editingAccount: AccountItem): this(context) {
        this.editingAccount = editingAccount

        identifier = editingAccount.identifier
        titleEntry.value = editingAccount.title

        setAppName(editingAccount.appName)

        fillApps = editingAccount.fillApps
        fillWebsites = editingAccount.fillWebsites
        fillAndroids = editingAccount.fillAndroids
        fillIos = editingAccount.fillIos

        selectedTags = editingAccount.tags
        recommendTags = KnownApps.getAppTag(identifier).toList()

        basic = editingAccount.plainBasic
        custom = editingAccount.plainCustom
        advanced = editingAccount.plainAdvanced

        template = KnownApps.getTemplate(identifier)

        logoAttachmentInfo = editingAccount.logoAttachmentInfo
        // Logo bytes are copied only when the account has logo info; otherwise logoAttachmentData
        // stays empty.
        if (logoAttachmentInfo != null) {
            logoAttachmentData = editingAccount.logoAttachmentData
        }

        // Stored entries are passed through the template here, after template is set from the
        // identifier.
        prepareFields()
    }

    val title: String get() = titleEntry.value
    fun makeTitleView() {
        titleView = TextInputView(context).also {
            it.bind(titleEntry, true)
        }
    }

    fun makeAppNameView(): AppNameView {
        val view = AppNameView(context)
        view.bind(identifier, appNameEntry, logoAttachmentData, true)

        // The preferred logo is derived from the card number held in basic at this moment, not
        // from the live view.
        if (isPaymentCard()) {
            val logo = LogoHelper.getPaymentCardLogo(cardNumber, true)
            view.setPreferredLogo(logo)
        }

        return view
    }

    fun setAttachmentData(identifier: String, attachmentData: ByteArray) {
        // Setting the same identifier again replaces the earlier bytes.
        attachmentsData += Pair(identifier, attachmentData)
    }

    fun deleteAttachment(identifier: String) {
        attachmentsData -= identifier
    }

    /**
     * Lookup order is session data, then the edited account's stored attachment, then an empty
     * array.
     */
    fun getAttachmentData(identifier: String): ByteArray = attachmentsData[identifier] ?: editingAccount?.getPlainAttachment(identifier) ?: byteArrayOf()

    fun isPaymentCard(): Boolean = identifier == "paymentCard"
    fun isNonPasswordTemplate(): Boolean {
        val nonPasswordTemplateList  = listOf(
                "backupPasswordFile",
                "masterPasswordFile",
                "paymentCard",
                "secureNote",
                "contact",
                "idCard"
        )
        return nonPasswordTemplateList.contains(identifier)
    }

    val userName: String? get() {
        return basic.firstOrNull () { it.key == FieldKey.UserName }?.value
    }

    /**
     * Throws if appNameView has not been assigned yet.
     */
    internal fun isAppNameInvalid(): Boolean {
        return appNameView!!.value.isBlank()
    }

    /**
     * The cast to TextInputView? throws if the matching view is some other EditorItemView type.
     */
    val cardNumberView get(): TextInputView? = basicViews.find { it.field.field == TemplateField.cardNumber } as TextInputView?
    val cardIssuerView get(): TextInputView? = basicViews.find { it.field.field == TemplateField.cardIssuer } as TextInputView?
    val cardTypeView get(): TextInputView? = basicViews.find { it.field.field == TemplateField.cardType } as TextInputView?
    val cardNumber: String get() {
        val field = basic.find { it.field == TemplateField.cardNumber }
        return field?.value ?: ""
    }

    /**
     * A null name leaves any existing logo untouched; a set name replaces the logo info with a PNG
     * logo and reads the whole file, which throws if it cannot be read.
     */
    fun setLogoFile(fileName: String?) {
        if (fileName == null) {
            return
        }
        logoAttachmentInfo = AttachmentInfo.makeLogoAttachment("image/png")
        logoAttachmentData = File(fileName).readBytes()
    }
    fun isLogoAttachment(identifier: String): Boolean = logoAttachmentInfo?.identifier == identifier

    fun setAppName(appName: String) {
        this.appName = appName
        appNameEntry.value = appName
    }

    fun setPassword(password: String) {
        basic.firstOrNull () { it.key == FieldKey.Password }?.value = password
    }

    private fun isEmailAddress(address: String): Boolean {
        return address.contains("@")
    }

    fun setUserName(userName: String) {
        val fields = basic + advanced
        val field = if (isEmailAddress(userName)) {
            fields.firstOrNull() { it.key == FieldKey.UserName && it.field.inputType == "emailAddress"}
                ?: fields.firstOrNull() { it.key == FieldKey.UserName }

        } else {
            fields.firstOrNull () { it.key == FieldKey.UserName }
        }
        field?.value = userName
    }

    internal fun collectFormData() {
        // Only appNameView is checked, yet titleView and editorTagsView are dereferenced with !!
        // below, so all three must be set together.
        if (appNameView == null) {
            Log.d(logTag, "view not initialized")
            return
        }
        titleEntry.value = (titleView!!.value).trim()
        setAppName((appNameView!!.value).trim())

        selectedTags = editorTagsView!!.selectedTags

        // The lists are rebuilt in view order, writing each view's value into the entry object it
        // was bound to.
        basic = basicViews.map { val f = it.field; f.value = it.value; f }
        custom = customViews.map { val f = it.field; f.value = it.value; f }
        advanced = advancedViews.map { val f = it.field; f.value = it.value; f }
    }

    private fun prepareFields() {
        basic = template.updateBasicFields(basic)
        advanced = template.updateAdvancedFields(advanced)
    }

    /**
     * Callers must check isTemplateUpdatable first. Tags the user chose beyond the old
     * recommendations survive: selected [work, mine] with recommended [work] keeps {mine}; if the
     * new recommendations are [bank], the result is [mine, bank].
     */
    fun changeTemplate(target: SecureTemplate) {
        _assert(isTemplateUpdatable(target))

        val selectedAndUserTags = selectedTags.subtract(recommendTags)
        // Empty entries are dropped before the new template reshapes the lists, so only
        // data-bearing fields carry over.
        basic = target.updateBasicFields(basic.filter { it.data.isNotEmpty() })
        advanced = target.updateAdvancedFields(advanced.filter { it.data.isNotEmpty() })
        custom = custom.filter { it.data.isNotEmpty() }

        template = target
        identifier = target.identifier
        recommendTags = KnownApps.getAppTag(identifier).toList()
        selectedTags = selectedAndUserTags.union(recommendTags).toList()
        // This runs the target template over the lists a second time, now through the template
        // field.
        prepareFields()
    }

    internal fun makePlainAccount(): PlainAccount {
        // Custom entries without data are not saved.
        val customFields = custom.filter { it.data.isNotEmpty() }

        // A creation change is recorded only when no existing account is being edited.
        val accountChanges = if (editingAccount == null) listOf(RevisionHelper.makeNewAccountChange()) else listOf()

        val plainAccount = PlainAccount(identifier, appName, basic, advanced, customFields,
                attachmentsData, fillApps, fillWebsites, fillAndroids, fillIos, // props
                title, selectedTags, accountChanges)

        plainAccount.logoInfo = logoAttachmentInfo
        plainAccount.logoData = logoAttachmentData
        return plainAccount
    }

    /**
     * Switching from the default template is allowed to any non-default target. Otherwise the
     * target must be the default, advanced must hold no data, at most one UserName and one
     * Password may hold data, and every other basic field must be empty.
     */
    fun isTemplateUpdatable(targetTemplate: SecureTemplate): Boolean {
        // template --> target

        if (template.isDefault()) {
            return targetTemplate.isNotDefault()
        }
        if (targetTemplate.isNotDefault()) {
            return false
        }

        if (advanced.any { it.data.isNotEmpty() }) {
            return false
        }

        if (basic.filter() { it.key == FieldKey.UserName }.count { it.data.isNotEmpty() } > 1) {
            // can't assign multiple
            return false
        }

        if (basic.filter() { it.key == FieldKey.Password }.count { it.data.isNotEmpty()  } > 1) {
            // can't assign multiple
            return false
        }

        return basic.filter() { it.key != FieldKey.UserName && it.key != FieldKey.Password }
            .all{ it.data.isEmpty() }
    }
    fun setPasswordFile(path: String, extension: String, mime: String) {
        val file = File(path)
        // An unreadable file makes this return silently, leaving state unchanged.
        val data = runCatching { file.readBytes() }.getOrNull() ?: return

        val name = "${file.nameWithoutExtension}.${extension}"
        val attachmentInfo = AttachmentInfo.make(file.nameWithoutExtension, mime, name)
        // This replaces the whole attachment map, so earlier session attachments are discarded.
        attachmentsData = mapOf(attachmentInfo.identifier to data)
        // The attachment descriptor is stored as JSON in the first basic entry; basic must be
        // non-empty or this throws.
        basic[0].value = Jason.toSafeJson(attachmentInfo)

        // try best to delete file
        file.delete()
    }

    /**
     * Field kinds whose entered text collectText gathers.
     */
    private val textKeys = setOf(FieldKey.AppName, FieldKey.UserName, FieldKey.Birthday, FieldKey.SecurityQuestion, FieldKey.Text, FieldKey.SecurityAnswer, FieldKey.Note)

    /**
     * Values come from the live views, but appName comes from the stored property, which matches
     * the view only after collectFormData or setAppName.
     */
    fun collectText(): List<String> {
        val fieldViews = basicViews + customViews + advancedViews
        val views = fieldViews.filter { textKeys.contains(it.field.key) }
        return views.map { it.value } + appName
    }

    companion object {
        private val logTag = ViewAccountItem::class.simpleName

        /**
         * Any identifier not listed, including unknown ones, gets the generic account name.
         */
        fun getTemplateName(identifier: String): String {
            val templateName = when (identifier) {
                "paymentCard" -> TemplateFieldNames.paymentCard
                "idCard" -> TemplateFieldNames.idCard
                "contact" -> TemplateFieldNames.contact
                "secureNote" -> TemplateFieldNames.secureNote
                else -> TemplateFieldNames.account
            }
            return templateName.getLocalized()
        }

        fun make(context: Context, appIdentifier: String, appName: String, isAndroidApp: Boolean): ViewAccountItem {
            // check whether app's name or appid
            val item = ViewAccountItem(context)

            // The template lookup uses the app identifier, or the app name when the identifier is
            // empty.
            val fillName = if (appIdentifier.isEmpty()) appName else appIdentifier

            item.template = KnownApps.getAllowedTemplate(fillName)
            item.identifier = item.template.identifier

            item.setAppName(appName)
            item.selectedTags = KnownApps.getAppTag(item.identifier).toList()

            // Autofill targets are recorded only for the default template: the package for Android
            // apps, otherwise the app name as a website, and only when non-empty.
            if (item.template.isDefault()) {
                if (isAndroidApp) {
                    if (appIdentifier.count() > 0) {
                        item.fillAndroids += appIdentifier
                    }
                } else {
                    if (appName.count() > 0) {
                        item.fillWebsites += appName
                    }
                }
                Log.d(logTag, "fill isAndroidApp $isAndroidApp, ${item.fillWebsites}, ${item.fillAndroids}")
            }

            // Fields exist only after this, so callers such as makeSave can fill username and
            // password afterwards.
            item.prepareFields()
            return item
        }

        fun makeSignup(context: Context, appIdentifier: String, appName: String, logoFile: String?, isAndroidApp: Boolean): ViewAccountItem {
            // Same as make, but marks the source as signup and optionally attaches a logo file.
            val item = ViewAccountItem.make(context, appIdentifier, appName, isAndroidApp)
            item.source = "signup"

            item.setLogoFile(logoFile)

            return item
        }

        fun makeSave(context: Context, appIdentifier: String, appName: String, userName: String, password: String, logoFile: String?, isAndroidApp: Boolean): ViewAccountItem {
            val item = ViewAccountItem.make(context, appIdentifier, appName, isAndroidApp)
            item.source = "save"

            // Runs after make has prepared the fields, so the template's UserName and Password
            // entries exist to receive the values.
            item.setUserName(userName)
            item.setPassword(password)
            item.setLogoFile(logoFile)

            return item
        }
    }
}
