/*
 * Holds AES ciphertext, its IV and its authentication tag, and converts them to and from the
 * AccountItemOuterClass.AesEncryptedData protobuf message. Two layouts exist: standard keeps a
 * separate 16-byte tag, while java appends the tag to the data and leaves tag empty. The equals
 * and hashCode overrides compare array contents, because a data class compares ByteArray fields by
 * reference.
 */
package tech.lorvovio.android.id_guard.utils

import com.google.protobuf.ByteString
import com.google.protobuf.InvalidProtocolBufferException
import java.util.Arrays
import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * tag is mutable and defaults to empty, which is the java layout.
 */
data class AesEncryptedData(val data: ByteArray, val iv: ByteArray, var tag: ByteArray = byteArrayOf()) {
    /**
     * ByteString.copyFrom copies each array, so later edits to these arrays do not change the
     * built message.
     */
    fun toBuilder(): AccountItemOuterClass.AesEncryptedData.Builder = AccountItemOuterClass.AesEncryptedData.newBuilder()
        .setData(ByteString.copyFrom(data))
        .setIv(ByteString.copyFrom(iv))
        .setTag(ByteString.copyFrom(tag))

    /**
     * The bytes returned here are what make and tryMake parse back.
     */
    fun serialize(): ByteArray {
        return this.toBuilder().build().toByteArray()
    }

    // Splits the trailing 16-byte tag off the data.
    val standard: AesEncryptedData
        get() {
            // More than 16 bytes are needed so at least one ciphertext byte stays; for example, 48
            // bytes split at index 32 into 32 bytes of data and a 16-byte tag.
            _assert(data.size > 16)
            val index = data.size - 16
            return AesEncryptedData(
                data.copyOfRange(0, index),
                iv,
                data.copyOfRange(index, data.size),
            )
        }

    val java: AesEncryptedData
        get() {
            // Reverses standard: a 32-byte data array and a 16-byte tag become 48 bytes of data
            // and an empty tag.
            return AesEncryptedData(data + tag, iv)
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AesEncryptedData
        // All three arrays are compared by content, matching the fields hashCode combines.
        if (!Arrays.equals(iv, other.iv)) return false
        if (!Arrays.equals(data, other.data)) return false
        if (!Arrays.equals(tag, other.tag)) return false
        return true
    }

    override fun hashCode(): Int {
        return (Arrays.hashCode(iv) * 31 + Arrays.hashCode(data)) * 31 + Arrays.hashCode(tag)
    }

    companion object {
        fun tryMake(data: ByteArray): AesEncryptedData? {
            // Every Throwable becomes null, unlike make, which lets InvalidProtocolBufferException
            // propagate; unset bytes fields come back as empty arrays.
            return try {
                val builder = AccountItemOuterClass.AesEncryptedData.parseFrom(data)
                AesEncryptedData(
                    builder.data.toByteArray(),
                    builder.iv.toByteArray(),
                    builder.tag.toByteArray(),
                )
            } catch (_: Throwable) {
                null
            }
        }

        @Throws(InvalidProtocolBufferException::class)
        fun make(data: ByteArray): AesEncryptedData {
            AccountItemOuterClass.AesEncryptedData.parseFrom(data).let {
                return AesEncryptedData(
                    it.data.toByteArray(),
                    it.iv.toByteArray(),
                    it.tag.toByteArray(),
                )
            }
        }
    }
}
