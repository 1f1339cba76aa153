/*
 * make builds the record in one pass. It takes the current second as time, creates a keystore key
 * under the alias from makeMasterPasswordKey, and encrypts the padded password with aesEncrypt. It
 * then wraps the Base64 result with version in a MasterPasswordKey.
 */
package tech.lorvovio.android.id_guard.model

import java.time.Instant
import tech.lorvovio.android.id_guard.utils.CipherUtil

/**
 * The master password given to one friend: it is padded and encrypted with a key made for this
 * friend in the device keystore, and only the encrypted form leaves the device. The key's alias
 * comes from the friend's name and the time, so it can be found again (and deleted) from the
 * index entry alone.
 */
class FriendData private constructor(
    val time: Int,
    val name: String,
    val masterPasswordKey: MasterPasswordKey
) {
    companion object {
        const val version = 1

        fun make(name: String, password: String): FriendData {
            // Epoch seconds cut to Int. With the name it forms the alias: name "a" at time 42
            // gives masterPasswordKey-42-a.
            val time = Instant.now().epochSecond.toInt()
            val key = HardwareCrypto.makeAesKey(makeMasterPasswordKey(name, time))
            val cipher = HardwareCrypto.aesEncrypt(key, CipherUtil.padPassword(password))
            return FriendData(time, name, MasterPasswordKey(version, name, time, cipher))
        }

        fun makeMasterPasswordKey(name: String, time: Int): String = "masterPasswordKey-$time-$name"
    }
}
