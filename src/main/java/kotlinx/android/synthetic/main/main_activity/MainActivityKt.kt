// Replaces the old Kotlin Android Extensions synthetic accessors for layout main_activity.
package kotlinx.android.synthetic.main.main_activity

import android.app.Activity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import tech.lorvovio.android.id_guard.R

/**
 * Each getter calls Activity.findViewById again, so reading one before setContentView, or in an
 * activity whose layout lacks the id, finds nothing.
 */
val Activity.scanCodeButton: ImageButton
    get() = findViewById(R.id.scanCodeButton)

val Activity.checkAutofillBar: LinearLayout
    get() = findViewById(R.id.checkAutofillBar)

val Activity.enableAutofillButton: MaterialButton
    get() = findViewById(R.id.enableAutofillButton)

/**
 * The view with this id must be an EditText or a subclass, because the getter casts the result to
 * the declared type and a mismatch throws ClassCastException when read.
 */
val Activity.checkAutofillEditText: EditText
    get() = findViewById(R.id.checkAutofillEditText)

val Activity.tabLayout: TabLayout
    get() = findViewById(R.id.tabLayout)

val Activity.viewPager: ViewPager
    get() = findViewById(R.id.viewPager)
