// Replaces the old Kotlin Android Extensions synthetic accessors for layout chrome_password_importer.
package kotlinx.android.synthetic.main.chrome_password_importer

import android.app.Activity
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.R

/**
 * Activity.findViewById searches the activity's current content view. These accessors therefore
 * work only after setContentView with a layout that holds these ids, and each read repeats the
 * lookup.
 */
val Activity.startButton: MaterialButton
    get() = findViewById(R.id.startButton)

val Activity.doneButton: MaterialButton
    get() = findViewById(R.id.doneButton)

/**
 * The three count text views are independent lookups, and nothing here ties their values together.
 */
val Activity.successfullyRestoredCountTextView: TextView
    get() = findViewById(R.id.successfullyRestoredCountTextView)

val Activity.duplicatedRestoredCountTextView: TextView
    get() = findViewById(R.id.duplicatedRestoredCountTextView)

val Activity.totalRestoredCountTextView: TextView
    get() = findViewById(R.id.totalRestoredCountTextView)
