// Replaces the old Kotlin Android Extensions synthetic accessors for layout plan_upgrade_dialog (View receivers).
package kotlinx.android.synthetic.main.plan_upgrade_dialog.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.R

/**
 * closeButton is typed ImageView, while buyButton and restoreButton are MaterialButtons. Each
 * declared type must match the view in plan_upgrade_dialog, since the getter casts the lookup
 * result.
 */
val View.closeButton: ImageView
    get() = findViewById(R.id.closeButton)

val View.buyButton: MaterialButton
    get() = findViewById(R.id.buyButton)

val View.restoreButton: MaterialButton
    get() = findViewById(R.id.restoreButton)

/**
 * messageLayout and messageTextView are separate lookups from the receiver downward, and nothing
 * is cached.
 */
val View.messageLayout: LinearLayout
    get() = findViewById(R.id.messageLayout)

val View.messageTextView: TextView
    get() = findViewById(R.id.messageTextView)
