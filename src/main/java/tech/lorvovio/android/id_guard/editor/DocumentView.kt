/*
 * A row that shows a template document's localized name and, when tapped, opens the document in
 * DocumentViewerActivity. The URL is built from the document path when the row is tapped, choosing
 * Chinese or English assets by the current locale.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import tech.lorvovio.android.id_guard.DocumentViewerActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.TemplateDocument
import tech.lorvovio.android.id_guard.utils.CurrentLocale
import tech.lorvovio.android.id_guard.utils.makeLocalizedAssetUrl

class DocumentView: LinearLayout{
    /**
     * This constructor inflates nothing, so the row stays empty unless the document constructor is
     * used.
     */
    constructor(context: Context): super(context)
    constructor(context: Context, document: TemplateDocument): this(context) {
        val view = LayoutInflater.from(context).inflate(R.layout.editor_document_view, this, true)
        (view.findViewById<TextView>(R.id.titleTextView)).setText(document.name.localized)
        view.setOnClickListener {
            val url = makeLocalizedDocumentUrl(document.url)
            view.context.startActivity(DocumentViewerActivity.makeIntent(view.context, url))
        }
    }

    private fun makeLocalizedDocumentUrl(path: String): String {
        // Any locale that is not Chinese gets the English document.
        if (CurrentLocale.isChinese()) {
            return makeLocalizedAssetUrl("zh", path)
        } else {
            return makeLocalizedAssetUrl("en", path)
        }
    }
}
