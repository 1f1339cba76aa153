/*
 * Debug-time helpers that log autofill requests and private-data access, turn on StrictMode, and
 * check that the app's static data and crypto round trips are consistent, mostly through
 * `_assert`. Template validation fans out from `debugTemplate` to per-field and per-document
 * checks, and all of them end in `debugLocalizedStringNotEmpty`. The password and encryption
 * checks pass values through `CipherUtil` and `HardwareCrypto` and compare the result with the
 * input. The functions share no state and can be called in any order.
 */
package tech.lorvovio.android.id_guard.utils

import android.app.AppOpsManager
import android.app.AsyncNotedAppOp
import android.app.SyncNotedAppOp
import android.os.Build
import android.os.StrictMode
import android.service.autofill.FillRequest
import tech.lorvovio.android.id_guard.autofill.SuperAutofillService
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.EditorInputType
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.FriendData
import tech.lorvovio.android.id_guard.model.HardwareCrypto
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.LocalizedString
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.MasterPasswordKey
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.SecureTemplate
import tech.lorvovio.android.id_guard.model.TemplateDocument
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.model.key
import java.io.File

fun debugRequest(request: FillRequest) {
    Log.d(SuperAutofillService.tag, "FillRequest ${request.describeContents()}")
    Log.d(SuperAutofillService.tag, "request ${request.id} flags ${request.flags}")
    for (c in request.fillContexts) {
        Log.d(SuperAutofillService.tag, "request ${c.requestId} content ${c.describeContents()}")
    }
}

fun debugConsistency() {
    // Rebuilds the reverse index from `tagToIdMap` and compares it with the stored `idToTagMap`,
    // so the two maps cannot drift apart unnoticed.
    val expected = AccountTag.buildAccountToTagIndex(AccountTag.tagToIdMap)
    if (AccountTag.idToTagMap != expected) {
        throw RuntimeException("the two index sets are not consistent")
    }
}

fun IdGuardApplication.debugStrictMode() {
    val b = StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyListener(mainExecutor) { v ->
        Log.e("IDGuard", v.toString())
    }
    // `detectUnsafeIntentLaunch` exists only from API 31, so it is added to the builder only on
    // those devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        b.detectUnsafeIntentLaunch()
    }
    StrictMode.setVmPolicy(b.build())
}

fun IdGuardApplication.debugAccessPrivateData() {
    // `OnOpNotedCallback` and `setOnOpNotedCallback` require API 30, so older devices get no audit
    // logging.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val dataAccessCallback = object : AppOpsManager.OnOpNotedCallback() {
            private fun logAccess(opCode: String, trace: String) {
                Log.i("audit", "Private data accessed. " +
                    "Operation: $opCode Stack Trace:\n$trace")
            }

            override fun onNoted(syncNotedAppOp: SyncNotedAppOp) {
                // For synchronously noted ops, a fresh `Throwable` captures the current thread's
                // stack, which includes the call that triggered the op.
                logAccess(syncNotedAppOp.op, Throwable().stackTrace.joinToString("\n"))
            }

            override fun onSelfNoted(syncNotedAppOp: SyncNotedAppOp) {
                logAccess(syncNotedAppOp.op, Throwable().stackTrace.joinToString("\n"))
            }

            override fun onAsyncNoted(asyncNotedAppOp: AsyncNotedAppOp) {
                // Async notes arrive outside the triggering call, so the platform-supplied message
                // is logged instead of a local stack.
                logAccess(asyncNotedAppOp.op, asyncNotedAppOp.message)
            }
        }

        getSystemService(AppOpsManager::class.java).setOnOpNotedCallback(
            mainExecutor, dataAccessCallback)
    }
}

fun SecureTemplate.debugTemplateFields(basic: List<SecretFieldEntry>,
                                       advanced: List<SecretFieldEntry>) {
    // Sizes are checked first so the index loops stay in range, and entries must appear in the
    // same order as the template's fields.
    _assert(basic.size == this.basic.size)
    for (i in basic.indices) {
        _assert(basic[i].key.name == this.basic[i].fieldKey)
    }
    _assert(advanced.size == this.advanced.size)
    for (i in advanced.indices) {
        _assert(advanced[i].key.name == this.advanced[i].fieldKey)
    }
}

fun PlainAccount.debugTemplateFields() {
    KnownApps.getTemplate(identifier).debugTemplateFields(basic, advanced)
}

fun debugLogos(knownApps: Map<String, SecureTemplate>) {
    knownApps.forEach { (key, _) ->
        _assert(LogoHelper.loadTemplateLogo(key) != null)
    }
    // The reverse check: each bundled icon must name a known app, except the card-network icons in
    // the ignore set.
    IdGuardApplication.context.assets.list("account-icons/")!!.forEach { n ->
        val ignore = setOf("amex", "discover", "visa", "mastercard", "unionpay", "jcb")
        // Strips the extension by length and assumes every asset ends in ".svg", so "visa.svg"
        // becomes "visa".
        val name = n.substring(0, n.length - ".svg".length)
        if (!ignore.contains(name)) {
            _assert(knownApps[name] != null)
        }
    }
}

fun debugTemplate(template: SecureTemplate) {
    _assert(template.identifier.isNotBlank())
    debugLocalizedStringNotEmpty(template.localizedName)
    _assert(!(template.tags.en.isEmpty()))
    // The English and Chinese tag lists must have equal length, and each tag must match a default
    // tag in its language.
    _assert(template.tags.en.size == template.tags.zh.size)

    template.tags.en.forEach { tag ->
        _assert(AccountTag.allDefaultTags.any { it.en == tag })
    }
    template.tags.zh.forEach { tag ->
        _assert(AccountTag.allDefaultTags.any { it.zh == tag })
    }

    _assert(!(template.basic.isEmpty()))
    template.basic.forEach { f ->
        debugTemplateField(f)
        // Kotlin's `valueOf` throws for a name that is not an enum constant, so this line rejects
        // unknown keys before the comparison runs.
        _assert(FieldKey.valueOf(f.fieldKey!!).name == f.fieldKey)
        _assert(f.fieldName!!.localized.isNotBlank())
    }

    template.advanced.forEach { f ->
        debugTemplateField(f)
        _assert(FieldKey.valueOf(f.fieldKey!!).name == f.fieldKey)
        _assert(f.fieldName!!.localized.isNotBlank())
    }

    template.documents.forEach { s ->
        debugLocalizedStringNotEmpty(s.name)
        s.documents.forEach { d ->
            debugTemplateDocument(d)
        }
    }
}

private fun debugTemplateDocument(document: TemplateDocument) {
    debugLocalizedStringNotEmpty(document.name)
    // Each document needs both an English and a Chinese HTML asset. `open` throws if a file is
    // missing.
    IdGuardApplication.context.assets.open("en/${document.url}.html").use { i ->
        _assert(i.available() > 0)
    }
    IdGuardApplication.context.assets.open("zh/${document.url}.html").use { i ->
        _assert(i.available() > 0)
    }
}

private fun debugTemplateField(field: TemplateField) {
    debugLocalizedStringNotEmpty(field.fieldName!!)
    _assert(field.key != FieldKey.AppName)

    field.hint?.also { debugLocalizedStringNotEmpty(it) }
    field.inputType?.also { _assert(EditorInputType.contains(it)) }
    // Optional attributes are checked only when set. A set length must be at least 4, and
    // `useEmojis` may only be false.
    field.length?.also { _assert(it >= 4) }
    field.useEmojis?.also { _assert(!it) }
    field.options?.also { _assert(it.getLocalized().isNotEmpty()) }
}

/**
 * A string is valid with no translations (`en` and `zh` both null), or with two distinct
 * translations where `base` equals one of them.
 */
private fun debugLocalizedStringNotEmpty(string: LocalizedString) {
    _assert(string.localized.isNotEmpty())
    _assert(string.base.isNotEmpty())
    if (string.en === null) {
        _assert(string.zh === null)
    } else {
        _assert(string.zh !== null)
        _assert(string.en != string.zh)
        _assert(string.base == string.en || string.base == string.zh)
    }
}

/**
 * The lengths sit on both sides of 64, 255 and 512, so padding and depadding are exercised around
 * each of those sizes.
 */
fun debugPasswordPadding() {
    debugPassword(1)
    debugPassword(63)
    debugPassword(64)
    debugPassword(254)
    debugPassword(255)
    debugPassword(300)
    debugPassword(510)
    debugPassword(511)
    debugPassword(512)
}

@OptIn(ExperimentalStdlibApi::class)
private fun debugPassword(size: Int) {
    // Builds a digit string of the requested length. For example, size 12 gives "123456789012".
    val password = (1 .. size).joinToString("") { "${it % 10}" }
    val padded = CipherUtil.padPassword(password)
    val depadded = CipherUtil.depadPassword(padded)
    Log.d("IDGuard", "password $password")
    Log.d("IDGuard", "padded ${padded.hexString}")
    Log.d("IDGuard", "depadded $depadded")
    _assert(password == depadded)
}

@OptIn(ExperimentalStdlibApi::class)
fun debugEncryption(password: String, file: File) {
    // Any read or parse failure becomes null, so it is reported by the assert below rather than
    // thrown.
    val value: MasterPasswordKey? = try {
        MasterPasswordKey.parse(file.readText())
    } catch (ex: Throwable) {
        null
    }
    _assert(value !== null)
    value!!

    // Derives the key from the stored name and time, loads the AES key, decrypts the cipher,
    // depads it, and compares the result with the given password.
    val friendKey = FriendData.makeMasterPasswordKey(value.name, value.time)
    val friendSpec = HardwareCrypto.loadAesKey(friendKey)
    _assert(friendSpec !== null)
    friendSpec!!

    val decrypted = HardwareCrypto.aesDecrypt(friendSpec, value.cipher)
    _assert(decrypted !== null)
    decrypted!!
    _assert(CipherUtil.depadPassword(decrypted) == password)
}
