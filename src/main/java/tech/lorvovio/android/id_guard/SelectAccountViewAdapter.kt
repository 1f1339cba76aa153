/*
 * Shows accounts as rows and lets the user pick several, keeping the picked account ids in
 * selectedAccounts. Binding stores each row's item id in the row's view tag, and the click
 * listener attached when the row is created reads that tag back. A click toggles the id in the set
 * and flips the row's selection overlay at once. Binding restores the overlay from the set, so
 * recycled rows show the right state.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.LogoHelper

class SelectAccountViewAdapter(private val context: Context, items: List<AccountItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list makes no notify call, so the shown rows only change once the adapter is
     * told of the change.
     */
    var items = items
    /**
     * Holds ids rather than positions, so a selection survives reordering or replacing items as
     * long as the ids stay the same.
     */
    val selectedAccounts = mutableSetOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.account_item_view, parent, false)
        view.setOnClickListener {
            onAccountItemSelected(it)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    private fun onAccountItemSelected(view: View) {
        // Relies on onBindViewHolder having already written item.id into the tag.
        val id = view.tag as String
        if (selectedAccounts.contains(id)) {
            selectedAccounts.remove(id)
            view.findViewById<FrameLayout>(R.id.selectionView).visibility = View.INVISIBLE
        } else {
            selectedAccounts.add(id)
            view.findViewById<FrameLayout>(R.id.selectionView).visibility = View.VISIBLE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.tag = item.id
        holder.itemView.findViewById<ImageView>(R.id.logoImageView).clipToOutline = true
        holder.itemView.findViewById<ImageView>(R.id.logoImageView).setImageDrawable(LogoHelper.getAccountLogo(context, item, true))
        holder.itemView.findViewById<TextView>(R.id.nameTextView).text = item.displayName
        holder.itemView.findViewById<TextView>(R.id.userNameTextView).text = item.loginName
        holder.itemView.findViewById<CheckBox>(R.id.isSelectedCheckBox).visibility = View.VISIBLE
        holder.itemView.findViewById<FrameLayout>(R.id.selectionView).run {
            // Set in both directions because the row may be recycled from one that was selected.
            visibility = if (!selectedAccounts.contains(item.id)) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
