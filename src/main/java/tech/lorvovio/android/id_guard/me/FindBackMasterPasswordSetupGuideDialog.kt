/*
 * Bottom sheet that shows the master-password recovery setup guide layout and adjusts the host
 * activity's auto-lock time.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R

class FindBackMasterPasswordSetupGuideDialog(context: Context) : AutoLockBottomSheetDialog(context) {
    init {
        setContentView(R.layout.find_back_master_password_setup_guide_dialog)
        val activity = context as? BaseActivity
        // Skipped silently unless the context is a BaseActivity.
        activity?.setAutoLockTime(60)
    }
}
