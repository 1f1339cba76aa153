/*
 * Exports the stored accounts as one zip archive. After authentication, the activity loads every
 * account item, drops backup and master-password items, and sorts the rest into payment cards,
 * secure notes, ID cards, contacts and a remaining password group. It writes one JSON or CSV file
 * per group into a fresh cache directory and copies logos and attachments into subfolders there.
 * It then zips the lot, with a password if one was typed, and hands the archive to a share intent.
 * The Compose screen keeps the chosen format and password in ExportAccountsModel, and the
 * top-level functions map each AccountItem to its export record.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap

import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.google.accompanist.appcompattheme.AppCompatTheme

import net.lingala.zip4j.ZipFile

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.model.cardNumber
import tech.lorvovio.android.id_guard.model.isPaymentCard
import tech.lorvovio.android.id_guard.utils.XCenterColumn
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.UnelevatedRoundButton
import tech.lorvovio.android.id_guard.utils.addingFile
import tech.lorvovio.android.id_guard.utils.backupDirectory
import tech.lorvovio.android.id_guard.utils.isOK
import tech.lorvovio.android.id_guard.utils.makePrettyJson
import tech.lorvovio.android.id_guard.utils.prepareDirectory
import tech.lorvovio.android.id_guard.utils.registerForActivityResult
import tech.lorvovio.android.id_guard.utils.writeFile

import java.io.File

/**
 * The activity owns two on-disk results: the staging directory and the finished zip. Both are kept
 * in fields so that onDestroy can remove them, whichever export step last created them.
 */
class ExportAccounts : BaseActivity() {

    /**
     * This is lateinit and only assigned in onCreate, so exportAccounts must not run before
     * onCreate. It is launched once per export, at the end of exportAccounts.
     */
    private lateinit var sendFileLauncher: ActivityResultLauncher<Intent>
    /**
     * This is null until makeZip runs. It is set before any entry is written, so onDestroy deletes
     * even a partly written archive.
     */
    private var exportedFile: File? = null
    /**
     * The model comes from viewModels(), so the selected format, password and button flags outlive
     * configuration changes, unlike the plain fields of this activity.
     */
    private val model: ExportAccountsModel by viewModels()
    /**
     * This is set at the start of each authenticated export and removed in onDestroy. It is null
     * if the user never got past authentication.
     */
    private var workingDirectory: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The result is not inspected. Whether the share finished or was cancelled, the start
        // button is faded out and the done button faded in.
        sendFileLauncher = registerForActivityResult {
            model.isStartButtonDisplayed = false
            model.isDoneButtonDisplayed = true
        }

        setContent {
            AppCompatTheme {
                ExportAccountsView(model)
            }
        }
    }

    /**
     * Both deletes use ?., so leaving the screen before any export has run deletes nothing.
     * deleteRecursively removes the per-group files and the logo and attachment folders together.
     */
    override fun onDestroy() {
        super.onDestroy()

        workingDirectory?.deleteRecursively()
        exportedFile?.delete()
    }

    companion object {
        fun makeIntent(context: Context) =
            Intent(context, ExportAccounts::class.java)
    }

    /**
     * The whole pipeline runs inside the authentication callback and only when the result passes
     * isOK. A failed or cancelled authentication returns before any directory is touched.
     */
    fun exportAccounts() = launchAuthentication {
        if (!it.isOK()) return@launchAuthentication
        // Each run starts from an empty staging directory, so files from an earlier run in the
        // same session cannot leak into the zip.
        workingDirectory = prepareWorkingDirectory()

        // make lists of accounts
        val allAccounts = AccountManager.main.loadAccountItems()
            .filter {
                // Backup items and the two password-file identifiers are removed before grouping,
                // so they appear in no group file and their logos and attachments are not
                // exported.
                !it.isBackupAccount &&
                        it.identifier != "backupPasswordFile" &&
                        it.identifier != "masterPasswordFile"
            }
        // The groups are not forced to be exclusive: an item matching two filters lands in both
        // files. For example, 10 accounts with 2 cards, 1 note, 0 ID cards and 3 contacts leave 4
        // for passwords.
        val paymentCards = allAccounts.filter { it.isPaymentCard }
        val secureNotes = allAccounts.filter { it.identifier == "secureNote" }
        val idCards = allAccounts.filter { it.identifier == "idCard" }
        val contacts = allAccounts.filter { it.identifier == "contact" }
        // List minus List removes every element equal to one in the other list, so this relies on
        // AccountItem equality. The four named groups are written only when non-empty, but the
        // password file is always written, even with zero rows.
        val passwords = allAccounts - paymentCards - secureNotes - idCards - contacts

        // Any selection other than the model's json value means CSV. The same flag drives all five
        // group writers.
        val isJsonFormat = model.selectedFormat == model.json
        // export
        val files = listOf(
            if (paymentCards.isNotEmpty()) exportPaymentCards(
                paymentCards, workingDirectory!!, isJsonFormat
            ) else null,
            if (secureNotes.isNotEmpty()) exportSecureNotes(
                secureNotes, workingDirectory!!, isJsonFormat
            ) else null,
            if (idCards.isNotEmpty()) exportIdCards(
                idCards, workingDirectory!!, isJsonFormat
            ) else null,
            if (contacts.isNotEmpty()) exportContacts(
                contacts, workingDirectory!!, isJsonFormat
            ) else null,
            exportPasswords(passwords, workingDirectory!!, isJsonFormat)
        ).filterNotNull()
        // Logos and attachments are taken from allAccounts rather than per group, so items of
        // every category contribute to the shared logo and attachment folders.
        val logosDir = exportLogos(allAccounts, workingDirectory!!)
        val resultsDir = exportAttachments(allAccounts, workingDirectory!!)
        // The directory names passed here become the folder prefixes inside the zip. An empty
        // model.password selects the unencrypted branch of makeZip.
        val zipFile = makeZip(files, logosDir, resultsDir, model.password)

        // The zip is sent with MIME type application/zip. When the launched activity returns, the
        // callback registered in onCreate flips the buttons.
        sendFileLauncher.launch(makeSendFileIntent(zipFile, "application/zip"))
    }

    /**
     * The directory is cacheDir/exporting. Any leftover copy is deleted first, then the directory
     * is recreated.
     */
    private fun prepareWorkingDirectory(): File {
        val workingDir = cacheDir.addingFile("exporting")
        if (workingDir.exists()) workingDir.deleteRecursively()
        workingDir.mkdirs()
        return workingDir
    }

    /**
     * Each account writes its own logo into the shared "logo" folder. The folder is returned even
     * if no account has a logo, and makeZip then adds nothing from it.
     */
    private fun exportLogos(all: List<AccountItem>, directory: File): File {
        val logosDir = directory.prepareDirectory("logo")
        all.forEach { account -> account.exportLogo(logosDir) }
        return logosDir
    }

    /**
     * This works the same way as exportLogos but for attachments. The folder name "attachment"
     * becomes the prefix of every attachment entry in the zip.
     */
    private fun exportAttachments(all: List<AccountItem>, directory: File): File {
        val attachmentsDir = directory.prepareDirectory("attachment")
        all.forEach { account -> account.exportAttachments(attachmentsDir) }
        return attachmentsDir
    }

    /**
     * In JSON mode the whole list is serialised as one pretty-printed array. In CSV mode the file
     * gets ExportContact.header followed by one row per account, in the order of the input list.
     * Either way the returned File is the one later added to the zip at its root.
     */
    private fun exportContacts(accounts: List<AccountItem>, directory: File, isJson: Boolean): File {
        return if (isJson) {
            val contacts = accounts.map { getExportContact(it) }
            directory.writeFile("contact.json", makePrettyJson(contacts))
        } else {
            directory.addingFile("contact.csv").also {
                it.writeCsv(
                    header = ExportContact.header,
                    rows = accounts.map { account -> getExportContact(account).row },
                )
            }
        }
    }

    /**
     * This uses the same JSON/CSV split as exportContacts, writing secure-note.json or
     * secure-note.csv from ExportSecureNote records.
     */
    private fun exportSecureNotes(accounts: List<AccountItem>, directory: File, isJson: Boolean): File {
        return if (isJson) {
            val contacts = accounts.map { getExportSecureNote(it) }
            directory.writeFile("secure-note.json", makePrettyJson(contacts))
        } else {
            directory.addingFile("secure-note.csv").also {
                it.writeCsv(
                    header = ExportSecureNote.header,
                    rows = accounts.map { account -> getExportSecureNote(account).row },
                )
            }
        }
    }

    /**
     * This uses the same JSON/CSV split as exportContacts, writing id-card.json or id-card.csv
     * from ExportIdCard records.
     */
    private fun exportIdCards(accounts: List<AccountItem>, directory: File, isJson: Boolean): File {
        return if (isJson) {
            val contacts = accounts.map { getExportIdCard(it) }
            directory.writeFile("id-card.json", makePrettyJson(contacts))
        } else {
            directory.addingFile("id-card.csv").also {
                it.writeCsv(
                    header = ExportIdCard.header,
                    rows = accounts.map { account -> getExportIdCard(account).row },
                )
            }
        }
    }

    /**
     * This uses the same JSON/CSV split as exportContacts, writing payment-card.json or
     * payment-card.csv from ExportPaymentCard records.
     */
    private fun exportPaymentCards(accounts: List<AccountItem>, directory: File, isJson: Boolean): File {
        return if (isJson) {
            val paymentCards = accounts.map { getExportPaymentCard(it) }
            directory.writeFile("payment-card.json", makePrettyJson(paymentCards))
        } else {
            directory.addingFile("payment-card.csv").also {
                it.writeCsv(
                    header = ExportPaymentCard.header,
                    rows = accounts.map { account -> getExportPaymentCard(account).row },
                )
            }
        }
    }

    /**
     * This uses the same split, but rows come from ExportAccount.getRow() rather than a row
     * property. With an empty list, JSON mode writes an empty array and CSV mode writes the header
     * only.
     */
    private fun exportPasswords(accounts: List<AccountItem>, directory: File, isJson: Boolean): File {
        return if (isJson) {
            val passwords = accounts.map { getExportAccount(it) }
            directory.writeFile("passwords.json", makePrettyJson(passwords))
        } else {
            directory.addingFile("passwords.csv").also {
                it.writeCsv(
                    header = ExportAccount.header,
                    rows = accounts.map { account -> getExportAccount(account).getRow() },
                )
            }
        }
    }

    private fun makeZip(
        files: List<File>,
        logos: File,
        attachments: File,
        password: String,
    ): File {
        // destination
        val destDir = backupDirectory
        // The fixed name means each export replaces the previous archive in the same place.
        val destFile = destDir.addingFile("zero-export.zip")
        // exists, recreate
        if (destFile.exists()) destFile.delete()
        // The pre-delete above matters because zip4j opens an existing file as an archive and adds
        // to it, so entries from an earlier export would otherwise remain.
        exportedFile = destFile

        // add files
        if (password.isEmpty()) {
            // In the no-password branch the archive is created without a password and every entry
            // uses makeZipParameters.
            val zip = ZipFile(exportedFile!!)
            files.forEach { file -> zip.addFile(file, makeZipParameters(file.name)) }
            logos.listFiles()?.forEach { file ->
                val zipParam = makeZipParameters("${logos.name}/${file.name}")
                zip.addFile(file, zipParam)
            }
            attachments.listFiles()?.forEach { file ->
                val zipParam = makeZipParameters("${attachments.name}/${file.name}")
                zip.addFile(file, zipParam)
            }

        } else {
            // In the password branch the password goes to ZipFile as a char array and every entry
            // uses makeEncryptedZipParameters. The entry layout is the same as in the plain
            // branch.
            val zip = ZipFile(exportedFile!!, password.toCharArray())
            files.forEach { file -> zip.addFile(file, makeEncryptedZipParameters(file.name)) }
            logos.listFiles()?.forEach { file ->
                val zipParam = makeEncryptedZipParameters("${logos.name}/${file.name}")
                zip.addFile(file, zipParam)
            }
            attachments.listFiles()?.forEach { file ->
                val zipParam = makeEncryptedZipParameters("${attachments.name}/${file.name}")
                zip.addFile(file, zipParam)
            }
        }

        // This returns the same file that onDestroy later deletes, so the share target must read
        // it before the activity is destroyed.
        return exportedFile!!
    }

    // MARK: View
    @Composable
    fun ExportAccountsView(model: ExportAccountsModel) {
        // The top bar has an empty title and a back arrow that calls onBackPressed. The content is
        // a single padded column of format choice, password field and the two buttons.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(
                            onClick = { onBackPressed() },
                            content = {
                                Icon(Icons.Filled.ArrowBack, "")
                            }
                        )
                    },
                    backgroundColor = Color.Transparent,
                    elevation = 0.dp)
            },
        ) { contentPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // format
                Text(
                    text = stringResource(R.string.exportFormat),
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(top = 16.dp),
                    style = MaterialTheme.typography.h6,
                )
                // One row is drawn per entry in model.formats. Both the row's selectable modifier
                // and the RadioButton write selectedFormat, so tapping the label or the button
                // selects the same format. The row is checked by comparing strings with
                // model.selectedFormat.
                model.formats.forEach { format ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = format == model.selectedFormat,
                                onClick = { model.selectedFormat = format },
                            )
                    ) {
                        RadioButton(
                            selected = format == model.selectedFormat,
                            onClick = { model.selectedFormat = format },
                        )
                        Text(
                            text = format,
                            modifier = Modifier.align(alignment = Alignment.CenterVertically),
                        )
                    }
                }
                // description
                Text(
                    text = stringResource(R.string.protectWithPassword),
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.h6,
                )

                // password
                var passwordVisibility by remember { mutableStateOf(false) }
                // The password lives in the model and survives recreation. passwordVisibility is
                // held only by remember, so it goes back to hidden whenever this composable leaves
                // composition.
                val password = model.password
                val visualTransformation =
                    if (passwordVisibility) VisualTransformation.None else PasswordVisualTransformation()
                // The field background is forced to white, independent of the theme.
                val textFieldColours = TextFieldDefaults.textFieldColors(backgroundColor = Color.White)
                TextField(
                    value = password,
                    onValueChange = { model.password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    label = { Text(stringResource(R.string.password)) },
                    trailingIcon = {
                        val image = if (passwordVisibility)
                            Icons.Filled.Visibility
                        else
                            Icons.Filled.VisibilityOff
                        IconButton(onClick = { passwordVisibility = !passwordVisibility }) {
                            // The content description is empty, so this toggle icon has no spoken
                            // label.
                            Icon(image, "")
                        }
                    },
                    visualTransformation = visualTransformation,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = textFieldColours,
                )
                // Both buttons are always laid out and only their alpha changes. Swapping them
                // after the share returns therefore does not move the rest of the column.
                ExportButton(model.isStartButtonDisplayed)
                DoneButton(model.isDoneButtonDisplayed)
            }
        }
    }

    @Composable
    fun ExportButton(isDisplayed: Boolean) {
        // The alpha is 1 when shown and 0 when hidden. The button keeps its place in the layout
        // either way.
        val alpha = if (isDisplayed) 1f else 0f
        val keyboardController = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // On click, focus is cleared and the soft keyboard hidden first, then exportAccounts
        // starts with its authentication step.
        XCenterColumn {
            UnelevatedRoundButton(
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    exportAccounts()
                },
                modifier = Modifier
                    .alpha(alpha)
                    .padding(top = 32.dp),
                content = { Text(stringResource(R.string.exportButton)) }
            )
        }
    }

    @Composable
    fun DoneButton(isDisplayed: Boolean) {
        // The alpha follows the same rule as ExportButton. Its click calls finish(), which leads
        // to onDestroy and the removal of the staging directory and zip.
        val alpha = if (isDisplayed) 1f else 0f
        XCenterColumn {
            UnelevatedRoundButton(
                onClick = { finish() },
                modifier = Modifier
                    .alpha(alpha)
                    .padding(top = 16.dp),
                content = { Text(stringResource(R.string.doneButton)) }
            )
        }
    }

    /**
     * The preview builds its own ExportAccountsModel directly instead of the activity's
     * viewModels() instance.
     */
    @Preview(
        name = "preview",
        showSystemUi = true,
        showBackground = true,
        device = Devices.NEXUS_5,
    )
    @Composable
    fun ExportAccountsViewPreview() {
        ExportAccountsView(ExportAccountsModel())
    }
}

/**
 * name is the localised field label, and type is the enum name of the entry's key, so the exported
 * type does not change with the device language.
 */
fun getExportEntry(entry: SecretFieldEntry): ExportEntry =
    ExportEntry(
        name = entry.localizedName,
        value = entry.value,
        type = entry.key.name,
        // Only emit the flag when the value is secret.
        isSecret = if (entry.isSecret) true else null,
    )

/**
 * This returns null when the item has no logo attachment info. Otherwise it returns the
 * "<identifier>.<extension>" name built by getExportedFileName.
 */
fun getExportLogo(item: AccountItem): String? {
    return item.logoAttachmentInfo?.let { getExportedFileName(it) }
}

/**
 * Each attachment maps to the same "<identifier>.<extension>" form. An item without attachments
 * yields an empty list, which callers turn into null.
 */
fun getExportAttachments(item: AccountItem): List<String> {
    return item.attachments.map { getExportedFileName(it) }
}

/**
 * Only plainCustom entries are used. Entries with an empty value and entries keyed
 * FieldKey.Attachment are dropped, since attachments are exported separately as files.
 */
fun getExportCustomFields(item: AccountItem): List<ExportEntry> {
    return item.plainCustom
        .filter { it.value.isNotEmpty() }
        .filter { it.key != FieldKey.Attachment }
        .map { getExportEntry(it) }
}

/**
 * Unlike the other mappers, this collects basic, custom and advanced entries together and applies
 * the same empty-value and attachment filters to the combined list.
 */
fun getExportAccount(item: AccountItem): ExportAccount {
    val exportCustomFields = (item.plainBasic + item.plainCustom + item.plainAdvanced)
        .filter { it.value.isNotEmpty() }
        .filter { it.key != FieldKey.Attachment }
        .map { getExportEntry(it) }

    _assert(TemplateField.password != TemplateField.cardTransactionPassword)
    val exportAttachments = getExportAttachments(item)

    // Empty title, fields, attachments and tags are turned into null. For example, an item with no
    // tags gets tags = null rather than an empty list.
    return ExportAccount(
        identifier = item.identifier,
        title = item.title.let { if (it.isEmpty()) null else it },

        nameOrUrl = item.appName,
        userName = item.getFirstEntryValue(FieldKey.UserName),
        password = item.getFirstEntryValue(TemplateField.password),
        fields = exportCustomFields.let { if (it.isEmpty()) null else it },

        attachment = exportAttachments.let { if (it.isEmpty()) null else it },
        logo = getExportLogo(item),
        tags = item.tags.let { if (it.isEmpty()) null else it },
    )
}

/**
 * The title is passed through as is, even when empty. This differs from getExportAccount, which
 * turns an empty title into null.
 */
fun getExportPaymentCard(item: AccountItem): ExportPaymentCard {
    val exportCustomFields = getExportCustomFields(item)
    val exportAttachments = getExportAttachments(item)

    return ExportPaymentCard(
        title = item.title,

        name = item.appName,

        number = item.cardNumber,

        type = item.getFirstEntryValue(TemplateField.cardType),
        issuer = item.getFirstEntryValue(TemplateField.cardIssuer),
        cardholder = item.getFirstEntryValue(TemplateField.cardHolderName),

        validThrough = item.getFirstEntryValue(TemplateField.cardValidThrough),

        securityCode = item.getFirstEntryValue(TemplateField.cardSecurityCode),

        transactionPassword = item.getFirstEntryValue(TemplateField.cardTransactionPassword),

        fields = exportCustomFields.let { if (it.isEmpty()) null else it },

        attachment = exportAttachments.let { if (it.isEmpty()) null else it },
        logo = getExportLogo(item),
        tags = item.tags.let { if (it.isEmpty()) null else it },
    )
}

/**
 * A missing note becomes an empty string, while the list fields still become null when empty.
 * ifEmpty { null } below gives the same result as the let/if form used for fields.
 */
fun getExportSecureNote(item: AccountItem): ExportSecureNote {
    val exportCustomFields = getExportCustomFields(item)
    val exportAttachments = getExportAttachments(item)

    return ExportSecureNote(
        name = item.appName,
        note = item.getFirstEntryValue(TemplateField.note) ?: "",

        fields = exportCustomFields.let { if (it.isEmpty()) null else it },

        attachment = exportAttachments.let { if (it.isEmpty()) null else it },
        logo = getExportLogo(item),
        tags = item.tags.let { it.ifEmpty { null } },
    )
}

/**
 * Each personal field is taken from the first matching entry via getFirstEntryValue and passed on
 * without defaulting, so a missing value stays as whatever that call returns.
 */
fun getExportContact(item: AccountItem): ExportContact {
    val customFields = getExportCustomFields(item)
    val exportAttachments = getExportAttachments(item)

    return ExportContact(
        name = item.appName,
        firstName = item.getFirstEntryValue(TemplateField.firstName),
        middleName = item.getFirstEntryValue(TemplateField.middleName),
        lastName = item.getFirstEntryValue(TemplateField.lastName),

        email = item.getFirstEntryValue(TemplateField.email),

        firstAddressLine = item.getFirstEntryValue(TemplateField.firstAddressLine),
        secondAddressLine = item.getFirstEntryValue(TemplateField.secondAddressLine),
        prefix = item.getFirstEntryValue(TemplateField.prefix),
        gender = item.getFirstEntryValue(TemplateField.gender),
        phone = item.getFirstEntryValue(TemplateField.phoneNumber),
        city = item.getFirstEntryValue(TemplateField.city),
        countryRegion = item.getFirstEntryValue(TemplateField.countryRegion),
        zip = item.getFirstEntryValue(TemplateField.zipCode),

        fields = customFields.let { if (it.isEmpty()) null else it },

        attachment = exportAttachments.let { if (it.isEmpty()) null else it },
        logo = getExportLogo(item),
        tags = item.tags.let { it.ifEmpty { null } },
    )
}

/**
 * Only type is defaulted to an empty string when missing. Every other ID field is passed through
 * from getFirstEntryValue unchanged.
 */
fun getExportIdCard(item: AccountItem): ExportIdCard {
    val customFields = getExportCustomFields(item)
    val exportAttachments = getExportAttachments(item)

    return ExportIdCard(
        card = item.appName,
        type = item.getFirstEntryValue(TemplateField.idType) ?: "",
        number = item.getFirstEntryValue(TemplateField.idNumber),
        name = item.getFirstEntryValue(TemplateField.idName),
        issueDate = item.getFirstEntryValue(TemplateField.idIssueDate),
        expirationDate = item.getFirstEntryValue(TemplateField.idExpirationDate),

        countryRegion = item.getFirstEntryValue(TemplateField.countryRegion),

        fields = customFields.let { if (it.isEmpty()) null else it },

        attachment = exportAttachments.let { if (it.isEmpty()) null else it },
        logo = getExportLogo(item),
        tags = item.tags.let { it.ifEmpty { null } },
    )
}

/**
 * MimeTypeMap returns null when sharingMime has no known extension mapping.
 */
fun getFileExtension(attachment: AttachmentInfo): String? {
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(attachment.sharingMime)
}

/**
 * For example, identifier "abc" with sharing MIME "image/png" gives "abc.png".
 */
fun getExportedFileName(attachment: AttachmentInfo): String {
    // Because the extension may be null, the name can end in ".null", for example "abc.null".
    return "${attachment.identifier}.${getFileExtension(attachment)}"
}
