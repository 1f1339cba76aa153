/*
 * Sets up process-wide state at startup: installs a crash handler, sets a log folder system
 * property, prepares the bundled databases and calls UserPlan.updateCurrentPlan, then exposes the
 * context and instance through companion fields. A process lifecycle observer drives an auto-lock
 * timer. Going to background sets isInBackground, schedules a 30-second task that unloads the
 * passport and accounts, and shows a notification. Returning to foreground clears the flag and
 * cancels pending tasks. Tasks run on the main looper and check both the flag and their own cancel
 * flag before acting.
 */
package tech.lorvovio.android.id_guard.model

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import tech.lorvovio.android.id_guard.ClearPasswordActivity
import tech.lorvovio.android.id_guard.autofill.AutofillAccessibilityService
import tech.lorvovio.android.id_guard.utils.AssetDatabase

class IdGuardApplication : Application(), LifecycleObserver {
    var isInBackground = false
    var backgroundTasks = mutableSetOf<BackgroundTask>()

    override fun onCreate() {
        super.onCreate()

        // The new handler stores the existing default in its constructor, before this call
        // replaces it, so crashes still reach the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler())

        System.setProperty("logs.folder", File(filesDir, "logs").absolutePath)

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)

                onAppForegrounded()
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)

                onAppBackgrounded()
            }
        })

        // These must be set before prepareDatabase and UserPlan run, since prepareDatabase reads
        // context.
        context = applicationContext
        current = this

        prepareDatabase()
        UserPlan.updateCurrentPlan()
    }

    private fun prepareDatabase() {
        AssetDatabase(context, "password_SHA256_DB.db").prepare()
        AssetDatabase(context, "unionpay.db").prepare()
        AssetDatabase(context, "master.db").prepare()
        AssetDatabase(context, "iannuttall.db").prepare()
        AssetDatabase(context, "certificates.db").prepare()
    }

    class MyExceptionHandler() : Thread.UncaughtExceptionHandler {
        /**
         * On a crash the accessibility service is disabled first, then the crash is passed on to
         * the stored handler.
         */
        private val defaultUEH: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        override fun uncaughtException(t: Thread, e: Throwable) {
            AutofillAccessibilityService.service?.disableSelf()

            defaultUEH?.uncaughtException(t, e)
        }
    }

    /**
     * Seconds become milliseconds as a Long, so 25 becomes 25000L. The task is kept in
     * backgroundTasks so onAppForegrounded can cancel it.
     */
    fun scheduleTimeoutInBackground(timeoutSeconds: Int = 25, block: () -> Unit) {
        val task = BackgroundTask(block)

        backgroundTasks.add(task)

        val handler = Handler(Looper.getMainLooper())

        handler.postDelayed(task, timeoutSeconds * 1000L)
    }

    fun onAppBackgrounded() {
        isInBackground = true

        current.scheduleTimeoutInBackground(30) {
            unloadAccounts()
        }

        ClearPasswordActivity.showNotification(context)
    }

    fun onAppForegrounded() {
        isInBackground = false

        // Cancelling only marks the tasks. They stay posted and remove themselves from the set
        // when they run.
        backgroundTasks.forEach {
            it.isCancelled = true
        }

        ClearPasswordActivity.onAppForegrounded(context)
    }

    class BackgroundTask(val block: () -> Unit) : Runnable {
        var isCancelled = false
        override fun run() {
            // The task removes itself first, so the set shrinks even when it returns early.
            // Example: background at t=0, foreground at t=10, background again at t=20. The first
            // task runs at t=30 with isInBackground true but isCancelled true, so it does nothing.
            // The second runs at t=50 and unloads the accounts.
            current.backgroundTasks.remove(this)

            if (!current.isInBackground) {
                return
            }

            if (isCancelled) {
                return
            }

            block()
        }
    }

    companion object {
        lateinit var context: Context
        lateinit var current: IdGuardApplication
        /**
         * The getter reads the preferences through context on every access, so context must
         * already be set.
         */
        val updateBackupPreferences: SharedPreferences
            get() = context.getSharedPreferences("updateBackup", Context.MODE_PRIVATE)
        val localBroadcastManager: LocalBroadcastManager by lazy {
            LocalBroadcastManager.getInstance(context)
        }

        fun getResourceString(id: Int): String {
            return context.getString(id)
        }

        fun unloadAccounts() {
            // Does nothing unless a passport exists and is currently loaded.
            if (Passport.main.hasPassport() && Passport.main.isLoaded()) {
                Passport.main.unload()
                AccountManager.main.unloadAccounts()
            }
        }

        const val logTag = "IDGuard"
    }
}
