/*
 * Builds a SEC1 compressed secp384r1 key by hand and checks that Ecdh.importCompressedPublicKey
 * gives back the same point. It chooses a key whose y has fewer than 48 significant bytes, so the
 * import must restore y's leading zero.
 */
package tech.lorvovio.android.id_guard.scan

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.lorvovio.android.id_guard.utils.Ecdh

/**
 * Version 202206 requests carry the extension's key as a compressed point (0x02/0x03 and x).
 */
@RunWith(RobolectricTestRunner::class)
class EcdhTest {
    @Test
    fun compressedKeyWhoseYHasALeadingZeroByteIsImported() {
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }
        // About one key in 256 has a y below 2^376.
        val key = generateSequence { generator.generateKeyPair().public as ECPublicKey }
            .first { it.w.affineY.bitLength() <= 376 }
        // toByteArray may add a sign byte, giving 49 bytes, so the last 48 are kept; it may also
        // drop leading zeros, giving for example 47 bytes, so one zero is prepended.
        val x = key.w.affineX.toByteArray().takeLast(48).toByteArray().let { ByteArray(48 - it.size) + it }
        val prefix = if (key.w.affineY.testBit(0)) 0x03 else 0x02
        val compressed = Base64.encodeToString(byteArrayOf(prefix.toByte()) + x, Base64.NO_WRAP)

        assertEquals(key.w, Ecdh.importCompressedPublicKey(compressed)!!.w)
    }
}
