/*
 * Base activity that keeps a per-screen auto-lock countdown on the main thread. onResume starts
 * the countdown, onPause stops it, and user interaction restarts it only while it is running. When
 * it fires, onAutoLock checks the app-wide and per-screen flags and whether a passport is loaded,
 * then unloads accounts and opens Authenticator. Authentication can be started two ways: with a
 * fixed request code whose result arrives in onActivityResult, or through a one-shot
 * ActivityResultRegistry callback. Files are shared through FileProvider content URIs.
 */
package tech.lorvovio.android.id_guard

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import java.io.File
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.Passport

/**
 * Base of the app's screens: screenshots are blocked (FLAG_SECURE), and while a passport is loaded
 * the vault is locked after a time without user interaction, after which the master password is
 * asked again.
 */
open class BaseActivity : AppCompatActivity() {
    open val tag: String = "BaseActivity"

    /**
     * Uses the main looper, so onAutoLock always runs on the UI thread.
     */
    private val autoLockHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks in startTimer and stopTimer can find and
     * cancel the pending post.
     */
    private val autoLockRunnable = Runnable { onAutoLock() }
    /**
     * Value in seconds, kept per screen and starting at defaultAutoLockTime.
     */
    private var autoLockTime = defaultAutoLockTime
    private var autoLockEnabled = true
    /**
     * True from startTimer until stopTimer or until the lock fires. onUserInteraction and
     * setAutoLockTime restart only a running countdown, so a paused screen is not rearmed.
     */
    private var isTimerRunning = false
    /**
     * Wall-clock milliseconds of the last first back press; 0 means there has been none yet.
     */
    private var lastBackPressTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the secure flag applies from the first frame this window draws.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Sets the layout; the action bar is set only when [toolbarId] finds a Toolbar in it.
     */
    fun setContentViewWithActionBar(layoutId: Int, toolbarId: Int) {
        setContentView(layoutId)
        // Looked up as a plain View, so a missing id or a view that is not a Toolbar just leaves
        // the action bar unset instead of failing a cast.
        val toolbar = findViewById<android.view.View?>(toolbarId)
        if (toolbar is Toolbar) {
            setSupportActionBar(toolbar)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume starts a fresh full countdown, and time spent paused never counts toward
        // it.
        startTimer()
    }

    override fun onPause() {
        super.onPause()
        // A paused screen never locks itself, because each BaseActivity keeps its own countdown.
        stopTimer()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (isTimerRunning) {
            startTimer()
        }
    }

    /**
     * (Re)starts the auto-lock countdown of [autoLockTime] seconds.
     */
    open fun startTimer() {
        // Removing the old post first keeps at most one lock pending. With 30 s, interactions at 0
        // s and at 20 s leave a single post due at 50 s.
        autoLockHandler.removeCallbacks(autoLockRunnable)
        // Multiplying by 1000L makes the product a Long, so a large number of seconds cannot
        // overflow Int.
        autoLockHandler.postDelayed(autoLockRunnable, autoLockTime * 1000L)
        isTimerRunning = true
    }

    fun stopTimer() {
        autoLockHandler.removeCallbacks(autoLockRunnable)
        isTimerRunning = false
    }

    /**
     * Sets this screen's auto-lock time in seconds; a running countdown starts again with it.
     */
    fun setAutoLockTime(seconds: Int) {
        // Zero or a negative value is not rejected. Handler.postDelayed then runs the lock as soon
        // as the main thread is free.
        autoLockTime = seconds
        if (isTimerRunning) {
            startTimer()
        }
    }

    /**
     * Turns auto-lock on or off for this screen, e.g. during a long import.
     */
    fun setAutoLockEnabled(isEnabled: Boolean) {
        // This flag is read only when the lock fires, and the countdown itself keeps running while
        // it is off.
        autoLockEnabled = isEnabled
    }

    private fun onAutoLock() {
        // Cleared first, so even after an early return no countdown runs again until the next
        // resume or setAutoLockTime.
        isTimerRunning = false
        // The lock happens only if both the app-wide flag and this screen's flag are on.
        if (!isAutoLockEnabled || !autoLockEnabled) {
            return
        }
        // There is nothing to lock unless a passport exists and is loaded.
        if (!Passport.main.hasPassport() || !Passport.main.isLoaded()) {
            return
        }
        // Accounts are unloaded before Authenticator starts.
        IdGuardApplication.unloadAccounts()
        // The vault is locked: the password is asked again before anything else can be done.
        startActivity(Authenticator.makeIntent(this, false))
    }

    /**
     * Starts Authenticator; its result comes back to onActivityResult under request code 1001.
     */
    fun startAuthentication() {
        startActivityForResult(Authenticator.makeIntent(this), authenticationRequestCode)
    }

    /**
     * Lets subclasses recognise the authentication result in onActivityResult without seeing the
     * private constant.
     */
    fun isAuthenticationResult(requestCode: Int): Boolean = requestCode == authenticationRequestCode

    /**
     * Starts Authenticator and hands its result to [onResult].
     */
    fun launchAuthentication(onResult: (ActivityResult) -> Unit) {
        // Declared before registering so the callback can reach the launcher and unregister it.
        var launcher: ActivityResultLauncher<Intent>? = null
        // Registered by key with no lifecycle owner, so it stays registered until unregister runs
        // on the first result. The shared counter makes keys unique: authentication#0, then
        // authentication#1.
        launcher = activityResultRegistry.register(
            "authentication#${authenticationCount++}",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            onResult(result)
        }
        launcher.launch(Authenticator.makeIntent(this))
    }

    /**
     * Back leaves the app only when pressed twice within two seconds; the first press shows a hint.
     */
    fun enableDoubleBackExit(keyCode: Int, event: KeyEvent): Boolean {
        // Keys other than back, and repeats from holding the key down, get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.repeatCount != 0) {
            return super.onKeyDown(keyCode, event)
        }
        val now = System.currentTimeMillis()
        // For example, presses at 10,000 and 11,500 ms are 1,500 ms apart, so the app exits. A
        // press at 12,500 ms instead would be 2,500 ms apart and would only show the hint again.
        if (now - lastBackPressTime < 2000) {
            // finishAndRemoveTask also removes the task from the recents list.
            finishAndRemoveTask()
        } else {
            lastBackPressTime = now
            Toast.makeText(this, R.string.pressBackAgainToExit, Toast.LENGTH_SHORT).show()
        }
        // Back is consumed in both branches, so the default back action never runs for it.
        return true
    }

    /**
     * Shares the file; the result comes back to onActivityResult under request code 1002.
     */
    fun sendFile(file: File, mime: String) {
        startActivityForResult(makeSendFileIntent(file, mime), sendFileRequestCode)
    }

    /**
     * Shares the file through the app's FileProvider with ACTION_SEND, letting the user pick the
     * target in a chooser.
     */
    fun makeSendFileIntent(file: File, mime: String): Intent {
        // The authority is the package name plus ".fileProvider". It must match the app's declared
        // provider, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
        // The read grant travels with the content URI, so the chosen app can open the file without
        // storage permission.
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The file name becomes the chooser's title.
        return Intent.createChooser(intent, file.name)
    }

    companion object {
        /**
         * Turned off from AccountViewer's menu; off, no screen locks itself.
         */
        var isAutoLockEnabled = true

        /**
         * Value in seconds.
         */
        const val defaultAutoLockTime = 30
        private const val authenticationRequestCode = 1001
        private const val sendFileRequestCode = 1002
        /**
         * Shared by all screens in the process, so registry keys never repeat.
         */
        private var authenticationCount = 0
    }
}
