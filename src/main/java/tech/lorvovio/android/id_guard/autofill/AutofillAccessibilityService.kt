/*
 * Watches accessibility focus and click events on edit-text nodes in a fixed set of apps and
 * browsers. When the active window holds password fields, it shows an autofill overlay through
 * AccessibilityAutofillPresenter. A fill request from the overlay starts
 * AccessibilityAutofillActivity. Values come back through the static companion fill, which reaches
 * the instance stored in onServiceConnected and cleared in onUnbind. Filling polls until the
 * target package is in front, writes the values with AutofillAccessibilityFiller and records when
 * it finished. The fields fillingSite, fillCompletedTime and isNotified are shared by these paths
 * and the close-notification receiver, so the overlay does not reappear and one foreground
 * notification is kept.
 */
package tech.lorvovio.android.id_guard.autofill

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import java.time.Instant
import java.util.Date
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver

class AutofillAccessibilityService : AccessibilityService() {
    private val tag = "AutofillAccessibilityService"
    private val notificationId = 1
    /**
     * Guards showNotification, so startForeground runs once until a cancel or the close receiver
     * resets it.
     */
    private var isNotified = false
    private var presenter: AccessibilityAutofillPresenter? = null
    /**
     * Wall-clock milliseconds of the last finished fill, which isFilled compares against. The
     * value 0 lets the first check pass.
     */
    private var fillCompletedTime: Long = 0
    /**
     * Key "package/url" of the site whose overlay is showing. Empty means none. isFilling compares
     * it as plain text.
     */
    private var fillingSite = ""

    companion object {
        /**
         * Used by isFillingWebsite to pick the "website" account type, and with supportedApps to
         * decide which windows get an overlay.
         */
        val supportedBrowsers = setOf("com.android.browser") +
                Browsers.chromeBrowserNames + Browsers.edgeBrowserNames + Browsers.firefoxBrowserNames +
                Browsers.samsungInternetBrowserNames

        val supportedApps = setOf(
            "com.blizzard.wtcg.hearthstone",
            "com.zhihu.android",
            "com.facebook.lite",
            "com.niuguwang.stock",
            "com.tencent.mm",
            "com.tencent.mobileqq",
        )

        /**
         * Packages in this set make tryFill pass focusFilling = true to the filler.
         */
        val focusFillingApps = setOf(
            "com.niuguwang.stock"
        )

        /**
         * Does nothing while no service is connected, because service is null then.
         */
        fun fill(packageName: String, url: String, userName: String?, password: String?) {
            service?.fill(packageName, url, userName, password)
        }

        var service: AutofillAccessibilityService? = null
    }

    override fun onInterrupt() {
        Log.d(tag, "onInterrupt")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val source = event?.source ?: return
        // The overlay needs draw-over-apps permission, so without it every event is ignored.
        if (!Settings.canDrawOverlays(this)) {
            return
        }

        if (!isFillingEvent(event)) {
            return
        }

        if (!AssistStructureParser.isEditTextClass(source.className)) {
            return
        }

        // Support is decided by the active window's package, not by the event source.
        val rootInActiveWindow = rootInActiveWindow ?: return
        if (!supportedApps.contains(rootInActiveWindow.packageName.toString()) &&
            !supportedBrowsers.contains(rootInActiveWindow.packageName.toString())
        ) {
            Log.d(tag, "${rootInActiveWindow.packageName} not supported")
            return
        }
        presentAutofill(rootInActiveWindow)
    }

    /**
     * Turns IllegalStateException into null, so every caller, including the polling loop, treats
     * it as having no window.
     */
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = try {
        super.getRootInActiveWindow()
    } catch (e: IllegalStateException) {
        null
    }

    private fun fill(packageName: String, url: String, userName: String?, password: String?) {
        // With nothing to write, the fill counts as finished at once: the notification is cleared
        // and the one-second suppression starts.
        if (userName == null && password == null) {
            onFilled(packageName, url)
            return
        }

        // Thirty-second deadline. With a 50 ms poll this allows about 600 attempts.
        val endTime = Instant.now().plusSeconds(30)
        tryFill(packageName, url, userName, password, endTime)
    }

    private fun tryFill(packageName: String, url: String, userName: String?, password: String?, endTime: Instant) {
        // Even on timeout onFilled runs, so fillingSite and the notification are reset.
        if (Instant.now().compareTo(endTime) > 0) {
            onFilled(packageName, url)
            return
        }

        // poll until the target app's window is active or the deadline passes
        val handler = Handler(Looper.getMainLooper())
        // Runs on the main looper every 50 ms; if the active window is null the poll is retried
        // until the deadline passes.
        handler.postDelayed({
            val rootNode = rootInActiveWindow
            if (rootNode == null) {
                tryFill(packageName, url, userName, password, endTime)
                return@postDelayed
            }

            // Keeps polling while another app is in front, up to the deadline.
            if (rootNode.packageName != packageName) {
                tryFill(packageName, url, userName, password, endTime)
                return@postDelayed
            }

            val focusFilling = packageName in focusFillingApps
            AutofillAccessibilityFiller.fill(rootNode, url, userName, password, focusFilling)
            onFilled(packageName, url)
        }, 50) // ms
    }

    private fun onFilled(packageName: String, url: String) {
        // cancelNotification checks fillingSite, so it must run before fillingSite is cleared.
        cancelNotification(packageName, url)
        fillingSite = ""
        fillCompletedTime = Date().time
    }

    private fun presentAutofill(root: AccessibilityNodeInfo) {
        Log.d(tag, "check need fill ${root.url}")
        val parser = AccessibilityParser(root)
        parser.parse()
        // Only windows with at least one password field get the overlay.
        if (parser.passwordNodes.isEmpty()) {
            return
        }

        if (!shouldPresent(parser.packageName, parser.url)) {
            return
        }

        // Any earlier overlay is cleaned before it is replaced, so at most one presenter is kept.
        presenter?.clean()
        presenter = AccessibilityAutofillPresenter(this, parser)

        val isShown = presenter?.showAutofillView()!!
        if (!isShown) {
            Log.e(tag, "failed to show autofill view")
            return
        }

        showNotification()
        // Set only after the view is shown. From then on shouldPresent blocks repeat focus events
        // on the same package and url.
        fillingSite = "${parser.packageName}/${parser.url}"

        val accountType = if (isFillingWebsite(parser.packageName)) "website" else "app"
        // fillingSite stays set after the activity starts, so the same site is not presented again
        // while the fill is pending.
        presenter?.setOnFillRequest { packageName, url ->
            val intent = AccessibilityAutofillActivity.makeIntent(
                this, packageName, url,
                parser.scheme,
                accountType,
                hasUsername = parser.userNameNodes.isNotEmpty(),
                hasPassword = parser.passwordNodes.isNotEmpty(),
                parser.time
            )
            startActivity(intent)
            presenter = null
        }

        presenter?.setOnAutofillViewClose { packageName, url ->
            cancelNotification(packageName, url)
            fillingSite = ""
            presenter = null
        }
    }

    private fun isFillingWebsite(packageName: String): Boolean {
        // A package in both sets counts as an app.
        if (packageName in supportedApps) {
            return false
        }
        return packageName in supportedBrowsers
    }

    private fun shouldPresent(packageName: String, url: String): Boolean {
        // For example, with fillingSite "a/b", an event for package "a" and url "b" returns false.
        if (isFilling(packageName, url)) {
            Log.d(tag, "is filling $packageName/$url, do not present again")
            return false
        }

        // Blocks any site, not just the one filled, for a second after a fill. This keeps focus
        // events caused right after filling from reopening the overlay.
        if (isFilled()) {
            Log.d(tag, "just filled $packageName/$url, do not present again")
            return false
        }
        return true
    }

    private fun isFilling(packageName: String, url: String): Boolean {
        return fillingSite == "${packageName}/${url}"
    }

    private fun isFilled(): Boolean {
        // If a fill ended at 10 000 ms, a check at 10 800 gives 800 < 1000, which is true; a check
        // at 11 000 gives false.
        return Date().time - fillCompletedTime < 1000
    }

    /**
     * Handles the notification's close button. It tears down the notification, the foreground
     * state and the overlay without the site check that cancelNotification applies.
     */
    private val receiver by makeBroadcastReceiver {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.cancel(notificationId)
        stopForeground(true)
        isNotified = false
        fillingSite = ""
        presenter?.close()
        presenter = null
    }

    private fun isFillingEvent(event: AccessibilityEvent?): Boolean {
        return event?.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED ||
                event?.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
    }

    private fun showNotification() {
        if (isNotified) {
            return
        }

        val channelName = getString(R.string.autofillChannelName)
        // The channel is silent but vibrates. Creating it again with the same id on later calls
        // does not add a second channel.
        val channel = NotificationChannel("autofill", channelName, NotificationManager.IMPORTANCE_DEFAULT)
        channel.setSound(null, null)
        channel.enableVibration(true)

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        val cancelIntent = PendingIntent.getBroadcast(this, notificationId, Intent(closeAction),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        val closeTitle = getString(R.string.close).uppercase()

        val notification = Notification.Builder(this, channel.id)
            .setContentTitle(getText(R.string.notification_title))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .addAction(Notification.Action.Builder(null,
                closeTitle, cancelIntent).build())
            .build()
        startForeground(notificationId, notification)
        isNotified = true
    }

    /**
     * Shared by the PendingIntent and the IntentFilter, so the two must match for the close button
     * to reach the receiver.
     */
    private val closeAction = "close"

    private fun cancelNotification(packageName: String, url: String) {
        // Only the site recorded in fillingSite may clear the notification; other callers just
        // log.
        if (!isFilling(packageName, url)) {
            Log.d(tag, "$packageName/$url is not filling $fillingSite")
            return
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.cancel(notificationId)
        stopForeground(true)
        isNotified = false
        Log.d(tag, "cancelNotification $notificationId for $packageName/$url")
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "onCreate")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        service = this
        // Must be registered before the first notification, whose close button broadcasts
        // closeAction; only this app sends it.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(closeAction), ContextCompat.RECEIVER_NOT_EXPORTED)
        Log.d(tag, "onServiceConnected ${rootInActiveWindow?.packageName}")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(tag, "onUnbind $intent")
        stopForeground(true)
        // Pairs with the registration in onServiceConnected.
        unregisterReceiver(receiver)
        service = null
        return super.onUnbind(intent)
    }
}
