// Replaces the old Kotlin Android Extensions synthetic accessors for layout editor_password_view (View receivers).
package kotlinx.android.synthetic.main.editor_password_view.view

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.R

/**
 * With a View receiver the lookup covers that view and its children. Call these on the view
 * inflated from editor_password_view or on one that contains it.
 */
val View.passwordStrengthTextView: TextView
    get() = findViewById(R.id.passwordStrengthTextView)

val View.copyPasswordButton: ImageButton
    get() = findViewById(R.id.copyPasswordButton)

val View.generatePasswordLayout: LinearLayout
    get() = findViewById(R.id.generatePasswordLayout)

val View.generatePasswordButton: MaterialButton
    get() = findViewById(R.id.generatePasswordButton)

/**
 * This one is typed ImageButton, while generatePasswordButton is a MaterialButton. The declared
 * type must match the layout's view class, or reading the property throws ClassCastException.
 */
val View.passwordOptionsButton: ImageButton
    get() = findViewById(R.id.passwordOptionsButton)
