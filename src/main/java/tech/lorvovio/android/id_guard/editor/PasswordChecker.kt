/*
 * Rates password strength on a background thread and reports the result on the main thread.
 * startCheck puts the newest request in an atomic slot, replacing any request not yet started.
 * checkNext hands that request to a single-thread executor, created lazily, unless a check is
 * flagged as running. A PasswordRecord flags the start, computes an entropy score, and posts a
 * colour and message pair to its callback; afterChecking then clears the flag and drains the slot.
 * shutdown drops the executor, and the next startCheck creates a new one.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.PasswordHelper

class PasswordChecker(val context: Context) {
    class PasswordRecord(
        private val passwordChecker: PasswordChecker, val password: String, val values: List<String>,
        val onResult: (String, Pair<Int, Int>) -> Unit
    ) : Runnable {
        /**
         * Weak when the password contains the text and adds at most 8 characters. With text
         * "alice", "alice123" (8 ≤ 5+8) is weak, but "alice" plus nine more characters (14) is
         * not.
         */
        private fun isWeak(password: String, text: String): Boolean {
            return password.contains(text) && password.length <= text.length + 8
        }

        /**
         * Returns a (colour resource, message resource) pair. Each bound belongs to the band above
         * it, so entropy 20 rates fair and 50 or more rates excellent.
         */
        private fun entropyFeedback(entropy: Double): Pair<Int, Int> {
            return if (entropy < 20)
                Pair(R.color.poorPasswordColor, R.string.poorPasswordMessage)
            else if (entropy < 30)
                Pair(R.color.fairPasswordColor, R.string.fairPasswordMessage)
            else if (entropy < 40)
                Pair(R.color.averagePasswordColor, R.string.averagePasswordMessage)
            else if (entropy < 50)
                Pair(R.color.goodPasswordColor, R.string.goodPasswordMessage)
            else
                Pair(R.color.excellentPasswordColor, R.string.excellentPasswordMessage)
        }

        override fun run() {
            Handler(passwordChecker.context.mainLooper).post {
                passwordChecker.beginChecking()
            }
            // A password built around, or contained in, account text gets the lowest rating
            val entropy = if (values.any { isWeak(password, it) || it.contains(password) })
                0.0
            else
                PasswordHelper.checkStrength(password).entropy
            Handler(passwordChecker.context.mainLooper).post {
                passwordChecker.afterChecking()
                onResult(password, entropyFeedback(entropy))
            }
        }
    }

    private var executor: ExecutorService? = null
    private val record = AtomicReference<PasswordRecord?>()
    private val isChecking = AtomicBoolean(false)

    fun shutdown(): Unit? {
        val result = executor?.shutdown()
        executor = null
        return result
    }

    fun startCheck(password: String, values: List<String>, onResult: (String, Pair<Int, Int>) -> Unit) {
        // Empty strings are dropped because every password contains one, which would rate any
        // password of up to 8 characters as weak.
        record.set(PasswordRecord(this, password, values.filter{ it.isNotEmpty() }, onResult))
        checkNext()
    }

    private fun checkNext() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        if (isChecking.get()) {
            return
        }
        // getAndSet takes and clears the slot in one step, so a record is submitted at most once.
        record.getAndSet(null)?.let {
            executor?.execute(it)
        }
    }

    private fun beginChecking() {
        isChecking.set(true)
    }

    private fun afterChecking() {
        isChecking.set(false)
        checkNext()
    }
}
