/*
 * Shows the user's accounts as a grid, filtered by the tags chosen in tagFilterView. A tag
 * selection and reloadAccounts both fetch items from AccountManager.main for the selected tags and
 * pass them to showAccounts, which replaces the adapter's data and redraws it. onStart reloads
 * only once Passport.main is loaded, then reapplies the layout manager state captured in
 * onSaveInstanceState. Both add buttons open the editor only when UserPlan.current allows one more
 * account.
 */
package tech.lorvovio.android.id_guard

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.accounts_view.*

import tech.lorvovio.android.id_guard.editor.AccountEditor
import tech.lorvovio.android.id_guard.editor.AccountViewer
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.Log

class AccountsView : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.accounts_view, container, false)
    }

    private lateinit var adapter: AccountViewAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = AccountGridViewAdapter(context!!, false, true)
        adapter.onAccountItemClickListener = { _: View, item: AccountItem ->
            startActivity(AccountViewer.makeIntent(activity!!, item.id))
        }

        adapter.onAddAccountToTagButtonClickListener = {
            startActivity(AddToTagActivity.makeIntent(context!!, tagFilterView.selectedTagList))
        }
        accountsView!!.adapter = adapter
        accountsView!!.layoutManager = GridLayoutManager(activity, activity!!.accountGridColumnCount).apply { spanSizeLookup = HeaderSpanSizeLookup(this, adapter) }

        addAccountButton.setOnClickListener {
            onAddAccountButtonClicked("")
        }
        addPaymentCardButton.setOnClickListener {
            onAddAccountButtonClicked("paymentCard")
        }

        // Each change of selection refetches and redraws the grid at once, but the tag list itself
        // is rebound only in reloadAccounts.
        tagFilterView.onTagSelected = { selectedTags ->
            showAccounts(getAccountItems(selectedTags))
        }
    }

    private fun onAddAccountButtonClicked(identifier: String) {
        val plan = UserPlan.current
        // The identifier reaches the editor unchanged: "" from the account button, "paymentCard"
        // from the card button. When the current plan has no room for one more account, the
        // upgrade dialog is shown instead of the editor.
        if (!plan.isAllowMoreAccount(1)) {
            activity?.showUpgradePlanDialog()
            return
        }

        startActivity(AccountEditor.makeCreateIntent(activity!!, identifier))
    }

    fun reloadAccounts() {
        // Returns without touching the views when the fragment is not attached to a context.
        if (context == null) {
            return
        }

        val selectedTags = tagFilterView.selectedTagList
        showAccounts(getAccountItems(selectedTags))

        // rebind the tag filter after the accounts have been updated
        tagFilterView.bind(AccountTag.getNonEmptyTagList(), tagFilterView.selectedTagList)
    }

    private fun getAccountItems(selectedTags: List<String>): List<AccountItem> {
        return AccountManager.main.getAccounts(selectedTags)
    }

    override fun onStart() {
        super.onStart()

        val passport = Passport.main

        // If the passport is not loaded yet, this start applies neither the account list nor the
        // saved layout state.
        if (!passport.isLoaded()) {
            Log.d(logTag, "Wait for Passport loading by MainActivity")
            return
        }

        reloadAccounts()

        // Restored after reloadAccounts so the scroll state is applied to a list that already
        // holds its items.
        layoutManagerState?.let {
            accountsView!!.layoutManager!!.onRestoreInstanceState(it)
        }
    }

    private fun showAccounts(items: List<AccountItem>) {
        adapter.accounts = items
        adapter.shouldShowAddAccountToTagButton = isTagSelected()
        adapter.notifyDataSetChanged()
    }

    private fun isTagSelected(): Boolean {
        // False for no selection or for any selection that includes the untagged tag, e.g. [] or
        // ["Work", untagged]. True for ["Work"].
        return !(tagFilterView.selectedTagList.isEmpty() || tagFilterView.selectedTagList.contains(AccountTag.untagged.localized))
    }

    companion object {
        private val logTag = AccountsView::class.java.simpleName
    }

    /**
     * Kept in a field rather than written to outState, so it lasts only as long as this fragment
     * instance.
     */
    private var layoutManagerState: Parcelable? = null
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        layoutManagerState = accountsView?.layoutManager?.onSaveInstanceState()
    }
}
