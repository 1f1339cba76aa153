/*
 * Lets the user add the tags passed in through the intent to accounts picked from a grid. The grid
 * lists only accounts that do not already carry all of those tags. makeIntent packs the tags as a
 * string array, and onCreate reads them back and wires the adapter and the done button. onStart
 * refills the grid each time the screen becomes visible. On done, each selected account gets its
 * missing tags appended and is saved through AccountManager, and then the activity closes.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.plain

class AddToTagActivity : BaseActivity() {
    companion object {
        private const val TagsName = "tags"

        fun makeIntent(context: Context, tags: List<String>): Intent =
            Intent(context, AddToTagActivity::class.java).putExtra(
                TagsName,
                tags.toTypedArray()
            )
    }

    lateinit var adapter: SelectAccountViewAdapter
    var tags: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.add_to_tag, R.id.toolbar)

        adapter = SelectAccountViewAdapter(this, emptyList())
        findViewById<RecyclerView>(R.id.accountsRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.accountsRecyclerView).layoutManager =
            GridLayoutManager(this, getColumnCount())

        // The extra is required: if the activity is started without it, rather than through
        // makeIntent, the !! throws here.
        tags = intent.getStringArrayExtra(TagsName)!!.toList()
        findViewById<TextView>(R.id.addingTagsTextView).text = tags.joinToString(", ")

        findViewById<MaterialButton>(R.id.doneButton).setOnClickListener {
            adapter.selectedAccounts.forEach { id ->
                val account = AccountManager.main.getAccountItemById(id) ?: return@forEach
                val accountPlain = account.plain
                // Appends only the tags the account lacks and keeps its existing order: an account
                // tagged [a, b] that is given [b, c] ends up with [a, b, c].
                accountPlain.tags = account.tags + (tags subtract account.tags)
                AccountManager.main.updateAccount(account, accountPlain)
            }
            finish()
        }
    }

    override fun onStart() {
        super.onStart()

        showAccounts(tags)
    }

    private fun showAccounts(tags: List<String>) {
        adapter.items = loadAccounts(tags)
        adapter.notifyDataSetChanged()
    }

    private fun getColumnCount(): Int {
        val displayMetrics = resources.displayMetrics
        // Screen width in dp divided by 90, truncated: 1080 px at density 2.625 is about 411 dp,
        // which gives 4 columns.
        return (displayMetrics.widthPixels / displayMetrics.density / 90).toInt()
    }

    // Accounts that do not already carry every one of the given tags
    private fun loadAccounts(tags: List<String>): List<AccountItem> {
        // Intersects the account sets of all the tags, so reduce needs at least one tag and throws
        // on an empty list. For example, tag a on {1, 2} and tag b on {2, 3} leave {2}, so only
        // accounts 1 and 3 are listed.
        val existingAccountIds = tags
            .map { AccountTag.getAccountsByTag(it) }
            .reduce { acc, it ->
                acc.intersect(it)
            }
        return AccountManager.main.loadAccountItems().filter { !existingAccountIds.contains(it.id) }
    }
}
