/*
 * Bottom sheet dialog that passes each touch and key event to the owning BaseActivity's
 * onUserInteraction before normal dispatch. This lets the activity register input that goes to the
 * dialog's window. It skips the call if the context is not a BaseActivity.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import com.google.android.material.bottomsheet.BottomSheetDialog

open class AutoLockBottomSheetDialog(
    val baseActivityContext: Context
) : BottomSheetDialog(baseActivityContext) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        (baseActivityContext as? BaseActivity)?.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        (baseActivityContext as? BaseActivity)?.onUserInteraction()
        return super.dispatchKeyEvent(event)
    }
}
