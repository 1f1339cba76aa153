/*
 * A base RecyclerView adapter that wraps a list of accounts with an optional header row before it
 * and an optional footer row after it. Subclasses create and bind the account rows, and they may
 * override the header and footer views. The view type and bind logic both map an adapter position
 * to header, footer or account index from hasHeader, hasFooter and the current accounts size.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tech.lorvovio.android.id_guard.model.AccountItem

abstract class HeaderFooterAccountViewAdapter(val context: Context, var hasHeader: Boolean, var hasFooter: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val headerType = 0
    private val itemType = 1
    private val footerType = 2
    private val headerPosition get() = if (hasHeader) 0 else null
    /**
     * The footer follows the last account. With 3 accounts, that is position 4 with a header and
     * position 3 without one.
     */
    private val footerPosition get() = if (hasFooter) {
        if (hasHeader) {
            accounts.size + 1
        } else {
            accounts.size
        }
    } else null
    var shouldShowAddAccountToTagButton: Boolean = false

    var accounts: List<AccountItem> = listOf()

    /**
     * notifyDataSetChanged rebinds every row, because the header and footer positions move with
     * the list size.
     */
    fun update(accounts: List<AccountItem>) {
        this.accounts = accounts
        notifyDataSetChanged()
    }

    /**
     * A null position means the row is turned off, so no position matches it.
     */
    fun isHeader(position: Int): Boolean {
        val mHeaderPosition = headerPosition
        return mHeaderPosition != null && position == mHeaderPosition
    }

    fun isFooter(position: Int): Boolean {
        val mFooterPosition = footerPosition
        return mFooterPosition != null && position == mFooterPosition
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headerType) {
            createHeaderViewHolder(parent)
        } else if (viewType == footerType) {
            createFooterViewHolder(parent)
        } else {
            createAccountViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isHeader(position)) {
            bindHeader(holder)
        } else if (isFooter(position)) {
            bindFooterViewHolder(holder)
        } else {
            // The header takes slot 0, so positions shift down by one. With a header, position 1
            // binds accounts[0].
            val i = if (hasHeader) (position - 1) else position
            val account = accounts[i]
            bindAccount(holder, account)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // When a position is null, its branch never matches an Int. The header branch is tested
        // first.
        return when (position) {
            headerPosition -> headerType
            footerPosition -> footerType
            else -> itemType
        }
    }

    /**
     * For example, 3 accounts plus a header and a footer gives 5 rows.
     */
    override fun getItemCount() = accounts.size + (if (hasHeader) 1 else 0) + (if (hasFooter) 1 else 0)

    open fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // The default header and footer are empty plain Views.
        return object : RecyclerView.ViewHolder(View(context)) {}
    }

    open fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(View(context)) {}
    }

    abstract fun createAccountViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

    abstract fun bindAccount(holder: RecyclerView.ViewHolder, account: AccountItem)

    open fun bindHeader(holder: RecyclerView.ViewHolder) {}

    open fun bindFooterViewHolder(holder: RecyclerView.ViewHolder) {}
}
