/*
 * Describes an installed package by the SHA-256 digest of its first signing certificate and by the
 * package that installed it, and classifies it by comparing digests. AppInfo.load reads the
 * package through PackageManager, hashes the signer's X.509 encoding with makeFingerprint,
 * resolves the installer with a nested load that skips the icon, and builds the object.
 * isVerifiedApp and isFakeApp then check, each in its own order, the fixed package allow-list,
 * whether the installer's digest equals the stored one for its package name in trustedAppStores,
 * and the currently valid entries that CertificateInfoHelper returns for this package.
 */
package tech.lorvovio.android.id_guard.autofill

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.hexString
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date

/**
 * installer is null when no installer package is reported, when the package lists itself as its
 * installer, or when the installer could not be loaded.
 */
class AppInfo(
    val packageName: String,
    val appName: String,
    val apkLogo: Drawable?,
    val certificateHash: String,
    private val installer: AppInfo?
) {
    /**
     * Computed on first access and then cached for the life of the object. An entry is kept only
     * when the current epoch-millisecond time lies in [start, end] inclusive; with start 1000 and
     * end 2000 it matches at 2000 but not at 2001. Entries that expire after the first access stay
     * in the cached list.
     */
    private val certificateInfo: List<CertificateInfo> by lazy {
        CertificateInfoHelper.load(packageName).filter {
            val time = Date().time
            it.start <= time && time <= it.end
        }
    }

    /**
     * An installer whose package name is not a key gives a null entry, and a null hash never
     * equals the String digest, so the result is false, just as for a null installer.
     */
    private fun isTrustedInstaller(installer: AppInfo?): Boolean {
        if (installer != null) {
            val info = trustedAppStores[installer.packageName]
            return info?.hash == installer.certificateHash
        }
        return false
    }

    /**
     * Returns true on the first check that passes, in this order. The certificate check only sees
     * entries valid right now, and with none of them any() gives false.
     */
    fun isVerifiedApp(): Boolean {
        if (trustedApps.contains(packageName)) {
            return true
        }
        if (isTrustedInstaller(installer)) {
            return true
        }
        // 和官方证书一致
        return certificateInfo.any { it.hash == certificateHash }
    }

    /**
     * Not the plain negation of isVerifiedApp. With no currently valid entries, all() on the empty
     * list would be true, so isNotEmpty keeps such an app from being flagged. Example: valid
     * entries hashed A and B and an app hashed C give true; an app hashed A gives false.
     */
    fun isFakeApp(): Boolean {
        if (isTrustedInstaller(installer)) {
            return false
        }
        if (trustedApps.contains(packageName)) {
            return false
        }
        return certificateInfo.isNotEmpty() && certificateInfo.all { it.hash != certificateHash }
    }

    companion object {
        private val logTag = AppInfo::class.simpleName!!

        /**
         * Each entry holds a package name, a hex digest and two long values. isTrustedInstaller
         * reads only the name, as the map key, and the hash.
         */
        private val zte = CertificateInfo(
            "zte.com.market",
            "c2de9d066ef96be02e61acbe477eeed7e0b6f205ba02b59177c48be52778ed55",
            1292394542000L,
            3020394542000L
        )
        private val meizu = CertificateInfo(
            "com.meizu.mstore",
            "94153299d67ab1b37a39ed5fe17e893df87084fb129077be51863bcbd9132336",
            1290848959000L,
            2154848959000L
        )
        private val lenovo = CertificateInfo(
            "com.lenovo.leos.appstore",
            "51ab25919e168150d816542f5aaa465919774075293de827657f68dabe9e8af3",
            1292482855000L,
            151115559000L
        )
        private val huawei = CertificateInfo(
            "com.huawei.appmarket",
            "3baf59a2e5331c30675fab35ff5fff0d116142d3d4664f1c3cb804068b40614f",
            1512113652000L,
            2376113652000L
        )
        private val xiaomi = CertificateInfo(
            "com.xiaomi.market",
            "c9009d01ebf9f5d0302bc71b2fe9aa9a47a432bba17308a3111b75d7b2149025",
            1323141986000L,
            2187141986000L
        )
        private val oppo = CertificateInfo(
            "com.oppo.market",
            "84d27678adf5babdc2a65d89dd2a77f08abe16a0b76183324ccaa9b3d648465a",
            1322115122000L,
            3050115122000L
        )
        private val heytap = CertificateInfo(
            "com.heytap.market",
            "289cc3429f496460b66ac2a876c040091aaef55b5eb942c2ce697ef3b1201459",
            1566818222000L,
            2430818222000L
        )
        private val vivo = CertificateInfo(
            "com.bbk.appstore",
            "bcc35d4d3606f154f0402ab7634e8490c0b244c2675c3c6238986987024f0c02",
            1348582783000L,
            2212582783000L
        )
        private val samsung = CertificateInfo(
            "com.sec.android.app.samsungapps",
            "fba3af4e7757d9016e953fb3ee4671ca2bd9af725f9a53d52ed4a38eaaa08901",
            1359382325000L,
            2305462325000L
        )
        private val playStore = CertificateInfo(
            "com.android.vending",
            "f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83",
            1219360414000L,
            2083360414000L
        )
        /**
         * Keyed by package name through associateBy. If two entries shared a name, the later one
         * in the list would replace the earlier.
         */
        private val trustedAppStores = listOf(
            zte, meizu, lenovo, huawei, xiaomi, oppo, heytap, vivo, samsung, playStore
        ).associateBy { it.name }

        // 不检查证书即视为可信的应用
        private val trustedApps = setOf(
            "com.android.settings"
        )

        /**
         * Returns null only when packageName itself is not found. A missing installer gives a null
         * installerInfo, because the nested load catches its own NameNotFoundException.
         */
        fun load(context: Context, packageName: String, shouldLoadLogo: Boolean = true): AppInfo? {
            try {
                val packageInfo =
                    context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                // Every current signer is hashed here, but only for the log.
                packageInfo.signingInfo.apkContentsSigners.forEach {
                    Log.d("FINGERPRINT", "$packageName ${it.toByteArray().makeFingerprint().hexString}")
                }
                val appName = context.packageManager.getApplicationLabel(packageInfo.applicationInfo).toString()
                val apkLogo = if (shouldLoadLogo) {
                    context.packageManager.getApplicationIcon(packageInfo.applicationInfo)
                } else {
                    null
                }
                // Only the first current signer sets certificateHash, so for an app with several
                // signers the others never take part in the comparisons.
                val fingerprint = packageInfo.signingInfo.apkContentsSigners
                    .first()
                    .toByteArray()
                    .makeFingerprint()
                    .hexString
                // Any throwable from this query is swallowed and treated as having no installer.
                val installer = try {
                    context.packageManager.getInstallerPackageName(packageName)
                } catch (th: Throwable) {
                    null
                }
                // The nested call also resolves its own installer, so a chain A, then B, then C
                // loads all three. A package reported as its own installer is not loaded again,
                // which stops direct self-recursion.
                val installerInfo =
                    if (installer != packageName && installer != null) {
                        load(context, installer, false)
                    } else {
                        null
                    }
                Log.d(
                    "FINGERPRINT",
                    "app $packageName installed by ${installerInfo?.packageName}/${installerInfo?.appName}, $fingerprint"
                )
                return AppInfo(packageName, appName, apkLogo, fingerprint, installerInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(logTag, "Cannot find package $packageName", e)
                return null
            }
        }

        /**
         * Parses the signature bytes as an X.509 certificate and digests the certificate's encoded
         * form with SHA-256, giving 32 bytes. use closes the input stream even when parsing
         * throws.
         */
        private fun ByteArray.makeFingerprint(): ByteArray {
            return this.inputStream().use {
                val certificate = CertificateFactory
                    .getInstance("X509")
                    .generateCertificate(it) as X509Certificate

                val result = MessageDigest
                    .getInstance("SHA256")
                    .digest(certificate.encoded)
                Log.d(
                    logTag,
                    "x509 ${
                        certificate.notBefore.time
                    } - ${certificate.notAfter.time} ${result.hexString}"
                )
                result
            }
        }
    }

}
