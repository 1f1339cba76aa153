/*
 * Shows a help screen that lists built-in documents, and tapping a document row opens it in
 * DocumentViewerActivity. onCreate sets the layout with its action bar and then builds the list.
 * The same list feeds both the adapter and the click listener, so row positions map straight to
 * list indexes. makeIntent builds the explicit intent for launching the screen.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.DocumentViewerActivity
import tech.lorvovio.android.id_guard.R

class HelpActivity : BaseActivity() {

    companion object {
        fun makeIntent(context: Context): Intent = Intent(context, HelpActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.help_activity, R.id.topAppBar)
        setupListView()
    }

    /**
     * The adapter and the click handler share one documentItems list, so a reordering in
     * makeDocumentList keeps both in step.
     */
    private fun setupListView() {
        val documentItems = makeDocumentList()
        findViewById<ListView>(R.id.documentList).adapter =
            DocumentListViewAdapter(this, documentItems)
        findViewById<ListView>(R.id.documentList).setOnItemClickListener { _, _, position, _ ->
            if (documentItems[position] is DocumentItem) {
                startActivity(
                    DocumentViewerActivity.makeIntent(
                        this,
                        resources.getString((documentItems[position] as DocumentItem).file)
                    )
                )
            }
        }
    }

    /**
     * Order here is display order: five guide entries, a blank header row, then three more
     * entries.
     */
    private fun makeDocumentList(): List<MeItem> {
        val result = mutableListOf<MeItem>()
        result.add(
            DocumentItem(
                R.string.autofill_desktop_browser,
                R.drawable.ic_right,
                R.string.document_autofill_desktop_browser
            )
        )
        result.add(
            DocumentItem(
                R.string.autofill_accessibility_service,
                R.drawable.ic_right,
                R.string.document_autofill_accessibility_service
            )
        )
        result.add(
            DocumentItem(
                R.string.import_chrome,
                R.drawable.ic_right,
                R.string.document_import_chrome
            )
        )
        result.add(
            DocumentItem(
                R.string.how_backup,
                R.drawable.ic_right,
                R.string.document_how_backup
            )
        )
        result.add(
            DocumentItem(
                R.string.how_restore,
                R.drawable.ic_right,
                R.string.document_how_restore
            )
        )
        // A header whose content is the space-character string, acting as an unclickable gap
        // between the two groups.
        result.add(HeaderItem(R.string.spaceCharacter))
        result.add(
            DocumentItem(
                R.string.faq,
                R.drawable.ic_right,
                R.string.document_faq
            )
        )
        result.add(
            DocumentItem(
                R.string.security_pros,
                R.drawable.ic_right,
                R.string.document_security_pros
            )
        )
        result.add(
            DocumentItem(
                R.string.best_practices,
                R.drawable.ic_right,
                R.string.document_best_practices
            )
        )
        // Returns a read-only copy, so callers cannot add rows after the adapter is built.
        return result.toList()
    }
}
