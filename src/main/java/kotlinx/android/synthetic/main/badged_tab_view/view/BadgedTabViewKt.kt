// Replaces the old Kotlin Android Extensions synthetic accessors for layout badged_tab_view (View receivers).
package kotlinx.android.synthetic.main.badged_tab_view.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tech.lorvovio.android.id_guard.R

/**
 * Each accessor searches the receiver and its descendants by id on every call, and nothing is
 * cached. Call it on the inflated badged tab view or on a view that contains it.
 */
val View.activeIconImageView: ImageView
    get() = findViewById(R.id.activeIconImageView)

val View.activeTitleTextView: TextView
    get() = findViewById(R.id.activeTitleTextView)

val View.inactiveIconImageView: ImageView
    get() = findViewById(R.id.inactiveIconImageView)

val View.inactiveTitleTextView: TextView
    get() = findViewById(R.id.inactiveTitleTextView)
