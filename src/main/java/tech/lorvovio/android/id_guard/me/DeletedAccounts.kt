/*
 * Lists the accounts returned by AccountManager.main.loadDeletedAccounts() in a vertical
 * RecyclerView and opens DeletedAccountViewer for a tapped row. onStart loads the list and
 * installs an inline adapter. Each row stores its bound position in the view tag, and a shared
 * click listener reads that tag back to choose the account for onClick. onClick builds the viewer
 * intent from the parent of the account's directory and the account's id. Other screens open this
 * one through makeIntent.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.editor.DeletedAccountViewer
import tech.lorvovio.android.id_guard.displayName
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.toShortTime

class DeletedAccounts : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.deleted_accounts, 2131362701)
    }

    /**
     * Runs on every start, so coming back from the viewer reloads the list and replaces the
     * adapter with one over the fresh snapshot.
     */
    override fun onStart() {
        super.onStart()
        val deletedAccounts = AccountManager.main.loadDeletedAccounts()
        Log.d(logTag, "deleted accounts ${deletedAccounts.size}")

        findViewById<RecyclerView>(R.id.deletedAccountsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.deletedAccountsRecyclerView).adapter = object: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(this@DeletedAccounts).inflate(R.layout.deleted_account_item_view, parent, false)
                // The listener is set once per holder, but holders are recycled across positions,
                // so it reads the position from the tag set in onBindViewHolder instead of
                // capturing one; a view that has no Int tag yet ignores the tap.
                view.setOnClickListener {
                    (it.tag as? Int)?.let { index -> this@DeletedAccounts.onClick(deletedAccounts[index]) }
                }
                return object: RecyclerView.ViewHolder(view) { }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val account = deletedAccounts[position]
                holder.itemView.tag = position
                holder.itemView.findViewById<ImageView>(R.id.logoImageView).clipToOutline = true
                holder.itemView.findViewById<ImageView>(R.id.logoImageView).setImageDrawable(LogoHelper.getAccountLogo(this@DeletedAccounts, account, true))
                holder.itemView.findViewById<TextView>(R.id.nameTextView).text = account.displayName
                holder.itemView.findViewById<TextView>(R.id.userNameTextView).text = account.userName
                // An account with no deletion time gets null text here.
                holder.itemView.findViewById<TextView>(R.id.timeTextView).text = account.deletionTime?.toShortTime()
            }

            override fun getItemCount(): Int = deletedAccounts.size
        }
    }

    fun onClick(account: AccountItem) {
        // A directory with no parent gives no location to open, so the tap is dropped.
        val dir = account.accountDirectory.parent ?: return
        startActivity(DeletedAccountViewer.makeIntent(this, dir, account.id))
    }

    companion object {
        private val logTag = DeletedAccounts::class.simpleName
        fun makeIntent(context: Context): Intent {
            return Intent(context, DeletedAccounts::class.java)
        }
    }
}
