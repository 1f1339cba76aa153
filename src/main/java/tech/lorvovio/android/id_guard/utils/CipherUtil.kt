/*
 * Wraps standard JCA primitives: AES-GCM encryption, SHA digests, PBKDF key derivation, random
 * salts and 16-byte UUIDs. It also offers a length-prefixed password padding. Encryption returns
 * the ciphertext together with the IV that the cipher generated, and decryption needs both back.
 * decryptAesEncryptedData Base64-decodes its input and hands the bytes to AesEncryptedData.tryMake
 * for splitting. padPassword and depadPassword form a round trip.
 */
package tech.lorvovio.android.id_guard.utils

import android.util.Base64
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CipherUtil {
    fun getAesCipher(): Cipher {
        // GCM needs a fresh IV for each encryption under a key, which the encrypt path gets from
        // the cipher itself.
        return Cipher.getInstance("AES/GCM/NoPadding")
    }

    fun makeAes256Key(): SecretKey {
        val keyGen = KeyGenerator.getInstance("AES")

        keyGen.init(256)

        return keyGen.generateKey()
    }

    fun sha1(data: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-1")

        return md.digest(data)
    }

    fun sha256(data: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")

        return md.digest(data)
    }

    private fun getSecureRandomBytes(length: Int): ByteArray {
        val random = SecureRandom()
        val bytes = ByteArray(length)

        random.nextBytes(bytes)

        return bytes
    }

    fun makeUUID(): ByteArray {
        // ByteBuffer is big-endian by default, so the 16 bytes follow the UUID's canonical order.
        val uuid = UUID.randomUUID()
        val packed = ByteBuffer.wrap(ByteArray(16))

        packed.putLong(uuid.mostSignificantBits)
        packed.putLong(uuid.leastSignificantBits)

        return packed.array()
    }

    fun aes256Encrypt(key: ByteArray, data: ByteArray): AesEncryptedData {
        // The whole array is the key, so its length selects the AES key size; cipher.init rejects
        // lengths AES does not accept.
        return aes256Encrypt(SecretKeySpec(key, 0, key.size, "AES"), data)
    }

    fun aes256Encrypt(key: SecretKey, data: ByteArray): AesEncryptedData {
        val cipher = getAesCipher()

        cipher.init(Cipher.ENCRYPT_MODE, key)

        // Read after init: with no IV supplied in encrypt mode, the cipher creates a random one,
        // which must be stored for decryption.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(data)

        return AesEncryptedData(encrypted, iv)
    }

    fun aes256Decrypt(key: ByteArray, encrypted: ByteArray, iv: ByteArray): ByteArray {
        return aes256Decrypt(SecretKeySpec(key, 0, key.size, "AES"), encrypted, iv)
    }

    fun aes256Decrypt(key: SecretKey, encrypted: ByteArray, iv: ByteArray): ByteArray {
        val cipher = getAesCipher()

        // doFinal throws if the GCM tag does not verify, for example with a wrong key or altered
        // data.
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))

        return cipher.doFinal(encrypted)
    }

    fun makePbkdfSalt(): ByteArray {
        return getSecureRandomBytes(32)
    }

    fun deriveAes256Key(
        password: String,
        salt: ByteArray,
        algorithm: String,
        count: Int
    ): SecretKey {
        val secretKeyFactory = SecretKeyFactory.getInstance(algorithm)
        // 256 is the requested key length in bits; count is the iteration count, passed through
        // unchanged.
        val spec = PBEKeySpec(password.toCharArray(), salt, count, 256)

        return secretKeyFactory.generateSecret(spec)
    }

    fun decryptAesEncryptedData(
        key: ByteArray,
        base64: String
    ): ByteArray? {
        return decryptAesEncryptedData(SecretKeySpec(key, 0, key.size, "AES"), base64)
    }

    fun decryptAesEncryptedData(
        key: SecretKey,
        base64: String
    ): ByteArray? {
        val raw = Base64.decode(base64, Base64.NO_WRAP)
        // Bytes that tryMake cannot split give null, but bad Base64 or a failed decryption still
        // throws.
        val encrypted = AesEncryptedData.tryMake(raw) ?: return null
        val javaData = encrypted.java

        return aes256Decrypt(key, javaData.data, javaData.iv)
    }

    fun padPassword(password: String, paddingSize: Int = 64): ByteArray {
        val passwordBytes = password.encodeToByteArray()
        // A length byte precedes the UTF-8 bytes, and lengths of 255 or more get 0. For example,
        // "abc" becomes [3, a, b, c] followed by 60 zeros, making 64 bytes.
        val paddedBytes = byteArrayOf(
            if (passwordBytes.size < 255) passwordBytes.size.toByte() else 0
        ) + passwordBytes

        // Input that already reaches paddingSize is returned unpadded, so the output length is
        // max(paddingSize, size + 1).
        if (paddedBytes.size >= paddingSize) {
            return paddedBytes
        }

        return paddedBytes + ByteArray(paddingSize - paddedBytes.size)
    }

    fun depadPassword(bytes: ByteArray): String {
        if (bytes.isEmpty()) {
            return ""
        }

        // The first byte holds the password length; 0 means everything after it is the password.
        val signalByte = bytes.first().toUByte().toInt()

        if (signalByte == 0) {
            return bytes.decodeToString(
                startIndex = 1,
                endIndex = bytes.size
            )
        }

        // A nonzero length must fit in the bytes after the marker.
        _assert(bytes.size > signalByte)

        // Everything after the password must be zero padding.
        _assert(bytes.takeLast(bytes.size - signalByte - 1).all { it == 0.toByte() })

        // For example, [3, a, b, c, 0, ...] decodes indices 1 to 3 into "abc".
        return bytes.decodeToString(
            startIndex = 1,
            endIndex = signalByte + 1
        )
    }
}
