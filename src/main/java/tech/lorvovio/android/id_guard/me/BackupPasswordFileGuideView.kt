/*
 * Bottom sheet showing the backup password file guide; when the context is a BaseActivity, it also
 * sets that activity's auto-lock time to 60.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R

class BackupPasswordFileGuideView(context: Context) : AutoLockBottomSheetDialog(context) {
    init {
        setContentView(R.layout.backup_password_file_guide)
        (context as? BaseActivity)?.setAutoLockTime(60)
    }
}
