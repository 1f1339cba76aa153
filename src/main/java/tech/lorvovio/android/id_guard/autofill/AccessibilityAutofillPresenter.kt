/*
 * Draws a small overlay with fill and close buttons just below the input field the parser
 * selected, using the service's WindowManager and the accessibility-overlay window type. The shown
 * view is held in one field: showAutofillView sets it, clean removes it quietly, and close removes
 * it and reports to the listener. The listeners should be set before showing. Either may be null,
 * and then a tap only removes the overlay.
 */
package tech.lorvovio.android.id_guard.autofill

import android.accessibilityservice.AccessibilityService
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.utils.Log

/**
 * Shows the autofill overlay below the field the parser chose, as an accessibility overlay window
 * of the service. Fill asks for an account; close dismisses the overlay.
 */
class AccessibilityAutofillPresenter(
    private val service: AccessibilityService,
    private val parser: AccessibilityParser
) {
    private val tag = "AccessibilityAutofillPresenter"
    /**
     * Non-null only while an overlay is on screen, so clean can tell whether there is anything to
     * remove.
     */
    private var view: View? = null
    private var onFillRequest: ((packageName: String, url: String) -> Unit)? = null
    private var onAutofillViewClose: ((packageName: String, url: String) -> Unit)? = null

    /**
     * Fetched from the service on each use.
     */
    private val windowManager: WindowManager
        get() = service.getSystemService(WindowManager::class.java)

    fun setOnFillRequest(listener: (packageName: String, url: String) -> Unit) {
        onFillRequest = listener
    }

    fun setOnAutofillViewClose(listener: (packageName: String, url: String) -> Unit) {
        onAutofillViewClose = listener
    }

    /**
     * False when no field was found or the window could not be added.
     */
    fun showAutofillView(): Boolean {
        val node = parser.targetNode ?: return false
        // Screen coordinates of the field. With TOP|START gravity the overlay's top-left goes to
        // the field's bottom-left: bounds (40, 200, 680, 260) give x=40 and y=260.
        val bounds = Rect().also { node.getBoundsInScreen(it) }
        val autofillView = View.inflate(service, R.layout.accessibility_autofill_view, null)
        autofillView.findViewById<View>(R.id.fillButton).setOnClickListener {
            // The overlay is removed before the listener runs, and clean does not call the close
            // listener.
            clean()
            onFillRequest?.invoke(parser.packageName, parser.url)
        }
        autofillView.findViewById<View>(R.id.closeButton).setOnClickListener {
            close()
        }
        // FLAG_NOT_FOCUSABLE keeps keyboard input going to the app's field underneath the overlay.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = bounds.left
            y = bounds.bottom
        }
        // addView throws a RuntimeException, such as WindowManager.BadTokenException, when the
        // window cannot be added; view then stays null.
        return try {
            windowManager.addView(autofillView, params)
            // Set only after a successful add.
            view = autofillView
            true
        } catch (e: RuntimeException) {
            Log.e(tag, "failed to add autofill view", e)
            false
        }
    }

    /**
     * Removes the overlay without telling the listener.
     */
    fun clean() {
        val shown = view ?: return
        // Cleared before removal, so a second call returns early.
        view = null
        // runCatching swallows the failure if the window is already gone.
        runCatching { windowManager.removeView(shown) }
    }

    /**
     * Removes the overlay and tells the listener the user closed it.
     */
    fun close() {
        clean()
        // The listener hears about the close only after the overlay has been removed.
        onAutofillViewClose?.invoke(parser.packageName, parser.url)
    }
}
