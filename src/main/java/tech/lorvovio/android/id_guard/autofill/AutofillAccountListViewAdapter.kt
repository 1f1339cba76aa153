/*
 * Shows the full account list plus a header holding a nested list of the accounts matched to the
 * current autofill target. update passes the full list to the base adapter and keeps the matched
 * list, and bindHeader later pushes that list into the nested adapter. The nested adapter is
 * shared across header bindings and created on first use.
 */
package tech.lorvovio.android.id_guard.autofill

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tech.lorvovio.android.id_guard.AccountListViewAdapter
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem

class AutofillAccountListViewAdapter(context: Context): AccountListViewAdapter(context, true, false),
    AutofillAdapter {

    private var matchedAccounts: List<AccountItem> = listOf()

    /**
     * Created on first access, which is the first update or bindHeader call; the click listeners
     * are copied at that moment, so reassigning this adapter's listeners afterwards does not reach
     * the nested list.
     */
    private val headerAdapter by lazy {
        val adapter = AccountListViewAdapter(context, false, false)
        adapter.onAccountItemClickListener = onAccountItemClickListener
        adapter.onAccountItemLongClickListener = onAccountItemLongClickListener
        adapter
    }

    /**
     * The matched list only reaches the nested adapter in bindHeader, so the header must be
     * rebound for new matches to show.
     */
    override fun update(all: List<AccountItem>, matched: List<AccountItem>) {
        super.update(all)

        this.matchedAccounts = matched
        headerAdapter.notifyDataSetChanged()
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // create header view
        val view = LayoutInflater.from(context).inflate(R.layout.autofill_header_view, parent, false)
        val linearLayout = view.findViewById<LinearLayout>(R.id.matchedAccountsLinearLayout)
        // Clips the children to the outline of the layout's background, so the nested list's rows
        // stay inside its shape.
        linearLayout.clipToOutline = true
        return object: RecyclerView.ViewHolder(view) {}
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        // Builds a fresh vertical LinearLayoutManager on every bind and reattaches the same shared
        // headerAdapter.
        holder.itemView.findViewById<RecyclerView>(R.id.matchedAccountsRecyclerView).layoutManager = LinearLayoutManager(context)
        holder.itemView.findViewById<RecyclerView>(R.id.matchedAccountsRecyclerView).adapter = headerAdapter
        headerAdapter.update(matchedAccounts)
    }

}
