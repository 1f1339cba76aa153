/*
 * Tracks one copied password and clears it from the clipboard. onCopyPassword records the text and
 * a deadline and posts clearRunnable; the runnable clears only while the app is in front.
 * showNotification offers a tap that opens this activity, and onAppForegrounded cancels that
 * notification and reposts the runnable for the time left. clearCopiedPassword is the single exit
 * that compares, clears, resets state and cancels both the post and the notification. All state
 * lives in the companion object, so it is process-wide and is lost if the process dies.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.utils.Clipboard

/**
 * Clears a password the user copied from the clipboard. While the app is in the foreground this
 * happens after [clearDelaySeconds]; in the background the app cannot reach the clipboard, so a
 * notification is shown and tapping it opens this screen, which clears it once it has focus. Coming
 * back to the app any other way clears it too, at once if the delay has passed.
 */
class ClearPasswordActivity : Activity() {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            clearCopiedPassword(this)
            // Finished immediately after clearing, so the activity never stays on screen.
            finish()
        }
    }

    companion object {
        private const val channelId = "clearPassword"
        /**
         * A fixed id, so a new notification replaces the previous one instead of stacking.
         */
        private const val notificationId = 1001
        /**
         * Value in seconds.
         */
        const val clearDelaySeconds = 60

        /**
         * Only the latest copy is tracked; null means nothing is pending.
         */
        private var copiedPassword: String? = null
        /**
         * A SystemClock.elapsedRealtime deadline, which keeps counting through deep sleep and
         * ignores wall-clock changes.
         */
        private var clearAt = 0L
        private val handler = Handler(Looper.getMainLooper())
        private val clearRunnable = Runnable {
            // In the background the clipboard can't be read, so the notification does the job.
            if (!IdGuardApplication.current.isInBackground) {
                // Uses the application context, because no activity may be at hand when the post
                // fires.
                clearCopiedPassword(IdGuardApplication.context)
            }
        }

        fun onCopyPassword(text: String) {
            copiedPassword = text
            // For example, a copy at elapsedRealtime 100,000 ms gives clearAt 160,000.
            clearAt = SystemClock.elapsedRealtime() + clearDelaySeconds * 1000L
            // Removing the old post first means a second copy restarts the full delay instead of
            // keeping the first deadline.
            handler.removeCallbacks(clearRunnable)
            handler.postDelayed(clearRunnable, clearDelaySeconds * 1000L)
        }

        /**
         * Clears the clipboard only if it still holds the copied password, so anything the user
         * copied later is left alone.
         */
        fun clearCopiedPassword(context: Context) {
            // With nothing pending, returns without touching the clipboard or the notification.
            val password = copiedPassword ?: return
            if (Clipboard.getText() == password) {
                Clipboard.clear()
            }
            // State is reset even when the clipboard already changed, so a later call never
            // compares against an old password.
            copiedPassword = null
            handler.removeCallbacks(clearRunnable)
            cancelNotification(context)
        }

        fun showNotification(context: Context) {
            // Without a pending password there is no notification.
            if (copiedPassword == null) {
                return
            }
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Creating an existing channel again does not duplicate it, so this runs on every
            // call.
            manager.createNotificationChannel(
                NotificationChannel(channelId, context.getString(R.string.clearCopiedPassword), NotificationManager.IMPORTANCE_HIGH)
            )
            val intent = Intent(context, ClearPasswordActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Android 12 and later require a mutability flag on PendingIntents. UPDATE_CURRENT
            // reuses the one with request code 0.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(context.getString(R.string.clearCopiedPassword))
                .setContentText(context.getString(R.string.tapToClearCopiedPassword))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
            manager.notify(notificationId, notification)
        }

        /** The app is in front again: a copied password still pending is cleared when its delay runs out. */
        fun onAppForegrounded(context: Context) {
            // Back in the app, the runnable can reach the clipboard, so the notification is
            // dropped.
            cancelNotification(context)
            if (copiedPassword != null) {
                handler.removeCallbacks(clearRunnable)
                // For example, clearAt 160,000 and now 130,000 give a 30,000 ms delay. Past the
                // deadline maxOf gives 0, so the clear runs at the next main-loop pass.
                handler.postDelayed(clearRunnable, maxOf(0L, clearAt - SystemClock.elapsedRealtime()))
            }
        }

        fun cancelNotification(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
        }
    }
}
