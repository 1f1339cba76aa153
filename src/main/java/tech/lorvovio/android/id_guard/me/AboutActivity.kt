package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.DocumentViewerActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.utils.tryStartActivity

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.about_activity, 2131362701)

        // Clips the logo's drawing to the view outline, so a shaped background also shapes the
        // image.
        findViewById<ImageView>(R.id.logoImageView).clipToOutline = true
        findViewById<TextView>(R.id.versionTextView).text = "2022.09"
        val documentList = listOf(DocumentItem(R.string.terms_of_use, R.drawable.ic_right, R.string.document_terms_of_use),
            DocumentItem(R.string.privacy_policy, R.drawable.ic_right, R.string.document_privacy_policy),
            DocumentItem(R.string.visitWebsite, R.drawable.ic_right, R.string.lorvovioWebsiteUrl))
        findViewById<ListView>(R.id.documentList).adapter = DocumentListViewAdapter(this, documentList)
        // The click position indexes documentList directly, so the adapter rows must stay in the
        // same order as this list.
        findViewById<ListView>(R.id.documentList).setOnItemClickListener { _, _, position, _ ->
            val filePath = getString(documentList[position].file)
            // Bundled documents open in the in-app viewer, anything else goes to an external app
            if (filePath.startsWith("file:///")) {
                startActivity(DocumentViewerActivity.makeIntent(this, filePath))
            } else {
                tryStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(filePath)))
            }
        }
    }

    companion object {
        fun makeIntent(context: Context): Intent = Intent(context, AboutActivity::class.java)
    }
}
