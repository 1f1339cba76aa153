/*
 * Shows accounts as grid cells and tells a GridLayoutManager how many columns each position spans.
 * createAccountViewHolder inflates a cell and attaches click handlers once per holder. bindAccount
 * then refreshes the cell's tag, logo, names and badge each time the holder is reused.
 * makeSpanSizeLookup asks the adapter which positions are header or footer.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.shouldChangePasswordSoon

open class AccountGridViewAdapter(context: Context, hasHeader: Boolean, hasFooter: Boolean) : AccountViewAdapter(context, hasHeader, hasFooter) {
    override fun createAccountViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.account_item_view, parent, false)

        // The handler reads the account from the view's tag, which bindAccount sets.
        // onAccountItemClickListener is lateinit, so it must be assigned before the first tap.
        view.setOnClickListener { v ->
            onAccountItemClickListener.invoke(v, v.tag as AccountItem)
        }
        // With no long-click listener this returns false, so the long press is left unconsumed.
        view.setOnLongClickListener { v ->
            onAccountItemLongClickListener?.invoke(v, v.tag as AccountItem)?: return@setOnLongClickListener false
        }
        // Clips the logo image to its view's outline shape.
        view.findViewById<ImageView>(R.id.logoImageView).clipToOutline = true
        // No child views are cached in the holder, so bindAccount looks each one up again on every
        // bind.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun bindAccount(holder: RecyclerView.ViewHolder, account: AccountItem) {
        // Storing the account here lets the click handlers, created once, always act on whichever
        // account the recycled view currently shows.
        holder.itemView.tag = account
        val logo = LogoHelper.getAccountLogo(context, account, false)
        holder.itemView.findViewById<ImageView>(R.id.logoImageView).setImageDrawable(logo)
        holder.itemView.findViewById<TextView>(R.id.nameTextView).text = account.displayName
        holder.itemView.findViewById<TextView>(R.id.userNameTextView).text = account.loginName
        // INVISIBLE rather than GONE keeps the badge's space, so cell layout does not shift
        // between accounts.
        holder.itemView.findViewById<ImageView>(R.id.passwordChangeBadgeImageView).visibility = if (account.shouldChangePasswordSoon) View.VISIBLE else View.INVISIBLE
    }
}

// Header and footer take the whole row, accounts one cell each.
fun makeSpanSizeLookup(layoutManager: GridLayoutManager, adapter: HeaderFooterAccountViewAdapter): GridLayoutManager.SpanSizeLookup {
    return object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // spanCount is read on each call, so a later change to the column count applies
            // without a new lookup. With 3 columns, a header position gets 3 and an account gets
            // 1.
            return if (adapter.isHeader(position)) layoutManager.spanCount
            else if (adapter.isFooter(position)) layoutManager.spanCount else 1
        }
    }
}
