// Replaces the old Kotlin Android Extensions synthetic accessors for layout accounts_view.
package kotlinx.android.synthetic.main.accounts_view

import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TagFilterView

/**
 * This is the only nullable accessor because it goes through view?. It returns null before the
 * fragment's view exists or after it is destroyed, while the other accessors call requireView and
 * throw.
 */
val Fragment.accountsView: RecyclerView?
    get() = view?.findViewById(R.id.accountsView)

val Fragment.tagFilterView: TagFilterView
    get() = requireView().findViewById(R.id.tagFilterView)

val Fragment.addAccountButton: ImageButton
    get() = requireView().findViewById(R.id.addAccountButton)

val Fragment.addPaymentCardButton: ImageButton
    get() = requireView().findViewById(R.id.addPaymentCardButton)
