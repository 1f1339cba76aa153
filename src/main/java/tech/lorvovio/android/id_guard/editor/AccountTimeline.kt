/*
 * Shows an account's revisions as a list and turns each revision's changes into readable summary
 * text. The activity reads the account id from the launching intent, along with a vault for
 * deleted accounts, and loads the item from AccountManager.main. Each row shows a revision's
 * summary, device and short time, and tapping a row opens a viewer at that revision's version. The
 * Activity extension functions branch on each change's action to per-kind summarizers. Most of
 * these use pickSummary to choose an add, delete or update string, while field changes become
 * separate add, delete and update lines.
 */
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
import android.app.Activity
import tech.lorvovio.id_guard.AccountItemOuterClass.ChangeAction
import tech.lorvovio.id_guard.AccountItemOuterClass.FieldChange
import tech.lorvovio.id_guard.AccountItemOuterClass.Revision
import tech.lorvovio.id_guard.AccountItemOuterClass.RevisionChange
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateAppName
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateFields
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateFillApps
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateLogo
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateTags
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateTitle

class AccountTimeline : BaseActivity() {
    /**
     * These are set from the intent in onCreate, and onClick reuses all three to build the viewer
     * intent.
     */
    var id: String = ""
    var isDeleted: Boolean = false
    var vault: String? = null

    companion object {
        fun makeIntent(context: Context, id: String): Intent {
            return Intent(context, AccountTimeline::class.java)
                .putExtra("id", id)
        }

        /**
         * Builds on makeIntent for the id and adds the flag and vault that make onCreate look in
         * that vault's deleted accounts.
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
        // The !! throws if the activity was started without an id extra, so callers are expected
        // to use makeIntent or makeDeletedAccountIntent.
        id = intent.getStringExtra("id")!!
        isDeleted = intent.getBooleanExtra("isDeleted", false)
        vault = intent.getStringExtra("vault")

        // If the lookup returns null, onCreate returns before the layout manager and adapter are
        // set, so the list stays empty.
        val item = if (isDeleted) {
            // vault!! depends on the vault extra arriving together with isDeleted, as
            // makeDeletedAccountIntent provides.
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
                    // The listener is attached once per created view. The revision it opens comes
                    // from the tag written at bind time, so a recycled view opens its current
                    // revision.
                    view.setOnClickListener { onClick(it) }
                    return object :
                        RecyclerView.ViewHolder(view) {}
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val rev = revisions[position].revision
                    // Storing the revision on the row lets onClick read its version without
                    // needing the adapter position.
                    holder.itemView.tag = rev
                    holder.itemView.findViewById<TextView>(R.id.changesTextView).text =
                        this@AccountTimeline.makeSummary(rev)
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
        // Views whose tag is not a Revision, including views with no tag, are ignored.
        if (tag !is AccountItemOuterClass.Revision) {
            return
        }

        if (isDeleted) {
            startActivity(
                DeletedAccountViewer.makeIntent(this, vault!!, id, tag.version)
            )
        } else {
            startActivity(AccountViewer.makeIntent(this, id, tag.version))
        }
    }
}

/**
 * A null revision gives an empty string instead of throwing.
 */
fun Activity.makeSummary(revision: Revision?): String {
    if (revision == null) return ""
    return makeSummary(revision.changesList)
}

fun Activity.makeSummary(changes: List<RevisionChange>): String {
    // joinToString uses its default ", " separator, so a title change and a tag change give their
    // two summaries joined by a comma.
    return changes.joinToString { makeSummary(it) }
}

/**
 * The logo change carries explicit added and deleted flags, unlike the other summarizers, which
 * infer them from list or string contents.
 */
private fun Activity.summarizeLogo(update: UpdateLogo): String {
    return pickSummary(
        update.isAdded,
        update.isDeleted,
        getString(R.string.revisionChangeAddLogo),
        getString(R.string.revisionChangeDeleteLogo),
        getString(R.string.revisionChangeUpdateLogo)
    )
}

/**
 * Both lists being non-empty counts as an update. For example, adding one tag and removing another
 * picks the update string.
 */
private fun Activity.summarizeTags(update: UpdateTags): String {
    return pickSummary(
        update.addsList.isNotEmpty(),
        update.deletesList.isNotEmpty(),
        getString(R.string.revisionChangeAddTags),
        getString(R.string.revisionChangeDeleteTags),
        getString(R.string.revisionChangeUpdateTags)
    )
}

/**
 * Added means the new title is non-empty, and deleted means the old one is non-empty. Going from
 * "" to "Mail" picks the add string, while going from "Mail" to "Mail2" sets both and picks
 * update.
 */
private fun Activity.summarizeTitle(update: UpdateTitle): String {
    return pickSummary(
        update.new.isNotEmpty(),
        update.old.isNotEmpty(),
        getString(R.string.revisionChangeAddTitle),
        getString(R.string.revisionChangeDeleteTitle),
        getString(R.string.revisionChangeUpdateTitle)
    )
}

private fun Activity.summarizeAppName(update: UpdateAppName): String {
    return pickSummary(
        update.new.isNotEmpty(),
        update.old.isNotEmpty(),
        getString(R.string.revisionChangeAddAppName),
        getString(R.string.revisionChangeDeleteAppName),
        getString(R.string.revisionChangeUpdateAppName)
    )
}

private fun Activity.summarizeFillApps(update: UpdateFillApps): String {
    return pickSummary(
        update.addsList.isNotEmpty(),
        update.deletesList.isNotEmpty(),
        getString(R.string.revisionChangeAddFillApps),
        getString(R.string.revisionChangeDeleteFillApps),
        getString(R.string.revisionChangeUpdateFillApps)
    )
}

/**
 * updateFields goes to the multi-line field summary. Creation, merge and template actions map to
 * fixed strings, and any other action yields an empty string.
 */
fun Activity.makeSummary(change: RevisionChange): String {
    return when (change.action) {
        ChangeAction.updateTitle -> summarizeTitle(change.updateTitle)
        ChangeAction.updateAppName -> summarizeAppName(change.updateAppName)
        ChangeAction.updateTags -> summarizeTags(change.updateTags)
        ChangeAction.updateLogo -> summarizeLogo(change.updateLogo)
        ChangeAction.updateFillApps -> summarizeFillApps(change.updateFillApps)
        ChangeAction.updateFields -> makeSummary(change.updateFields)
        ChangeAction.newAccount -> getString(R.string.revisionChangeNewAccount)
        ChangeAction.newAccountOnRestore -> getString(R.string.revisionChangeNewAccountOnRestore)
        ChangeAction.newAccountOnImportChromeCsv -> getString(R.string.revisionChangeNewAccountOnImportCsv)
        ChangeAction.mergeRevisions -> getString(R.string.mergeRevisions)
        ChangeAction.updateTemplate -> getString(R.string.updateTemplate)
        else -> ""
    }
}

fun Activity.makeSummary(updateField: UpdateFields): String {
    // The basic, custom and advanced sections are concatenated, so the summary does not say which
    // section a field came from.
    val adds = updateField.basic.addsList + updateField.custom.addsList + updateField.advanced.addsList
    val deletes = updateField.basic.deletesList + updateField.custom.deletesList + updateField.advanced.deletesList
    val updates = updateField.basic.updatesList + updateField.custom.updatesList + updateField.advanced.updatesList
    var text = ""
    val div = "\n"
    // on holds the separator to put before the next part. It stays empty until a part is written,
    // so the text never starts with a newline. For example, deletes plus updates give the delete
    // line, a newline, then the update line.
    var on = ""
    if (adds.isNotEmpty()) {
        text += fieldSummary(getString(R.string.revisionChangeAddField), adds)
        on = div
    }
    if (deletes.isNotEmpty()) {
        text += on + fieldSummary(getString(R.string.revisionChangeDeleteField), deletes)
        on = div
    }
    if (updates.isNotEmpty()) {
        text += on + fieldSummary(getString(R.string.revisionChangeUpdateField), updates)
    }
    return text
}

private fun fieldSummary(base: String, changes: List<FieldChange>): String {
    return if (changes.isEmpty()) ""
    else base.format(changes.joinToString { it.name })
}

// Both added and deleted parts count as an update.
private fun pickSummary(isNew: Boolean, isDeleted: Boolean, ifNew: String, ifDeleted: String, ifOther: String): String {
    // When neither flag is set, the result is an empty string, and makeSummary then joins it like
    // any other entry.
    return if (isNew && isDeleted) ifOther
    else if (isNew) ifNew
    else if (isDeleted) ifDeleted
    else ""
}
