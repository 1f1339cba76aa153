/*
 * Wraps AES-GCM keys in the Android Keystore. The device secret key is cached in secretKey and
 * used by encrypt, decrypt and loadAndDecrypt. Named keys are used through aesEncrypt and
 * aesDecrypt with an explicit SecretKey. Every cipher is AES/GCM/NoPadding, and on encryption the
 * cipher picks the IV, which is returned for decryption. deviceSecretKey never makes a key, so
 * ensureSecretKey must run first when the key may not exist yet.
 */
package tech.lorvovio.android.id_guard.model

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import tech.lorvovio.android.id_guard.utils.AesEncryptedData

/**
 * AES-GCM keys kept in the device's Android Keystore. The device secret key protects the passport
 * on this device; other aliases hold the keys of master password files given to friends.
 */
object HardwareCrypto {
    private const val keyStoreName = "AndroidKeyStore"
    private const val deviceSecretKeyAlias = "deviceSecretKey"
    private const val transformation = "AES/GCM/NoPadding"
    /**
     * GCM tag length in bits, used when decrypting. The encrypting paths keep the cipher's default
     * tag length, which for AES-GCM is 128 bits.
     */
    private const val tagLength = 128
    /**
     * Key size in bits, which is AES-256.
     */
    private const val keySize = 256

    /**
     * The device secret key once loaded; unload forgets it, the key itself stays in the keystore.
     */
    private var secretKey: SecretKey? = null

    val hasSecretKey: Boolean
        get() = secretKey != null

    fun unload() {
        // Only the cached reference is dropped.
        secretKey = null
    }

    /**
     * Loads the device secret key, making it on first use. False when the keystore fails.
     */
    fun ensureSecretKey(): Boolean {
        return try {
            // Loading first keeps an existing key, because makeAesKey would replace it.
            secretKey = loadAesKey(deviceSecretKeyAlias) ?: makeAesKey(deviceSecretKeyAlias)
            true
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    /**
     * Loads the device secret key and decrypts with it. A missing key, a key the system has
     * invalidated, or data the key did not encrypt all mean the device key changed.
     */
    @Throws(DeviceSecretKeyChangedException::class)
    fun loadAndDecrypt(data: ByteArray, iv: ByteArray): ByteArray {
        // A missing key throws at once, before any cipher work.
        val key = loadAesKey(deviceSecretKeyAlias) ?: throw DeviceSecretKeyChangedException()
        return try {
            // The key is cached only after a successful decrypt, so a failing key never becomes
            // secretKey.
            decrypt(key, data, iv).also { secretKey = key }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw DeviceSecretKeyChangedException()
        } catch (e: AEADBadTagException) {
            throw DeviceSecretKeyChangedException()
        }
    }

    /**
     * The result holds the random IV the cipher chose and the ciphertext with its tag appended.
     */
    @Throws(GeneralSecurityException::class)
    fun encrypt(data: ByteArray): AesEncryptedData {
        // No IV is given, so the cipher picks a random one, which is read back from cipher.iv.
        val cipher = Cipher.getInstance(transformation)
        // deviceSecretKey throws InvalidKeyException when no key is stored.
        cipher.init(Cipher.ENCRYPT_MODE, deviceSecretKey)
        val encrypted = cipher.doFinal(data)
        return AesEncryptedData(encrypted, cipher.iv)
    }

    @Throws(GeneralSecurityException::class)
    fun decrypt(data: ByteArray, iv: ByteArray): ByteArray = decrypt(deviceSecretKey, data, iv)

    /**
     * Null when no key is stored under the alias.
     */
    @Throws(GeneralSecurityException::class)
    fun loadAesKey(alias: String): SecretKey? = keyStore.getKey(alias, null) as? SecretKey

    /**
     * Makes a new AES-256 GCM key under the alias, replacing any key stored there.
     */
    @Throws(GeneralSecurityException::class)
    fun makeAesKey(alias: String): SecretKey {
        // The keystore provider makes the key in the keystore, and generateKey stores it under the
        // alias.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreName)
        // The key is limited to GCM with no padding, which matches transformation; any other mode
        // is rejected when a cipher is initialised with it.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(keySize)
                .build()
        )
        return keyGenerator.generateKey()
    }

    /**
     * Text form of the encrypted data: Base64 (no wrap) of the AesEncryptedData message with the
     * tag split from the ciphertext, as CipherUtil.decryptAesEncryptedData reads it.
     */
    @Throws(GeneralSecurityException::class)
    fun aesEncrypt(key: SecretKey, data: ByteArray): String {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = AesEncryptedData(cipher.doFinal(data), cipher.iv)
        return Base64.encodeToString(encrypted.standard.serialize(), Base64.NO_WRAP)
    }

    /**
     * Reverse of aesEncrypt; throws when the text does not parse or the key does not match.
     */
    @Throws(GeneralSecurityException::class)
    fun aesDecrypt(key: SecretKey, cipherText: String): ByteArray {
        // Bad Base64 surfaces as IllegalArgumentException from Base64.decode, not as a
        // GeneralSecurityException.
        val encrypted = AesEncryptedData.make(Base64.decode(cipherText, Base64.NO_WRAP)).java
        return decrypt(key, encrypted.data, encrypted.iv)
    }

    @Throws(GeneralSecurityException::class)
    fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
    }

    /**
     * A new KeyStore object is opened on every access; load(null) is how the Android keystore is
     * opened.
     */
    private val keyStore: KeyStore
        get() = KeyStore.getInstance(keyStoreName).apply { load(null) }

    /**
     * The loaded key, else the stored one without making a new key.
     */
    private val deviceSecretKey: SecretKey
        get() = secretKey
            ?: loadAesKey(deviceSecretKeyAlias)?.also { secretKey = it }
            ?: throw InvalidKeyException("No device secret key")

    private fun decrypt(key: SecretKey, data: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        // GCM checks the tag in doFinal, so a wrong key or altered data throws AEADBadTagException
        // there.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(tagLength, iv))
        return cipher.doFinal(data)
    }
}
