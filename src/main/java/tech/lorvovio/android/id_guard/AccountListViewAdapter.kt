/*
 * Shows accounts as list rows and mirrors the grid adapter's behaviour, using the list row layout
 * instead of the grid cell. Click handlers are attached once per holder and resolve the account
 * through the view's tag, which bindAccount refreshes on each reuse.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.shouldChangePasswordSoon

open class AccountListViewAdapter(context: Context, hasHeader: Boolean, hasFooter: Boolean) :
    AccountViewAdapter(context, hasHeader, hasFooter) {
    override fun createAccountViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // Inflates with the parent's context and attachToRoot false, as RecyclerView requires.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.account_item_list_view, parent, false)

        view.setOnClickListener { v ->
            onAccountItemClickListener.invoke(v, v.tag as AccountItem)
        }
        // Returns false when no long-click listener is set, so the press is not consumed.
        view.setOnLongClickListener { v ->
            onAccountItemLongClickListener?.invoke(v, v.tag as AccountItem)?: return@setOnLongClickListener false
        }
        view.findViewById<ImageView>(R.id.logoImageView).clipToOutline = true
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun bindAccount(holder: RecyclerView.ViewHolder, account: AccountItem) {
        // The tag must be set before any click, since both handlers cast it to AccountItem.
        holder.itemView.tag = account
        val logo = LogoHelper.getAccountLogo(context, account, false)
        holder.itemView.findViewById<ImageView>(R.id.logoImageView).setImageDrawable(logo)
        holder.itemView.findViewById<TextView>(R.id.nameTextView).text = account.displayName
        holder.itemView.findViewById<TextView>(R.id.userNameTextView).text = account.loginName
        // INVISIBLE keeps the badge's space so row text stays aligned.
        holder.itemView.findViewById<ImageView>(R.id.passwordChangeBadgeImageView).visibility = if (account.shouldChangePasswordSoon) View.VISIBLE else View.INVISIBLE
    }
}
