/*
 * Adds the shared header and footer to the list and grid account adapters and holds the callbacks
 * they fire. The header shows the account count and a pair of view-mode toggles that write
 * Config.isAccountListView. The footer shows a button for adding accounts to a tag. Callers must
 * assign each lateinit callback before the matching view can be tapped.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Config

abstract class AccountViewAdapter(context: Context, hasHeader: Boolean, hasFooter: Boolean) :
    HeaderFooterAccountViewAdapter(context, hasHeader, hasFooter) {
    /**
     * lateinit: tapping an account before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onAccountItemClickListener : (v: View, account: AccountItem) -> Unit
    /**
     * Optional; when null, account views report long presses as unhandled.
     */
    var onAccountItemLongClickListener : ((v: View, account: AccountItem) -> Boolean)? = null
    lateinit var onAddAccountToTagButtonClickListener: () -> Unit
    lateinit var onChangeViewMode: () -> Unit

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.accounts_header_view, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }
    /**
     * Exactly one button of each pair is visible. In list mode showGridViewButton and
     * listViewDisplayedButton show; in grid mode gridViewDisplayedButton and showListViewButton
     * show. GONE frees the hidden button's space.
     */
    private fun updateViewMode(holder: RecyclerView.ViewHolder) {
        holder.itemView.findViewById<ImageButton>(R.id.showGridViewButton).visibility = if (Config.isAccountListView) View.VISIBLE else View.GONE
        holder.itemView.findViewById<ImageButton>(R.id.gridViewDisplayedButton).visibility = if (Config.isAccountListView) View.GONE else View.VISIBLE
        holder.itemView.findViewById<ImageButton>(R.id.showListViewButton).visibility = if (Config.isAccountListView) View.GONE else View.VISIBLE
        holder.itemView.findViewById<ImageButton>(R.id.listViewDisplayedButton).visibility = if (!Config.isAccountListView) View.GONE else View.VISIBLE
    }
    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        // The count comes from the loaded account list, not from this adapter's item count. For
        // example, 12 loaded accounts are passed as the argument to accountNumberFormat.
        holder.itemView.findViewById<TextView>(R.id.accountNumberTextView).text = String.format(context.getString(R.string.accountNumberFormat), AccountManager.main.ensureAccountsLoaded().size)
        updateViewMode(holder)
        // Config is written first, because updateViewMode reads it. onChangeViewMode runs last, so
        // the caller sees the new mode. Rebinding replaces these listeners.
        holder.itemView.findViewById<ImageButton>(R.id.showGridViewButton).setOnClickListener {
            Config.isAccountListView = false
            updateViewMode(holder)
            onChangeViewMode.invoke()
        }
        holder.itemView.findViewById<ImageButton>(R.id.showListViewButton).setOnClickListener {
            Config.isAccountListView = true
            updateViewMode(holder)
            onChangeViewMode.invoke()
        }
    }

    override fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.accounts_footer_view, parent, false)
        // Set once at creation because the action does not depend on position.
        view.findViewById<MaterialButton>(R.id.addAccountToTagButton).setOnClickListener {
            onAddAccountToTagButtonClickListener.invoke()
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun bindFooterViewHolder(holder: RecyclerView.ViewHolder) {
        // INVISIBLE rather than GONE keeps the footer's height when the button is hidden.
        holder.itemView.findViewById<MaterialButton>(R.id.addAccountToTagButton).visibility = if (shouldShowAddAccountToTagButton) View.VISIBLE else View.INVISIBLE
    }
}
