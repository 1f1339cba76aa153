/*
 * Manages the app's license state on the device. It keeps an RSA key pair in the Android keystore,
 * builds license-server URLs that carry the device tag and the public key, and checks licenses
 * encrypted to that key. New license text goes through verifyLicense, which checks it with
 * ProductLicense202106 and saves it to a file only on success. isPurchased and getExpiringTime
 * re-read that file, or the older SharedPreferences license, and re-verify it on every call. The
 * device key pair is created by the first call that needs the public key, and it must exist before
 * any license can be decrypted.
 */
package tech.lorvovio.android.id_guard.model

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import javax.crypto.Cipher
import kotlin.math.max
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Device
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.toInstantInSeconds
import unnamed.LicenseOuterClass

object License {
    private val logTag = License::class.java.simpleName

    /**
     * Read once, when this object is first initialised, and reused in every URL built below.
     */
    private val deviceTag = Device.tag

    /**
     * Always the 202106 one-year SKU, so the renew URL sends this product whatever was actually
     * bought.
     */
    private val lastPurchasedProduct = ProductLicense202106.productSku

    private fun getLicenseFile(): File {
        return File(IdGuardApplication.context.dataDir, "licenseFile")
    }

    private fun urlBase64Encode(data: ByteArray): String {
        // Base64 output can contain '+', '/' and '=', so it is URL-encoded as well before being
        // placed in a query string. NO_WRAP keeps the result on one line.
        return URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "utf-8")
    }

    fun getPurchaseUrl(product: String): String {
        val encodedTag = URLEncoder.encode(deviceTag, "utf-8")
        // This may generate the device key pair if none exists yet, so building a purchase URL can
        // have a keystore side effect.
        val encodedPublicKey = urlBase64Encode(getDevicePublicKey().encoded)
        return "https://license-server.example:3443/license/?action=buy&version=${ProductLicense202106.v202202}&product=${product}&device=${encodedTag}&key=${encodedPublicKey}"
    }

    fun getPurchaseUrl(): String {
        return getPurchaseUrl(ProductLicense202106.product2022)
    }

    fun getRenewUrl(): String {
        // Precondition: at least one verified purchase must exist, otherwise getExpiringTime
        // returns null and the !! throws.
        val encodedExpiring = getExpiringTime()!!.epochSecond
        val encodedProduct = lastPurchasedProduct
        val encodedTag = URLEncoder.encode(deviceTag, "utf-8")
        val encodedPublicKey = urlBase64Encode(getDevicePublicKey().encoded)
        return "https://license-server.example:3443/license/renew.html?version=${ProductLicense202106.v202202}&expire=${encodedExpiring}&product=${encodedProduct}&device=${encodedTag}&key=${encodedPublicKey}"
    }

    fun getRestoreUrl(): String {
        val encodedTag = URLEncoder.encode(deviceTag, "utf-8")
        val encodedPublicKey = urlBase64Encode(getDevicePublicKey().encoded)
        return "https://license-server.example:3443/license/restore.html?version=${ProductLicense202106.v202202}&device=${encodedTag}&key=${encodedPublicKey}"
    }

    fun getUpdateUrl(): String {
        // Same precondition as getRenewUrl: this throws unless a verified purchase exists.
        val encodedExpiring = getExpiringTime()!!.epochSecond
        val encodedTag = URLEncoder.encode(deviceTag, "utf-8")
        val encodedPublicKey = urlBase64Encode(getDevicePublicKey().encoded)
        return "https://license-server.example:3443/license/restore.html?version=${ProductLicense202106.v202202}&expire=${encodedExpiring}&device=${encodedTag}&key=${encodedPublicKey}"
    }

    /**
     * VersionError separates a license whose format version is not supported from one that failed
     * its checks.
     */
    enum class VerifyLicenseResult {
        Success,
        Error,
        VersionError,
    }

    /**
     * Generates an RSA pair under the fixed alias that getDevicePrivateKey and getDevicePublicKey
     * read back. The pair is limited to ECB with PKCS#1 padding, which matches the cipher strings
     * used by verifiedPublicKey and decryptData.
     */
    private fun createDeviceKey(): PublicKey {
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")

        val keySpec = KeyGenParameterSpec.Builder(
            "devicePrivateKeyAlias", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
        }.build()
        keyPairGenerator.initialize(keySpec)

        val keyPair = keyPairGenerator.generateKeyPair()
        val privateKey = keyPair.private
        val publicKey = keyPair.public
        val originalKeyBytes = keyPair.public.encoded

        // The pair is round-tripped before it is returned. If decryption does not reproduce the
        // test bytes, verifiedPublicKey returns null and the !! throws.
        val publicKey2 = verifiedPublicKey(privateKey, publicKey)!!
        _assert(originalKeyBytes.contentEquals(publicKey2.encoded))

        return publicKey
    }

    private fun verifiedPublicKey(privateKey: PrivateKey, publicKey: PublicKey): PublicKey? {
        // Round-trip test data through the key pair to make sure it is usable
        val originalBytes = "This is some test data 还有中文字符".toByteArray()
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        cipher.update(originalBytes)
        val encryptedData = cipher.doFinal()

        val decryptedData = decryptData(privateKey, encryptedData)
        // Returns the key only when the decrypted bytes match the original exactly, and null
        // otherwise.
        return if (originalBytes.contentEquals(decryptedData)) publicKey else null
    }

    /**
     * Returns null when no key exists under the alias or the entry is not a private key; callers
     * apply !! to this result.
     */
    private fun getDevicePrivateKey(): PrivateKey? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        return (keyStore.getKey("devicePrivateKeyAlias", null) as? PrivateKey)?.let { privateKey ->
            privateKey
        }
    }

    private fun getDevicePublicKey(): PublicKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // The public key is taken from the certificate stored with the private key. If either is
        // missing, a new pair is generated under the same alias.
        if (keyStore.getKey("devicePrivateKeyAlias", null) != null) {
            val publicKeyEntry: PublicKey? =
                keyStore.getCertificate("devicePrivateKeyAlias")?.publicKey
            if (publicKeyEntry != null) return publicKeyEntry
        }
        return createDeviceKey()
    }

    /**
     * RSA/PKCS#1 decryption with the device private key. It is shared by the self-test, the 2019
     * license and both 202106-family formats, and it throws on a wrong key or bad padding.
     */
    fun decryptData(privateKey: PrivateKey, encrypted: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        cipher.update(encrypted)
        val decryptedData = cipher.doFinal()
        return decryptedData
    }

    fun verifyLicense(license: String): VerifyLicenseResult {
        val purchaseResult = ProductLicense202106.verify(license)
        if (purchaseResult == VerifyLicenseResult.Success) {
            // Only a successful license is persisted, and it replaces the file's whole content, so
            // a failed attempt leaves any earlier license in place.
            getLicenseFile().writeText(license)
        }
        return purchaseResult
    }

    private fun parsePublicKey(text: String): PublicKey {
        val bytes = Base64.decode(text, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(bytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(keySpec)
        return publicKey
    }

    private fun verifySignature(
        publicKey: PublicKey, data: ByteArray, signature: ByteArray
    ): Boolean {
        val signatureVerifier = Signature.getInstance("SHA256withRSA")
        signatureVerifier.initVerify(publicKey)
        signatureVerifier.update(data)
        // SHA256withRSA verification. It returns false on a mismatched signature, but malformed
        // keys or inputs throw, so callers rely on their own catch blocks.
        return signatureVerifier.verify(signature)
    }

    fun isPurchased(): Boolean {
        val purchases = getPurchases()
        if (purchases.isEmpty()) return false
        // Logged only after the empty check, so a device with no purchases writes nothing here.
        Log.d(logTag, "isPurchased purchases ${purchases.joinToString { "${it.name} ${toInstantInSeconds(it.time)}" }}")
        val endDate = calculateValidationTime(purchases)
        val now = Instant.now()
        // The license counts as purchased only while the computed end time is strictly in the
        // future.
        return endDate.isAfter(now)
    }

    private fun getPurchases(): List<Product> {
        // A valid 2019 license takes precedence and is reported as a single product with time 0.
        // The 202106 file is read only when that check fails.
        if (ProductLicense2019.verifyLicense() == VerifyLicenseResult.Success) {
            return listOf(Product(0, ProductLicense2019.productSku))
        }
        return ProductLicense202106.getVerifiedProducts()
    }

    private fun isOneTimePurchase(purchases: List<Product>): Boolean {
        return purchases.any { it.name == ProductLicense2019.productSku }
    }

    /**
     * Example with P = oneYearPeriod = 31,622,400: one-year purchases at times 1000 and 2000 give
     * 1000+P for the first, then max(1000+P, 2000)+P = 1000+2P. A purchase made while a period is
     * still running therefore stacks onto its end instead of starting over.
     */
    private fun calculateValidationTime(purchases: List<Product>): Instant {
        if (isOneTimePurchase(purchases)) {
            // A one-time purchase returns a fixed instant 100*366*24*3600 = 3,162,240,000 seconds
            // after the epoch, which keeps it far beyond any current time.
            return Instant.ofEpochSecond(100 * 366 * 24 * 3600L)
        }
        var effectiveTime: Long = 0
        // Sorting by time is needed for the max() chaining. Products outside oneYearProducts add
        // nothing, so a list of only such products yields time 0.
        for (purchase in purchases.sortedBy { it.time }) {
            if (purchase.name in ProductLicense202106.oneYearProducts) {
                effectiveTime = max(effectiveTime, purchase.time) + ProductLicense202106.oneYearPeriod
            }
        }
        return toInstantInSeconds(effectiveTime)
    }

    fun isExpiringIn30Days(): Boolean {
        val endTime = getExpiringTime() ?: return false
        // The window is the 30 days before the end time. Both comparisons are strict, and an
        // already expired license returns false.
        val aheadTime = endTime.minusSeconds(30 * 24 * 60 * 60L)
        val now = Instant.now()
        Log.d(logTag, "licenseExpiring $endTime ahead $aheadTime now $now")
        return now.isAfter(aheadTime) && now.isBefore(endTime)
    }

    fun getExpiringTime(): Instant? {
        val purchases = getPurchases()
        if (purchases.isEmpty()) return null
        return calculateValidationTime(purchases)
    }

    /**
     * Checks the older protobuf license stored in SharedPreferences. The signed payload is the
     * device-encrypted license itself, so both the signature check and the device private key are
     * required.
     */
    object ProductLicense2019 {
        private const val keyEndTime = 1640995199

        const val productSku = "id_guard.android.pro"

        private const val oldPublicKeyText = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5Ng+pVbBN7kr/8e+wvu4\n/vTV9XVoOwJUUn4xwNCSJ/Iz4LOFt+Ajmixv/iBell+8zgL8uRxEzhW+up7BwLDA\nijE7JymWZ/y5YVF1ddOwHOzUCVUWs6wCLY037cCloqtm2+qzFmxBbq+pmU1i2oZu\ncN6hNpl2erI/Hx6jeVETydzWoP5X99KxW9ruEgy6QOhCbO0EKPVs6aVdL8eEiV97\nv6jdKphDmRWjMyyWq8372kz1t9uKmJMo+N41e6h9lZUFltDehyz1+c6eyfzhayXQ\nsRoNDWxVnFsJTiZ8Q6/JE+1qoBgbV1dAjfK0+GSrSUMKv54pVIieU7n4fYqj6oIL\nfQIDAQAB"

        fun verifyLicense(): VerifyLicenseResult {
            val purchaseDataShared = IdGuardApplication.context.getSharedPreferences("purchaseData", Context.MODE_PRIVATE)
            val licenseString = purchaseDataShared.getString("productLicense", "")!!
            // Empty or short strings are rejected before any decoding is attempted.
            if (licenseString.length < 40) {
                return VerifyLicenseResult.Error
            }

            try {
                val licenseProto = LicenseOuterClass.License.parseFrom(Base64.decode(licenseString, Base64.NO_WRAP)) ?: return VerifyLicenseResult.Error
                if (licenseProto.version == LicenseOuterClass.LicenseVersion.unknown) return VerifyLicenseResult.Error
                // Any known version other than license20190907 is reported as VersionError, not
                // Error.
                if (licenseProto.version !== LicenseOuterClass.LicenseVersion.license20190907) return VerifyLicenseResult.VersionError

                val encryptedProto = LicenseOuterClass.EncryptedLicense.parseFrom(licenseProto.licenseData)
                val publicKey = parsePublicKey(oldPublicKeyText)
                if (!verifySignature(
                        publicKey,
                        encryptedProto.licenseData.toByteArray(),
                        encryptedProto.signature.toByteArray()
                    )
                ) {
                    return VerifyLicenseResult.Error
                }

                // Decryption needs the device key, and a missing key throws through the !! into
                // the catch below, which reports Error.
                val productLicenseProto = LicenseOuterClass.License20190907.parseFrom(
                    decryptData(
                        getDevicePrivateKey()!!, encryptedProto.licenseData.toByteArray()
                    )
                )
                return if (ProductLicense2019.productSku != productLicenseProto.product) {
                    VerifyLicenseResult.Error
                } else if (productLicenseProto.issueTime >= keyEndTime) {
                    VerifyLicenseResult.Error
                } else {
                    VerifyLicenseResult.Success
                }
            } catch (ignore: Exception) {
                return VerifyLicenseResult.Error
            }
        }
    }

    object ProductLicense202106 {
        // 366 days in seconds
        const val oneYearPeriod: Long = (366*24*3600).toLong()

        const val productSku = "id_guard.android.1year.pro"

        const val v202106 = 202106
        const val v202202 = 202202

        const val product2022 = "id_guard.1year.subs2022"

        /**
         * Only these SKUs extend the end time in calculateValidationTime.
         */
        val oneYearProducts = setOf(productSku, product2022)

        private const val rootPublicKeyText = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvb1F8HEO6aoJpcoaLVyBU+ZA9VQxOKHoV2AV1R3vf7Nhgd8ewtumu1/O9YvPFgY7vm0fizhWxbO4cOML2SMAnmHgzx5cl2OkmcekblS2goIWAQYIlxpL3gBmiGm7jCuWdPe+KA5rEyP9RYIZm8WsqZfTyBc8ZsBCthybvqFprN5gCYcLi0DLVqTmNKOM0IDM2u+jl7PxTdqZ6GQfuU/ERuPMzO7MVEwZq2mIT2KonAlanC2vqQZHpeQX+QUzk7dQ2bSlxogVm+n6ErR/gHCkZ1PE9S/hzs4V9V1AnNni3adSfWkYGxsZ6QMcm0luEa1UMJQA1f8UFxMNNHkJQg0gfwIDAQAB"

        private fun getRootPublicKey(): PublicKey {
            return parsePublicKey(rootPublicKeyText)
        }

        fun getVerifiedProducts(): List<Product> {
            // The stored file goes through the full verification on each call. If its certificate
            // has since left its start/end window, the result is an empty list.
            if (!getLicenseFile().exists()) return listOf()
            val content = getLicenseFile().readText()
            val product = Gson().fromJson(content, License202106::class.java)
            return parseLicenseInfo(product)?.products ?: return listOf()
        }

        fun verify(text: String): VerifyLicenseResult {
            try {
                val product: License202106 = Gson().fromJson(text, License202106::class.java)

                // Versions are checked before any cryptography, so an unknown version returns
                // VersionError even if the rest of the license is invalid.
                if (product.version != v202106 && product.version != v202202) {
                    return VerifyLicenseResult.VersionError
                }

                return when (parseLicenseInfo(product)) {
                    null -> VerifyLicenseResult.Error
                    else -> VerifyLicenseResult.Success
                }
            } catch (e: Throwable) {
                return VerifyLicenseResult.Error
            }
        }

        private fun parseLicenseInfo(json: License202106): LicenseInfo? {
            try {
                // A null certificate returns null at once. Otherwise the payload is decoded
                // according to json.version, and any exception is turned into null.
                return when (val certificate = parseCertificate(json) ?: return null) {
                    else -> when (json.version) {
                        v202106 -> parseLicenseInfoV202106(certificate, json.data)
                        v202202 -> parseLicenseInfoV202202(certificate, json.data)
                        else -> null
                    }
                }
            } catch (e: Throwable) {
                return null
            }
        }

        private fun parseLicenseInfoV202106(
            certificate: CertificateInfo, text: String
        ): LicenseInfo? {
            // In this format the license JSON is RSA-encrypted directly to the device public key.
            val data = decryptData(getDevicePrivateKey()!!, Base64.decode(text, Base64.DEFAULT))
            val licenseInfo = Gson().fromJson(data.toString(Charsets.UTF_8), LicenseInfo::class.java)!!
            // A license whose own time is at or after the certificate's end is rejected.
            return if (licenseInfo.time >= certificate.end) null else licenseInfo
        }

        private fun parseLicenseInfoV202202(
            certificate: CertificateInfo,
            text: String
        ): LicenseInfo? {
            val encryptedInfo: EncryptedLicense202202 = Gson().fromJson(text, EncryptedLicense202202::class.java)
            // Hybrid format: the RSA-encrypted field yields an AES-256 key, which then decrypts
            // the cipher field using a fixed 12-byte IV.
            val key = decryptData(
                getDevicePrivateKey()!!, Base64.decode(encryptedInfo.key, Base64.DEFAULT)
            )
            val dataCipher = Base64.decode(encryptedInfo.cipher, Base64.DEFAULT)
            val data = CipherUtil.aes256Decrypt(key = key, encrypted = dataCipher, iv = ByteArray(12).apply {fill(0)})
            val licenseInfo = Gson().fromJson(data.toString(Charsets.UTF_8), LicenseInfo::class.java)!!
            return if (licenseInfo.time >= certificate.end) null else licenseInfo
        }

        private fun parseCertificate(json: License202106): CertificateInfo? {
            // First check: the root key must have signed the exact UTF-8 bytes of the certificate
            // JSON text, before that text is parsed.
            if (!verifySignature(
                    getRootPublicKey(),
                    json.certificate.toByteArray(Charsets.UTF_8),
                    Base64.decode(json.csignature, Base64.DEFAULT)
                )
            ) {
                return null
            }
            val certificate =
                Gson().fromJson(json.certificate, CertificateInfo::class.java)!!
            val now = Instant.now()

            val start = toInstantInSeconds(certificate.start)
            // The certificate must be valid at this moment: it is rejected if its start is later
            // than now or its end is earlier than now.
            if (start.isAfter(now)) return null

            val end = toInstantInSeconds(certificate.end)
            if (end.isBefore(now)) return null

            val publicKey = parsePublicKey(certificate.publicKey)

            // The certificate's own key signs the data. For 202106 the signature covers the
            // Base64-decoded bytes, and for 202202 it covers the UTF-8 text of data itself.
            val validSignature = when (json.version) {
                v202106 -> verifySignature(publicKey, Base64.decode(json.data, Base64.DEFAULT), Base64.decode(json.signature, Base64.DEFAULT))
                v202202 -> verifySignature(publicKey, json.data.toByteArray(Charsets.UTF_8), Base64.decode(json.signature, Base64.DEFAULT))
                else -> false
            }
            if (!validSignature) {
                return null
            }

            return certificate
        }
    }
}
