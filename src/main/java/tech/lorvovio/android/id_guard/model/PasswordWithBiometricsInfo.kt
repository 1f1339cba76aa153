/*
 * Stores a biometric password record as JSON in Config.passwordWithBiometricsInfo and reads it
 * back with Gson. load falls back to a disabled record when the stored text is empty or fails to
 * parse, and save returns false instead of throwing.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson
import java.util.Date
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.calculateRealElapsedTime

data class PasswordWithBiometricsInfo(
    val isEnabled: Boolean,
    val encryptionTime: Long = 0,
    val encryptionTick: Long = 0,
    val dataText: String = "",
    val ivText: String = ""
) {

    /**
     * The limit is 48 * 60 * 60 * 1000 = 172,800,000 ms, and the elapsed time is computed from the
     * stored time together with the stored tick.
     */
    fun isExpired(): Boolean = calculateRealElapsedTime(Date(), encryptionTime, encryptionTick) > (48 * 60 * 60 * 1000) // 检查是否已超 48 小时

    companion object {

        fun load(): PasswordWithBiometricsInfo =
            parse() ?: PasswordWithBiometricsInfo(isEnabled = false)

        fun save(o: PasswordWithBiometricsInfo): Boolean =
            runCatching { Config.passwordWithBiometricsInfo.set(Jason.toSafeJson(o)) }.isSuccess

        private fun parse(): PasswordWithBiometricsInfo? =
            Config.passwordWithBiometricsInfo.string.takeUnless { it.isNullOrEmpty() }?.runCatching {
                Gson().fromJson(this, PasswordWithBiometricsInfo::class.java)
            }?.getOrNull()

    }

}
