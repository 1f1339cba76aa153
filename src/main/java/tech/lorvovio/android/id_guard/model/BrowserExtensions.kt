/*
 * Recognises and handles JSON requests from linked browser extensions. It sorts text by its action
 * field, links a new extension, and decrypts the saved logins and shared accounts an extension
 * sends. Each linked extension is stored as one JSON file, named by its uuid, in an extensions
 * directory under the app's data dir. Linking writes that file, and later decryption reads it back
 * to get the stored private key. Payloads are decrypted with a 32-byte ECDH secret made from that
 * key and the public key in the request, and the request's version picks the key encoding (202102
 * uncompressed, 202206 compressed). The cloud URL follows a stored location choice or, when none
 * is stored, the device locale.
 */
package tech.lorvovio.android.id_guard.model

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.time.Instant
import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.CurrentLocale
import tech.lorvovio.android.id_guard.utils.Device
import tech.lorvovio.android.id_guard.utils.Ecdh
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.id_guard.AccountItemOuterClass

internal object BrowserExtensions {
    private val logTag = this::class.simpleName

    /**
     * Recomputed on each access, creating the directory if it is missing, so callers don't create
     * it first.
     */
    private val extensionsDir: File
        get() = File(IdGuardApplication.context.dataDir, "extensions").apply {
            if (!this.exists()) {
                this.mkdirs()
            }
        }

    private const val globalServiceUrl = "https://global-service.example/remote-fill/"
    private const val chinaServiceUrl = "https://china-service.example/remote-fill/"

    /**
     * These are the values stored in serviceLocation through Config; null there means the location
     * follows the locale.
     */
    const val global = "global"
    const val china = "china"

    val isManuallySelectGlobal: Boolean
        get() = serviceLocation == global

    val isAutoSelectGlobal: Boolean
        get() = !CurrentLocale.isChinese()

    val isAutoSelectServiceLocation: Boolean
        get() = serviceLocation == null

    var serviceLocation: String?
        get() = Config.extensionCloudServiceLocation
        set(value) {
            Config.extensionCloudServiceLocation = value
        }

    val autoSelectLocation: String
        get() = if (CurrentLocale.isChinese()) {
            china
        } else {
            global
        }

    val cloudBaseUrl: String
        get() {
            // Manual mode treats every stored value except china as global, so "global" or any
            // unrecognised string gives the global URL. Automatic mode uses global unless the
            // locale is Chinese.
            val isGlobal = if (isAutoSelectServiceLocation) {
                isAutoSelectGlobal
            } else {
                serviceLocation != china
            }
            return if (isGlobal) globalServiceUrl else chinaServiceUrl
        }

    fun isShareAccountRequest(text: String): Boolean {
        return (parseJsonAction(text, "action") == "share")
    }

    fun isSaveSharedAccountRequest(text: String): Boolean {
        return (parseJsonAction(text, "action") == "ss")
    }

    /**
     * True only for a JSON object with a string uuid whose action is fill or absent, so
     * {"uuid":"x","action":"save"} gives false. A uuid that is not a primitive makes asString
     * throw, which is caught and treated as absent.
     */
    fun isRemoteAutofillRequest(code: String): Boolean {
        val json = (runCatching { JsonParser.parseString(code) }.getOrNull() as? JsonObject)
            ?: return false
        json.runCatching { get("uuid")?.asString }.getOrNull()
            ?: return false
        // A request without an action is treated as a fill request
        return json.runCatching { get("action")?.asString }.getOrNull()?.let { it == "fill" } ?: true
    }

    fun isLinkingBrowserExtension(text: String): Boolean {
        return when (parseJsonAction(text, "action")) {
            "bind", "link" -> true
            else -> false
        }
    }

    fun isRemoteAutoSaveRequest(text: String): Boolean {
        return (parseJsonAction(text, "action") == "save")
    }

    fun decryptRemoteSaveValue(o: JsonObject): JsonObject? {
        // A missing version selects the 202102 format, which may carry an IV; 202206 carries a
        // compressed key and no IV. Any other number throws VersionNotSupportedException instead
        // of returning null.
        return when (o.get("version")?.asInt) {
            null -> decryptRemoteSaveValue202102(o)
            202206 -> decryptRemoteSaveValue202206(o)
            else -> throw VersionNotSupportedException()
        }
    }

    private fun decryptRemoteSaveValue202206(json: JsonObject): JsonObject? {
        val uuid = json.get("uuid")?.asString
            ?: return null
        val publicKeyText = json.get("key")?.asString
            ?: return null
        val cipherText = json.get("cipher")?.asString
            ?: return null
        val publicKey = Ecdh.importCompressedPublicKey(publicKeyText)
            ?: return null
        // Passing empty IV text takes the default-IV branch of decryptExtensionData.
        return decryptRemoteSaveValue(uuid, publicKey, "", cipherText)
    }

    private fun decryptRemoteSaveValue202102(json: JsonObject): JsonObject? {
        val uuid = json.get("uuid")?.asString
            ?: return null
        val publicKeyText = json.get("key")?.asString
            ?: return null
        // An absent iv is allowed and then takes the same default-IV path as the 202206 format.
        val ivText = json["iv"]?.asString
            ?: ""
        val cipherText = json.get("cipher")?.asString
            ?: return null
        val publicKey = Ecdh.importPublicKey(publicKeyText)
            ?: return null
        return decryptRemoteSaveValue(uuid, publicKey, ivText, cipherText)
    }

    private fun decryptRemoteSaveValue(
        uuid: String,
        publicKey: ECPublicKey,
        iv: String,
        cipherText: String
    ): JsonObject? {
        val decryptedText = decryptSaveValue(uuid, publicKey, iv, cipherText)
            ?: return null
        val decryptedJson = (runCatching {
            JsonParser.parseString(decryptedText)
        }.getOrNull() as? JsonObject)
        // The decrypted text must be a JSON object with a host value; otherwise the result is
        // null.
        decryptedJson?.get("host")?.asString
            ?: return null
        return decryptedJson
    }

    fun load(): List<ExtensionInfo> {
        // Each file is parsed on its own, and unreadable or malformed ones are skipped; a null
        // listFiles result gives an empty list.
        return extensionsDir
            .listFiles()
            ?.mapNotNull { runCatching { load(it) }.getOrNull() }
            ?: listOf()
    }

    fun load(file: File): ExtensionInfo {
        // Throws on a missing, unreadable or malformed file, so callers either catch it or let it
        // propagate.
        return Gson().fromJson(String(file.readBytes()), ExtensionInfo::class.java)
    }

    fun delete(uuid: String): Boolean {
        // Returns false when the uuid does not map to a direct child of the directory or when the
        // delete fails.
        val file = extensionFile(uuid)
            ?: return false
        return file.delete()
    }

    private fun extensionFile(uuid: String): File? {
        val dir = extensionsDir
        val file = File(dir, uuid)
        // Comparing canonical parents rejects uuids that leave the directory or nest inside it:
        // "a/b" has parent extensions/a, and ".." resolves above it, so both give null. A
        // canonicalisation error also gives null.
        val isDirectChild = runCatching {
            file.canonicalFile.parentFile == dir.canonicalFile
        }.getOrDefault(false)
        return if (isDirectChild) file else null
    }

    fun parseLinkingExtension(text: String): JsonObject? {
        val json = (runCatching { JsonParser.parseString(text) }.getOrNull() as? JsonObject)
            ?: return null
        // Each required field is read inside runCatching, so a missing field or a wrong type
        // becomes null instead of throwing.
        json.runCatching { get("uuid").asString }.getOrNull() ?: return null
        json.runCatching { get("name").asString }.getOrNull() ?: return null
        val version = json.runCatching { get("version").asInt }.getOrNull() ?: return null
        val key = json["key"]?.asString ?: ""

        // The key is only checked here, not kept; linkExtension parses it again. An absent key is
        // passed on as empty text, so acceptance depends on the import.
        parsePublicKeyForLinking(version, key) ?: return null

        return json
    }

    fun linkExtension(keyPair: KeyPair, otherKeyText: String, uuid: String, name: String, version: Int): AesEncryptedData? {
        // The plan check comes first, so a user over the limit gets null before any key work or
        // file write.
        if (!UserPlan.current.isAllowMoreExtensions()) {
            return null
        }
        return runCatching {
            val info = ExtensionInfo.make(uuid, name)
            val plainPublicKeyText = info.plainPublicKeyText

            // Because runCatching is inline, these return statements exit linkExtension itself.
            val otherPublicKey = parsePublicKeyForLinking(version, otherKeyText)
                ?: return null
            // The 32-byte secret fits AES-256; the extension can derive the same value from its
            // own private key and this keyPair's public key.
            val keySecret = Ecdh.makeSharedSecret(keyPair.private, otherPublicKey, 32)

            val link = ExtensionLinkInfo(Device.fullName, plainPublicKeyText)
            val linkDataBytes = Jason.toSafeJson(link).toByteArray()
            val encrypted = CipherUtil.aes256Encrypt(keySecret, linkDataBytes)

            // The record is written only after encryption succeeds, so a link that fails earlier
            // leaves no file; any exception, including from writeText, makes the result null.
            val file = extensionFile(uuid)
                ?: return null
            file.writeText(Jason.toSafeJson(info))
            encrypted
        }.getOrNull()
    }

    private fun parsePublicKeyForLinking(version: Int, keyText: String): ECPublicKey? {
        // Unknown versions and import exceptions both give null.
        return when (version) {
            202102 -> runCatching { Ecdh.importPublicKey(keyText) }.getOrNull()
            202206 -> runCatching { Ecdh.importCompressedPublicKey(keyText) }.getOrNull()
            else -> null
        }
    }

    fun decryptSharedAccount(o: JsonObject): AccountItemOuterClass.AccountV202204? {
        // Only 202206 is accepted; a missing or different version throws
        // VersionNotSupportedException.
        return when (o.get("version")?.asInt) {
            202206 -> decryptSharedAccount202206(o)
            else -> throw VersionNotSupportedException()
        }
    }

    private fun decryptSharedAccount202206(json: JsonObject): AccountItemOuterClass.AccountV202204? {
        val uuid = json.get("uuid")?.asString
            ?: return null
        val publicKey = runCatching {
            val text = json["key"]?.asString ?: ""
            Ecdh.importCompressedPublicKey(text)
        }.getOrNull()
            ?: return null
        val iv = ""
        val cipherText = json["cipher"]?.asString ?: ""

        // A missing cipher is passed on as empty text; a failed decryption, or a payload that is
        // not a valid AccountV202204 message, gives null.
        val accountData = decryptExtensionData(uuid, publicKey, iv, cipherText)
            ?: return null
        return runCatching {
            AccountItemOuterClass.AccountV202204.parseFrom(accountData)
        }.getOrNull()
    }

    private fun decryptSaveValue(uuid: String, publicKey: ECPublicKey, iv: String, cipherText: String): String? {
        return decryptExtensionData(uuid, publicKey, iv, cipherText)?.toString(Charsets.UTF_8)
    }

    private fun decryptExtensionData(uuid: String, publicKey: ECPublicKey, iv: String, cipherText: String): ByteArray? {
        // Only the AES step is wrapped: a missing record file, a load error or malformed Base64
        // throws to the caller, while a rejected uuid or a missing private key returns null.
        val file = extensionFile(uuid)
            ?: return null
        val info = load(file)
        val privateKey = info.getPlainPrivateKey()
            ?: return null
        // An empty IV text means an all-zero 12-byte IV
        val ivBytes = ByteArray(12).let { ary ->
            if (iv.isEmpty()) {
                ary
            } else {
                Base64.decode(iv, Base64.NO_WRAP)
            }
        }
        val cipherBytes = Base64.decode(cipherText, Base64.NO_WRAP)

        // This is the same derivation as in linkExtension, here using the stored private key and
        // the request's public key.
        val keySecret = Ecdh.makeSharedSecret(privateKey, publicKey, 32)

        return runCatching {
            CipherUtil.aes256Decrypt(keySecret, cipherBytes, ivBytes)
        }.getOrNull()
    }

    fun isQrCodeExpired(o: JsonObject, duration: Long): Boolean {
        // ts is in epoch seconds, and a missing ts counts as 0. With ts 1000 and duration 300, the
        // code is expired from second 1301 on, because the test is strict.
        val ts = o["ts"]?.asLong ?: 0L
        return (Instant.now().epochSecond > ts + duration)
    }
}

/**
 * Returns the string at key, or null when text is not a JSON object or the value is missing or not
 * readable as a string.
 */
fun parseJsonAction(text: String, key: String): String? {
    fun parse(): String? {
        val json = (runCatching { JsonParser.parseString(text) }.getOrNull() as? JsonObject)
            ?: return null
        return json.runCatching { get(key).asString }.getOrNull()
    }
    return parse()
}
