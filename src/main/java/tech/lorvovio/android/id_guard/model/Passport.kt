/*
 * Keeps one in-memory passport (user ID, device ID, creation time and an AES master key) and
 * stores it, encrypted, in the "passport" shared preferences. hasPassport must run first: it reads
 * the stored record, or the legacy keys, to set protectionMethod, the preference key names and the
 * ciphertext that the loadPassport overloads then decrypt and parse. Saving serializes
 * PassportInfo, encrypts it with HardwareCrypto (wrapped first in a password-derived key for
 * password protection), and commits the ciphertext, IV and a ProtectedPassportInfo record naming
 * the method and keys. A protection change runs makeSnapshot, then saveProtectionChange under new
 * key names, then removeSnapshot or cancelProtectionChange. Once loaded, encryptData and
 * decryptData use the master key.
 */
package tech.lorvovio.android.id_guard.model

import android.content.Context
import android.os.SystemClock

import com.google.protobuf.ByteString
import com.google.protobuf.InvalidProtocolBufferException

import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.Date

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.decodeHex
import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.id_guard.PassportData.PasswordEncryption
import tech.lorvovio.id_guard.PassportData.PassportInfo
import tech.lorvovio.id_guard.PassportData.ProtectedPassportInfo
import tech.lorvovio.id_guard.PassportData.ProtectedPassportInfo.ProtectionMethod
import tech.lorvovio.id_guard.PassportData.ProtectedPassportInfoV20190603
import tech.lorvovio.id_guard.PassportData.ProtectedPassportInfoVersion

class Passport private constructor() {
    /**
     * The empty default of protectionMethod, left when no passport was found, makes this false.
     */
    val isProtected: Boolean
        get() = isMasterPasswordProtected || isBiometricProtected

    val isMasterPasswordProtected: Boolean
        get() = protectionMethod == passwordMethod

    val isBiometricProtected: Boolean
        get() = protectionMethod == biometricMethod

    val isMasterPasswordProtectionWithBiometricsEnabled: Boolean
        get() = passwordWithBiometricsInfo.isEnabled

    /**
     * All five conditions must hold; loadPassportFromBiometricsForPasswordProtection refuses to
     * run otherwise, so the hex strings it decodes are never empty.
     */
    val isMasterPasswordProtectedWithBiometrics: Boolean
        get() = isMasterPasswordProtected
                && isMasterPasswordProtectionWithBiometricsEnabled
                && !passwordWithBiometricsInfo.isExpired()
                && passwordWithBiometricsInfo.dataText.isNotEmpty()
                && passwordWithBiometricsInfo.ivText.isNotEmpty()

    /**
     * Set by hasPassport, hasOldProtectionMethod or enablePasswordAuthenticationWithBiometrics;
     * reading it before any of these throws UninitializedPropertyAccessException.
     */
    lateinit var passwordWithBiometricsInfo: PasswordWithBiometricsInfo

    /**
     * Holds the method and key names in force before a protection change, so they can be restored
     * or their entries deleted.
     */
    private inner class PassportSnapshot(var protectionMethod: String, var passportInfoKey: String, var ivKey: String)

    /**
     * Holds passwordMethod, biometricMethod or "". saveProtectedPassportInfo passes it to
     * ProtectionMethod.valueOf, so it must be the name of a constant there.
     */
    private var protectionMethod = ""
    /**
     * Ciphertext and IV read from preferences by hasPassport; both stay empty until then.
     */
    private var deviceEncryptedPassportInfoData = ByteArray(0)
    private var deviceEncryptedPassportInfoIv = ByteArray(0)
    /**
     * Overwritten from the stored record in hasPassport and written back into the record on every
     * save.
     */
    var accountDirectory = IdGuardApplication.context.applicationInfo.dataDir + "/account_file/" // Default value
        private set
    /**
     * Epoch seconds of the last protection change; 0 until a change happens or a stored record
     * supplies it.
     */
    var updateTime: Long = 0
    /**
     * The defaults are the legacy key names read by hasOldProtectionMethod; they are replaced by
     * timestamped names on a protection change or by the names a stored record gives.
     */
    private var deviceEncryptedDataKey = "deviceEncryptedPassportInfo.data"
    private var deviceEncryptedIVKey = "deviceEncryptedPassportInfo.iv"

    /**
     * Creates a new identity and key in memory only; nothing reaches disk until a savePassport
     * overload runs.
     */
    fun createPassport() {
        userID = CipherUtil.makeUUID()
        creationTime = Instant.now().epochSecond
        masterSecretKey = CipherUtil.makeAes256Key()
        deviceID = CipherUtil.makeUUID()
    }

    /**
     * creationTime is not checked because it is a primitive that is always set.
     */
    fun isLoaded(): Boolean {
        return (HardwareCrypto.hasSecretKey
                && masterSecretKey != null
                && userID != null
                && deviceID != null)
    }

    /**
     * userID and deviceID survive, but isLoaded turns false because the master key is cleared.
     */
    fun unload() {
        HardwareCrypto.unload()
        masterSecretKey = null
    }

    /**
     * Removes only the entries under the current key names plus the protected record; apply()
     * writes asynchronously, unlike the commit() used when saving.
     */
    fun deleteFromDisk() {
        val editor = preferences.edit()
        editor.remove(deviceEncryptedIVKey)
        editor.remove(deviceEncryptedDataKey)
        editor.remove(protectedPassportInfoDataKey)
        editor.apply()
    }

    /**
     * Loads a biometric-protected passport from the ciphertext hasPassport read. It returns true
     * at once if already loaded.
     */
    @Throws(DeviceSecretKeyChangedException::class)
    fun loadPassport(): Boolean {
        if (isLoaded()) {
            return true
        }

        // This call sits outside runCatching, so the declared exception reaches the caller, while
        // parse errors only turn into false.
        val passportInfoData = HardwareCrypto.loadAndDecrypt(
            deviceEncryptedPassportInfoData,
            deviceEncryptedPassportInfoIv
        )

        return runCatching {
            parsePassportInfo(passportInfoData)
        }.getOrDefault(false)
    }

    /**
     * Used when protection is by password but a hardware-encrypted copy of PassportInfo is kept as
     * hex in passwordWithBiometricsInfo; any failure gives false.
     */
    fun loadPassportFromBiometricsForPasswordProtection(): Boolean {
        if (!isMasterPasswordProtectedWithBiometrics) {
            return false
        }

        return runCatching {
            val passportInfoData = HardwareCrypto.loadAndDecrypt(
                passwordWithBiometricsInfo.dataText.decodeHex(),
                passwordWithBiometricsInfo.ivText.decodeHex()
            )
            parsePassportInfo(passportInfoData)
        }.getOrDefault(false)
    }

    /**
     * Biometric save: PassportInfo is encrypted directly with the hardware key. The passport must
     * be created or loaded first, since serializePassportInfo dereferences the master key.
     */
    fun savePassport(): Boolean {
        return try {
            if (!HardwareCrypto.ensureSecretKey()) {
                return false
            }
            val encryptedData = HardwareCrypto.encrypt(serializePassportInfo())
            // Set only after encryption has succeeded and before saveProtectedPassportInfo, which
            // records it.
            protectionMethod = biometricMethod
            saveProtectedPassportInfo(encryptedData)
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "Failed to encrypt passport", e)
            false
        }
    }

    /**
     * The stored blob is a hardware-encrypted PasswordEncryption message: it is hardware-decrypted
     * and parsed, then its data is decrypted with a key derived from the password. Returns false
     * without trying when PasswordErrorPolicy.timeToAuthenticatePassword exceeds 1.
     */
    fun loadPassport(password: String): Boolean {
        if (PasswordErrorPolicy.timeToAuthenticatePassword > 1) {
            return false
        }

        return try {
            val passEncryption = PasswordEncryption.parseFrom(
                HardwareCrypto.loadAndDecrypt(
                    deviceEncryptedPassportInfoData,
                    deviceEncryptedPassportInfoIv
                )
            )
            val data = decryptPassportInfo(password, passEncryption)
            // The error count is cleared once password decryption succeeds, before PassportInfo is
            // parsed.
            PasswordErrorPolicy.clearPasswordError()
            parsePassportInfo(data)
        } catch (e: GeneralSecurityException) {
            PasswordErrorPolicy.countPasswordError()
            false
        } catch (e: InvalidProtocolBufferException) {
            Log.e(TAG, "Failed to parse password protected passport", e)
            false
        }
    }

    /**
     * Password save: two layers, password-derived AES inside and the hardware key outside.
     * Catching Throwable turns any failure into false.
     */
    fun savePassport(password: String): Boolean {
        return try {
            if (!HardwareCrypto.ensureSecretKey()) {
                return false
            }
            val passEncryption = encryptPassportInfo(password)
            val encryptedData = HardwareCrypto.encrypt(passEncryption)
            protectionMethod = passwordMethod
            saveProtectedPassportInfo(encryptedData)
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * A new salt on every save; the iteration count is stored next to salt, IV and data so that
     * decryption can derive the same key.
     */
    private fun encryptPassportInfo(password: String): ByteArray {
        val salt = CipherUtil.makePbkdfSalt()
        val keyDerivationStartTime = Date()
        val key = CipherUtil.deriveAes256Key(
            password,
            salt,
            passwordToKeyAlgorithm,
            pbkdf2Count
        )
        Log.d("derive", "elapsed ${Date().time - keyDerivationStartTime.time}")
        val encryptedData = CipherUtil.aes256Encrypt(key, serializePassportInfo())
        return PasswordEncryption.newBuilder()
            .setSalt(ByteString.copyFrom(salt))
            .setIv(ByteString.copyFrom(encryptedData.iv))
            .setData(ByteString.copyFrom(encryptedData.data))
            .setCount(pbkdf2Count)
            .build()
            .toByteArray()
    }

    private fun decryptPassportInfo(
        password: String,
        passEncryption: PasswordEncryption
    ): ByteArray {
        // A stored count of 0 makes it use oldPbkdf2Count (1000); records from encryptPassportInfo
        // carry 100000, so one password gives a different key under each count.
        val count = if (passEncryption.count != 0) passEncryption.count else oldPbkdf2Count
        val keyDerivationStartTime = Date()
        val key = CipherUtil.deriveAes256Key(
            password,
            passEncryption.salt.toByteArray(),
            passwordToKeyAlgorithm,
            count
        )
        Log.d("derive", "elapsed ${Date().time - keyDerivationStartTime.time}")
        return CipherUtil.aes256Decrypt(
            key,
            passEncryption.data.toByteArray(),
            passEncryption.iv.toByteArray()
        )
    }

    /**
     * The algorithm name is stored on first read, so later derivations use the stored name rather
     * than the literal below.
     */
    private val passwordToKeyAlgorithm: String
        get() {
            var algorithm = preferences.getString("PasswordToKeyAlgorithm", null)
            if (algorithm == null) {
                algorithm = "PBKDF2withHmacSHA256"
                preferences.edit().putString("PasswordToKeyAlgorithm", algorithm).apply()
            }
            return algorithm
        }

    /**
     * Enabling stores a hardware-encrypted copy of PassportInfo as hex, stamped with wall-clock
     * time and elapsedRealtime; disabling replaces it with a disabled record. Exceptions from
     * encryption are not caught here.
     */
    fun enablePasswordAuthenticationWithBiometrics(isEnabled: Boolean): Boolean {
        if (isEnabled) {
            val encryptedData = HardwareCrypto.encrypt(serializePassportInfo())
            passwordWithBiometricsInfo = PasswordWithBiometricsInfo(
                true,
                Date().time,
                SystemClock.elapsedRealtime(),
                encryptedData.data.hexString,
                encryptedData.iv.hexString
            )
        } else {
            passwordWithBiometricsInfo = PasswordWithBiometricsInfo(false)
        }
        return PasswordWithBiometricsInfo.save(passwordWithBiometricsInfo)
    }

    /**
     * userID, deviceID and masterSecretKey must be set, by createPassport or a successful parse.
     */
    private fun serializePassportInfo(): ByteArray {
        return PassportInfo.newBuilder()
            .setUserID(ByteString.copyFrom(userID))
            .setMasterKey(ByteString.copyFrom(masterSecretKey!!.encoded))
            .setDeviceID(ByteString.copyFrom(deviceID))
            .setCreationTime(creationTime)
            .build()
            .toByteArray()
    }

    /**
     * The fields change only after parseFrom succeeds. It never returns false; failure shows as an
     * exception, which callers turn into false.
     */
    private fun parsePassportInfo(passportInfoData: ByteArray): Boolean {
        val pInfo = PassportInfo.parseFrom(passportInfoData)
        userID = pInfo.userID.toByteArray()
        creationTime = pInfo.creationTime
        masterSecretKey = SecretKeySpec(pInfo.masterKey.toByteArray(), "AES")
        deviceID = pInfo.deviceID.toByteArray()
        return true
    }

    /**
     * No IV is passed to init, so the IV the cipher holds afterwards is read back and returned
     * with the ciphertext for decryptData.
     */
    @Throws(
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    fun encryptData(data: ByteArray): AesEncryptedData {
        _assert(masterSecretKey != null)
        val cipher = CipherUtil.getAesCipher()
        cipher.init(Cipher.ENCRYPT_MODE, masterSecretKey)
        val iv = cipher.iv
        return AesEncryptedData(cipher.doFinal(data), iv)
    }

    /**
     * Needs the IV that encryptData returned with this ciphertext and a loaded master key.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    fun decryptData(data: ByteArray, iv: ByteArray): ByteArray {
        _assert(masterSecretKey != null)
        val cipher = CipherUtil.getAesCipher()
        cipher.init(Cipher.DECRYPT_MODE, masterSecretKey, IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Null outside a protection change. removeSnapshot and cancelProtectionChange dereference it
     * with !!, so makeSnapshot must come first.
     */
    private var passportSnapshot: PassportSnapshot? = null

    /**
     * The record stores the current key names, so hasPassport later finds the ciphertext under
     * them. All three entries go in one synchronous commit(), whose result is returned.
     */
    private fun saveProtectedPassportInfo(deviceEncryptedPassportInfo: AesEncryptedData): Boolean {
        val protectedInfo20190603 = ProtectedPassportInfoV20190603.newBuilder()
            .setMethod(ProtectionMethod.valueOf(protectionMethod))
            .setAccountDataBaseFile(accountDirectory)
            .setDeviceEncryptedDataKey(deviceEncryptedDataKey)
            .setDeviceEncryptIVKey(deviceEncryptedIVKey)
            .setUpdateTime(updateTime)
            .build()
        val protectedData = ProtectedPassportInfo.newBuilder()
            .setVersion(ProtectedPassportInfoVersion.protectedPassportInfoV20190603)
            .setInfoV20190603(protectedInfo20190603)
            .build()
            .toByteArray()

        return preferences.edit()
            .putString(deviceEncryptedIVKey, deviceEncryptedPassportInfo.iv.hexString)
            .putString(deviceEncryptedDataKey, deviceEncryptedPassportInfo.data.hexString)
            .putString(protectedPassportInfoDataKey, protectedData.hexString)
            .commit()
    }

    /**
     * The return false inside the inline runCatching leaves hasPassport directly when the version
     * is not V20190603. Any exception, including a missing field hit by !!, gives false.
     */
    fun hasPassport(): Boolean {
        return runCatching {
            val protectedPassportInfoData = preferences.getString(protectedPassportInfoDataKey, "")!!
            val serializedProtectedPassportInfo = protectedPassportInfoData.decodeHex()
            // An empty record means the legacy layout, read by hasOldProtectionMethod.
            if (serializedProtectedPassportInfo.isEmpty()) {
                hasOldProtectionMethod()
            } else {
                val protectedPassportInfo =
                    ProtectedPassportInfo.parseFrom(serializedProtectedPassportInfo)
                if (protectedPassportInfo.version != ProtectedPassportInfoVersion.protectedPassportInfoV20190603) {
                    return false
                }
                protectionMethod = protectedPassportInfo.infoV20190603.method.name
                deviceEncryptedDataKey = protectedPassportInfo.infoV20190603.deviceEncryptedDataKey!!
                deviceEncryptedIVKey = protectedPassportInfo.infoV20190603.deviceEncryptIVKey!!
                accountDirectory = protectedPassportInfo.infoV20190603.accountDataBaseFile
                updateTime = protectedPassportInfo.infoV20190603.updateTime
                // The ciphertext is read under the key names that the record gave just above.
                deviceEncryptedPassportInfoData =
                    preferences.getString(deviceEncryptedDataKey, "")!!.decodeHex()
                deviceEncryptedPassportInfoIv =
                    preferences.getString(deviceEncryptedIVKey, "")!!.decodeHex()
                passwordWithBiometricsInfo = PasswordWithBiometricsInfo.load()
                true
            }
        }.getOrDefault(false)
    }

    /**
     * Legacy layout: the default key names and a plain "protectionMethod" string; true only for
     * the two known methods.
     */
    private fun hasOldProtectionMethod(): Boolean {
        deviceEncryptedPassportInfoData =
            preferences.getString(deviceEncryptedDataKey, "")!!.decodeHex()
        deviceEncryptedPassportInfoIv =
            preferences.getString(deviceEncryptedIVKey, "")!!.decodeHex()
        protectionMethod = preferences.getString("protectionMethod", "")!!
        passwordWithBiometricsInfo = PasswordWithBiometricsInfo.load()
        return protectionMethod == biometricMethod || protectionMethod == passwordMethod
    }

    /**
     * Call this before saveProtectionChange. The old entries stay in preferences because the new
     * save writes under new names.
     */
    fun makeSnapshot() {
        passportSnapshot = PassportSnapshot(protectionMethod, deviceEncryptedDataKey, deviceEncryptedIVKey)
    }

    /**
     * At epoch second 1234, for example, the keys become deviceEncryptedPassportInfo-1234.data and
     * deviceEncryptedPassportInfo-1234.iv.
     */
    fun saveProtectionChange(): Boolean {
        deviceEncryptedDataKey = "deviceEncryptedPassportInfo-" + Instant.now().epochSecond + ".data"
        deviceEncryptedIVKey = "deviceEncryptedPassportInfo-" + Instant.now().epochSecond + ".iv"
        updateTime = Instant.now().epochSecond
        return savePassport()
    }

    fun saveProtectionChange(password: String): Boolean {
        deviceEncryptedDataKey = "deviceEncryptedPassportInfo-" + Instant.now().epochSecond + ".data"
        deviceEncryptedIVKey = "deviceEncryptedPassportInfo-" + Instant.now().epochSecond + ".iv"
        updateTime = Instant.now().epochSecond
        return savePassport(password)
    }

    /**
     * After a successful change, this deletes the ciphertext stored under the previous names;
     * apply() writes asynchronously.
     */
    fun removeSnapshot() {
        val editor = preferences.edit()
        editor.remove(passportSnapshot!!.ivKey)
        editor.remove(passportSnapshot!!.passportInfoKey)
        editor.apply()
        passportSnapshot = null
    }

    /**
     * Restores only the in-memory names and method; nothing in preferences is changed.
     */
    fun cancelProtectionChange() {
        deviceEncryptedDataKey = passportSnapshot!!.passportInfoKey
        deviceEncryptedIVKey = passportSnapshot!!.ivKey
        protectionMethod = passportSnapshot!!.protectionMethod
        passportSnapshot = null
    }

    /**
     * Null until createPassport or parsePassportInfo sets them; only masterSecretKey is cleared
     * again, by unload.
     */
    private var creationTime: Long = 0
    private var userID: ByteArray? = null
    private var masterSecretKey: SecretKey? = null
    private var deviceID: ByteArray? = null

    companion object {
        /**
         * Applied to every new password save and stored in the record.
         */
        private const val pbkdf2Count = 100000
        private const val oldPbkdf2Count = 1000

        private const val passwordMethod = "password"
        private const val biometricMethod = "biometric"

        private const val protectedPassportInfoDataKey = "protectedPassportInfoData"
        /**
         * Opened once, when the companion is first used, from the application context.
         */
        private val preferences = IdGuardApplication.context.getSharedPreferences("passport", Context.MODE_PRIVATE)

        private val TAG = Passport::class.java.simpleName

        /**
         * The constructor is private, so this is the only instance, and all state above is kept
         * here.
         */
        val main: Passport = Passport()
    }
}
