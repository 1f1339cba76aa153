package tech.lorvovio.android.id_guard.model

import android.util.Base64
import java.time.Instant
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import tech.lorvovio.android.id_guard.utils.Ecdh

/**
 * Define the extension information required for the communication between app and
 * extension.
 */
data class ExtensionInfo(
    val uuid: String,
    val name: String,
    val time: Long,
    val plainPublicKeyText: String,
    val privateKeyText: String
) {
  companion object {
    /*
     * Make an extension info with a new key pair. The private key is stored encrypted
     * by the hardware key and the time is the current epoch second.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun make(uuid: String, name: String): ExtensionInfo {
      // Uses the secp384r1 curve; the peer must use the same curve for key agreement.
      val keyPair = Ecdh.makeKeyPair("secp384r1")
      // The serialized form carries the IV with the ciphertext, which getPlainPrivateKey splits
      // back out.
      val keyData = HardwareCrypto.encrypt(keyPair.private.encoded).serialize()
      // NO_WRAP keeps the text on one line, and decoding must use the same flag.
      val privateKeyText = Base64.encodeToString(keyData, Base64.NO_WRAP)
      val publicKeyText = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
      return ExtensionInfo(uuid, name, Instant.now().epochSecond, publicKeyText, privateKeyText)
    }
  }

  /**
   * Returns null when decoding, hardware decryption or key import fails, for example after the
   * hardware key changes.
   */
  fun getPlainPrivateKey(): PrivateKey? {
    return runCatching {
      val encryptedData = AesEncryptedData.make(Base64.decode(this.privateKeyText, Base64.NO_WRAP))
      val keyData = HardwareCrypto.decrypt(encryptedData.data, encryptedData.iv)
      // This return leaves getPlainPrivateKey directly from inside the lambda, so a successful
      // import bypasses getOrNull.
      return Ecdh.importPrivateKey(keyData)
    }.getOrNull()
  }
}
