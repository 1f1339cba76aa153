// Stand-in for the device's Android Keystore, which does not exist on the JVM where the program
// runs under Robolectric: KeyStore.getInstance("AndroidKeyStore") would throw. A plain JCA
// provider of that name holding the keys in memory for the life of the process, with the AES
// KeyGenerator and RSA KeyPairGenerator the app uses, both taking a KeyGenParameterSpec. The keys
// are ordinary JDK keys, so the JDK's (or Conscrypt's) Cipher works with them. It is installed by
// the program's start and the tests only; the app's code keeps its real Android Keystore calls.
package tech.lorvovio.android.id_guard.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.InvalidAlgorithmParameterException
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Serves the JCA keystore and key generation calls for the provider name "AndroidKeyStore" from
 * one shared in-memory map. The generators write into entries under the spec's alias, and
 * AndroidKeyStoreSpi reads, lists and deletes from that same map. install must therefore run
 * before the first getInstance call.
 */
object AndroidKeyStoreStandIn {
    const val name = "AndroidKeyStore"

    /**
     * Adds the provider once; later calls do nothing. A provider left by another class loader (an
     * earlier Robolectric sandbox) is replaced, as it would not know this loader's
     * KeyGenParameterSpec.
     */
    @Synchronized
    fun install() {
        val installed = Security.getProvider(name)
        if (installed is AndroidKeyStoreProvider) {
            return
        }
        if (installed != null) {
            Security.removeProvider(name)
        }
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * The stored entries by alias: a SecretKey, or a KeyPair whose public key is handed out
     * through getCertificate.
     */
    internal val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

    internal class Entry(val key: Key, val publicKey: PublicKey?, val creationDate: Date = Date())
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandIn.name, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.name}", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AndroidKeyStoreAesKeyGenerator::class.java.name)
        put("KeyPairGenerator.RSA", AndroidKeyStoreRsaKeyPairGenerator::class.java.name)
    }
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }

    override fun engineGetCertificate(alias: String): Certificate? =
        entries[alias]?.publicKey?.let { PublicKeyCertificate(it) }

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.creationDate

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = AndroidKeyStoreStandIn.Entry(key, chain?.firstOrNull()?.publicKey)
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw KeyStoreException("Encoded keys are not taken")
    }

    /**
     * The Android Keystore accepts trusted certificate entries, but this stub refuses them and
     * never reports one.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw KeyStoreException("Certificate entries are not taken")
    }

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.publicKey == cert.publicKey }?.key

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("The keystore is kept in memory")
    }

    /**
     * The keystore needs no loading: load(null) is all the app calls.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
    }
}

/**
 * Makes a random AES key of the spec's size (128 bits when unset, as on Android) and stores it
 * under the spec's alias, replacing any key there.
 */
class AndroidKeyStoreAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialized")
        // Only the spec's key size and alias are read here. The Android Keystore enforces the
        // spec's purposes, block modes, paddings and user-authentication settings when the key is
        // used, while this stub ignores them.
        val bits = if (spec.keySize > 0) spec.keySize else 128
        // The key bytes can be read here through getEncoded, unlike keys in the Android Keystore,
        // whose getEncoded returns null.
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(key, null)
        return key
    }
}

/**
 * Makes an RSA key pair of the spec's size (2048 bits when unset, as on Android) with the JDK's
 * generator and stores it under the spec's alias, replacing any key there.
 */
class AndroidKeyStoreRsaKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun initialize(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    }

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        random?.let { this.random = it }
    }

    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("Not initialized")
        val bits = if (spec.keySize > 0) spec.keySize else 2048
        val exponent: BigInteger = spec.algorithmParameterSpec.let {
            (it as? RSAKeyGenParameterSpec)?.publicExponent ?: RSAKeyGenParameterSpec.F4
        }
        val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
        generator.initialize(RSAKeyGenParameterSpec(bits, exponent), random)
        val keyPair = generator.generateKeyPair()
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] =
            AndroidKeyStoreStandIn.Entry(keyPair.private as PrivateKey, keyPair.public)
        return keyPair
    }
}

/**
 * Carries the public key of a stored key pair, which is what the app reads from getCertificate.
 * Not an X.509 certificate: its encoding is the public key's.
 */
class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded

    override fun verify(key: PublicKey?) {
        throw UnsupportedOperationException("Not a signed certificate")
    }

    override fun verify(key: PublicKey?, sigProvider: String?) {
        throw UnsupportedOperationException("Not a signed certificate")
    }

    override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"

    override fun getPublicKey(): PublicKey = key
}
