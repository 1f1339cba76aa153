/*
 * Creates EC key pairs, derives truncated ECDH secrets, and imports keys from Base64 or raw bytes,
 * returning null rather than throwing on bad input. Compressed public keys are expanded from
 * prefix byte and x to x and y with the curve constants below, then given a fixed X.509 header so
 * KeyFactory can parse them; compressPublicKey384 builds the prefix-and-x form in reverse.
 */
package tech.lorvovio.android.id_guard.utils

import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

object Ecdh {
    // X509SubjectPublicKeyInfo header bytes
    private val ecP384X509PublicKeyHeader = "3076301006072a8648ce3d020106052b8104002203620004".decodeHex()

    private val curvePrime = toBigInteger(
        "FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFE FFFFFFFF 00000000 00000000 FFFFFFFF".replace(
            " ", "",
        ).decodeHex(),
    )

    /**
     * Exponent (p + 1) / 4: p ends in FF bytes, so p ≡ 3 mod 4, and raising a quadratic residue to
     * this power mod p yields one of its square roots.
     */
    val pIdent = curvePrime.plus(BigInteger.valueOf(1))
        .divide(BigInteger.valueOf(4))

    private val curveA = toBigInteger(
        "FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFF FFFFFFFE FFFFFFFF 00000000 00000000 FFFFFFFC".replace(
            " ", "",
        ).decodeHex(),
    )

    private val curveB = toBigInteger(
        "B3312FA7 E23EE7E4 988E056B E3F82D19 181D9C6E FE814112 0314088F 5013875A C656398D 8A2ED19D 2A85C8ED D3EC2AEF".replace(
            " ", "",
        ).decodeHex(),
    )

    /**
     * name goes straight to ECGenParameterSpec; an unsupported curve name makes initialize throw.
     */
    fun makeKeyPair(name: String): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC").also {
            it.initialize(ECGenParameterSpec(name))
        }
        return generator.generateKeyPair()
    }

    fun makeSharedSecret(
        privateKey: PrivateKey, publicKey: PublicKey, size: Int,
    ): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH").also {
            it.init(privateKey)
            it.doPhase(publicKey, true)
        }
        // Keeps the first size bytes of the agreed secret; a size larger than the secret throws
        // IndexOutOfBoundsException.
        return ka.generateSecret().copyOfRange(0, size)
    }

    fun importPublicKey(base64: String): ECPublicKey? {
        val b = runCatching { Base64.decode(base64, Base64.NO_WRAP) }
            .getOrNull() ?: return null
        return importPublicKey(b)
    }

    fun importCompressedPublicKey(base64: String): ECPublicKey? {
        val b = runCatching { Base64.decode(base64, Base64.NO_WRAP) }
            .getOrNull() ?: return null
        if (b.isEmpty()) return null
        return importPublicKey(ecP384X509PublicKeyHeader + decompressPublicKey384(b))
    }

    private fun importPublicKey(bytes: ByteArray): ECPublicKey? {
        // Any failure, such as a bad encoding or a key that is not EC, becomes null.
        return runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
                as ECPublicKey
        }.getOrNull()
    }

    fun importPrivateKey(base64: String): ECPrivateKey? {
        val b = runCatching {
            Base64.decode(base64, Base64.NO_WRAP)
        }.getOrNull() ?: return null
        return importPrivateKey(b)
    }

    fun importPrivateKey(bytes: ByteArray): ECPrivateKey? {
        return runCatching {
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(bytes)) as ECPrivateKey
        }.getOrNull()
    }

    private fun decompressPublicKey384(bytes: ByteArray): ByteArray {
        // Only a 0x02 prefix means even y; any other first byte is treated as odd.
        val yEven = bytes[0] == 0x02.toByte()
        val xBytes = bytes.sliceArray(1..<bytes.size)
        val x = xBytes.let { toBigInteger(it) }
        // y = sqrt(x^3 - 3x + b) mod p
        var y = x.pow(3)
            .minus(x.times(BigInteger.valueOf(3)))
            .plus(curveB)
            .modPow(pIdent, curvePrime)
        // modPow returns one root; if its parity disagrees with the prefix, p − y is used instead,
        // e.g. prefix 0x02 with an odd root switches to p − y, which is even because p is odd.
        return if (yEven == (y.mod(BigInteger.valueOf(2)) == BigInteger.valueOf(0L))) {
            xBytes + y.toRawBytes(48)
        } else {
            y = curvePrime.minus(y)
            xBytes + y.toRawBytes(48)
        }
    }

    fun compressPublicKey384(raw: ByteArray): BigInteger {
        val x = raw.sliceArray(0..47)
        val y = raw.sliceArray(48..95)
        // A negative odd last byte gives -1 here, which still differs from 0.
        val header = if (y.last() % 2 == 0) {
            0x02
        } else {
            0x03
        }
        return ByteArray(1) { header.toByte() }
            .plus(x)
            .let { toBigInteger(it) }
    }

    // Left-pads the magnitude with zeros to size bytes.
    private fun BigInteger.toRawBytes(size: Int): ByteArray = toRawBytes().let { ByteArray(size - it.size) + it }

    private fun BigInteger.toRawBytes(): ByteArray {
        val b = this.toByteArray()
        val signBit = 0
        // Drops the zero byte toByteArray adds to positive values whose top bit is set, e.g. 128
        // gives [0x00, 0x80], kept as [0x80].
        return if (this.signum() == 1 && b[0].toInt() == signBit) {
            b.sliceArray(1..<b.size)
        } else {
            b
        }
    }

    private fun toBigInteger(bytes: ByteArray): BigInteger {
        return BigInteger(1, bytes)
    }
}
