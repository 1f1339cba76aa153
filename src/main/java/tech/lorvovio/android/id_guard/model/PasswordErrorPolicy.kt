/*
 * Tracks failed password attempts in private SharedPreferences and turns their count into a
 * lockout wait. countPasswordError raises the count and stores both the wall-clock time and the
 * SystemClock.elapsedRealtime tick of the latest failure. timeToAuthenticatePassword reads that
 * pair back, passes it with the current Date to calculateRealElapsedTime, and maps the count to a
 * wait window. clearPasswordError removes all three keys, and the getter calls it itself once more
 * than a day has passed.
 */
package tech.lorvovio.android.id_guard.model

import android.content.Context
import androidx.core.content.edit

import java.util.Date

import android.os.SystemClock

import tech.lorvovio.android.id_guard.utils.calculateRealElapsedTime

/**
 * The policy of password error.
 *
 */
object PasswordErrorPolicy {

    /**
     * The number of password errors from which authentication gets delayed.
     */
    const val maxErrorCount: Int = 10

    /**
     * Holds three keys: passwordErrorCount, lastPasswordErrorTime (epoch milliseconds) and
     * lastPasswordErrorTick (elapsedRealtime milliseconds); the application context must be
     * available when the object is first used.
     */
    private val passwordErrorPreferences =
        IdGuardApplication.context.getSharedPreferences("PasswordErrorPolicy", Context.MODE_PRIVATE)

    /**
     * Get the number of recorded password errors.
     *
     * @return The number of recorded password errors.
     */
    val passwordErrorCount: Int
        get() = passwordErrorPreferences.getInt("passwordErrorCount", 0)

    /**
     * Clear the recorded password errors.
     */
    fun clearPasswordError() {
        // Removing the keys rather than writing zeros makes every getter fall back to its default
        // of 0.
        passwordErrorPreferences.edit {
            remove("passwordErrorCount")
            remove("lastPasswordErrorTime")
            remove("lastPasswordErrorTick")
        }
    }

    /**
     * Get the time to authenticate password.
     *
     * @return The remaining seconds to unlock account.
     */
    val timeToAuthenticatePassword: Int
        get() {
            // Below maxErrorCount there is no delay at all, e.g. 9 recorded errors return 0.
            val passwordErrorCount = passwordErrorCount
            if (passwordErrorCount < maxErrorCount) return 0

            // Missing keys read as 0L.
            val (lastPasswordErrorTime, lastPasswordErrorTick) =
                passwordErrorPreferences.getLong("lastPasswordErrorTime", 0L) to
                        passwordErrorPreferences.getLong("lastPasswordErrorTick", 0L)

            // Dividing by 1000 truncates milliseconds to whole seconds.
            val elapsedTimeInSeconds =
                (calculateRealElapsedTime(
                    Date(), lastPasswordErrorTime, lastPasswordErrorTick
                ) / 1000).toInt()

            // After more than 24 hours the record is wiped, so this getter writes preferences and
            // the next failure counts from 1 again.
            if (elapsedTimeInSeconds > 24 * 3600) {
                clearPasswordError()
                return 0
            }

            // Windows are 10–12 errors 60 s, 13–15 errors 300 s, 16–21 errors 900 s, 22–25 errors
            // 3600 s, and 86400 s beyond that; e.g. 14 errors with the last one 120 s ago gives
            // 300 − 120 = 180 seconds left.
            return when {
                passwordErrorCount <= 12 -> if (elapsedTimeInSeconds < 60) 60 - elapsedTimeInSeconds else 0
                passwordErrorCount <= 15 -> if (elapsedTimeInSeconds < 300) 300 - elapsedTimeInSeconds else 0
                passwordErrorCount <= 21 -> if (elapsedTimeInSeconds < 900) 900 - elapsedTimeInSeconds else 0
                passwordErrorCount <= 25 -> if (elapsedTimeInSeconds < 3600) 3600 - elapsedTimeInSeconds else 0
                else -> if (elapsedTimeInSeconds < 24 * 3600) 24 * 3600 - elapsedTimeInSeconds else 0
            }
        }

    /**
     * Record one more password error.
     */
    fun countPasswordError() {
        val (passwordErrorTime, elapsedRealtime) =
            Date().time to SystemClock.elapsedRealtime()

        // The incremented count and both time values go into one edit, so the stored time and tick
        // come from the same failure.
        passwordErrorPreferences.edit {
            putInt("passwordErrorCount", passwordErrorCount + 1)
            putLong("lastPasswordErrorTime", passwordErrorTime)
            putLong("lastPasswordErrorTick", elapsedRealtime)
        }
    }
}
