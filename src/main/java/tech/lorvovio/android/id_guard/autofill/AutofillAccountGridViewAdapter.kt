/*
 * Backs the autofill account picker. It extends the shared account grid with a header that shows
 * matched accounts in a nested grid above the full list. update passes all accounts to the base
 * adapter, keeps the matched ones and refreshes the inner adapter. bindHeader attaches a layout
 * manager and the inner adapter to the header's list and pushes the matched accounts into it.
 */
package tech.lorvovio.android.id_guard.autofill

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tech.lorvovio.android.id_guard.AccountGridViewAdapter
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.accountGridColumnCount
import tech.lorvovio.android.id_guard.model.AccountItem

class AutofillAccountGridViewAdapter(context: Context)
    : AccountGridViewAdapter(context, true, false), AutofillAdapter {
    /**
     * Kept so every rebind of the header can refill the inner adapter.
     */
    private var matchedAccounts: List<AccountItem> = listOf()

    override fun update(all: List<AccountItem>, matched: List<AccountItem>) {
        update(all)
        this.matchedAccounts = matched
        // The first access here creates headerAdapter if the header has not been bound yet.
        headerAdapter.notifyDataSetChanged()
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.autofill_header_view, parent, false)
        view.findViewById<LinearLayout>(R.id.matchedAccountsLinearLayout).clipToOutline = true
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        holder.itemView.findViewById<RecyclerView>(R.id.matchedAccountsRecyclerView).layoutManager = makeHeaderLayoutManager()
        holder.itemView.findViewById<RecyclerView>(R.id.matchedAccountsRecyclerView).adapter = headerAdapter
        headerAdapter.update(matchedAccounts)
    }

    private fun makeHeaderLayoutManager(): GridLayoutManager {
        val columnCount = context.accountGridColumnCount
        return object: GridLayoutManager(context, columnCount) {
            /**
             * The header grid does not scroll on its own; its rows scroll with the outer list.
             */
            override fun canScrollVertically(): Boolean = false
        }
    }

    /**
     * Takes the outer adapter's click listeners as they are on first access, so listeners assigned
     * later are not passed to the header.
     */
    private val headerAdapter by lazy {
        AccountGridViewAdapter(context, false, false).apply {
            onAccountItemClickListener = this@AutofillAccountGridViewAdapter.onAccountItemClickListener
            onAccountItemLongClickListener = this@AutofillAccountGridViewAdapter.onAccountItemLongClickListener
        }
    }
}
