package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.utils.toShortTime
import tech.lorvovio.id_guard.AccountItemOuterClass

class AccountTimeline : BaseActivity() {
    var id: String = ""
    var isDeleted: Boolean = false
    var vault: String? = null

    companion object {
        fun makeIntent(context: Context, id: String): Intent {
            return Intent(context, AccountTimeline::class.java)
                .putExtra("id", id)
        }

        /**
         * Builds on makeIntent so the "id" extra is always present alongside "isDeleted" and
         * "vault".
         */
        fun makeDeletedAccountIntent(context: Context, vault: String, id: String): Intent {
            return makeIntent(context, id)
                .putExtra("isDeleted", true)
                .putExtra("vault", vault)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithActionBar(R.layout.account_timeline, R.id.toolbar)
        // Throws if the intent carries no "id" extra, so this activity must be started through
        // makeIntent or makeDeletedAccountIntent.
        id = intent.getStringExtra("id")!!
        isDeleted = intent.getBooleanExtra("isDeleted", false)
        vault = intent.getStringExtra("vault")

        // A deleted item is looked up by vault and id; if no item is found, the activity returns
        // before any list or adapter is set up.
        val item = if (isDeleted) {
            AccountManager.main.getDeletedAccountItemById(vault!!, id)
        } else {
            AccountManager.main.getAccountItemById(id)
        } ?: return

        val revisions = item.allRevisions
        findViewById<RecyclerView>(R.id.timelineRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.timelineRecyclerView).adapter =
            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val view = LayoutInflater.from(this@AccountTimeline)
                        .inflate(R.layout.account_revision_item_view, parent, false)
                    view.setOnClickListener { onClick(it) }
                    return object :
                        RecyclerView.ViewHolder(view) {}
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val rev = revisions[position].revision
                    // The revision is stored as the row tag so onClick can recover which version
                    // was tapped without tracking positions.
                    holder.itemView.tag = rev
                    holder.itemView.findViewById<TextView>(R.id.changesTextView).text =
                        makeSummary(this@AccountTimeline, rev)
                    holder.itemView.findViewById<TextView>(R.id.deviceTextView).text = rev.device
                    holder.itemView.findViewById<TextView>(R.id.timeTextView).text =
                        Date(rev.time).toShortTime()
                }

                override fun getItemCount(): Int {
                    return revisions.size
                }
            }
    }

    fun onClick(view: View) {
        val tag = view.tag
        // Clicks on views whose tag is not a Revision, such as an unbound row, are ignored.
        if (tag !is AccountItemOuterClass.Revision) {
            return
        }

        // Deleted accounts open in DeletedAccountViewer, which also needs the vault; live accounts
        // need only the id and version.
        if (isDeleted) {
            startActivity(
                DeletedAccountViewer.makeIntent(this, vault!!, id, tag.version)
            )
        } else {
            startActivity(AccountViewer.makeIntent(this, id, tag.version))
        }
    }
}
