/*
 * Bottom sheet offering two logo choices, app logo or an image. Tapping either card dismisses the
 * sheet, then calls the matching callback. Both lateinit callbacks must be assigned before a tap,
 * or Kotlin throws UninitializedPropertyAccessException.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context

import androidx.cardview.widget.CardView

import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.R

class ChooseAccountLogoDialog(context: Context): AutoLockBottomSheetDialog(context) {
    lateinit var onChooseAppLogo: () -> Unit
    lateinit var onChooseImage: () -> Unit

    init {
        setContentView(R.layout.editor_choose_account_logo_sheet)
        // The !! throws at construction if the inflated layout lacks this card.
        val useAppLogoCardView = findViewById<CardView>(R.id.useAppLogoCardView)!!

        useAppLogoCardView.setOnClickListener {
            this.dismiss()
            this@ChooseAccountLogoDialog.onChooseAppLogo()
        }

        findViewById<CardView>(R.id.useImageCardView)!!.setOnClickListener {
            this.dismiss()
            this@ChooseAccountLogoDialog.onChooseImage()
        }
    }
}
