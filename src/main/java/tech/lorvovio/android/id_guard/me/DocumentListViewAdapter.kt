/*
 * Feeds a ListView from a mixed list of MeItem entries. HeaderItem entries are drawn as section
 * headers and DocumentItem entries as rows with a title and an icon. getView and getItemViewType
 * both dispatch on the runtime type, and the two view types let the list recycle header views and
 * row views separately. Any other MeItem subtype throws AssertionError.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import tech.lorvovio.android.id_guard.R

class DocumentListViewAdapter(context: Context?, private val documentItems: List<MeItem>) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return documentItems.size
    }

    override fun getItem(position: Int): Any {
        return documentItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = documentItems[position]

        if (item is HeaderItem) {
            return getHeaderView(item, convertView, parent)
        } else if (item is DocumentItem) {
            return getDocumentView(item, convertView, parent)
        } else {
            throw AssertionError()
        }
    }

    private fun getDocumentView(
        item: DocumentItem,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // convertView is reused when it is given; view types keep the recycle pools apart, so a
        // reused view here is a row view.
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.document_row_item, parent, false)
        }

        // content and icon are resource ids: setText(Int) looks up a string and setImageResource a
        // drawable.
        view!!.findViewById<TextView>(R.id.titleTextView).setText(item.content)
        view.findViewById<ImageView>(R.id.iconImageView).setImageResource(item.icon)

        return view
    }

    private fun getHeaderView(item: HeaderItem, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.document_section_header, parent, false)
        }

        view!!.findViewById<TextView>(R.id.titleTextView).setText(item.content)

        return view
    }

    override fun getItemViewType(position: Int): Int {
        val item = documentItems[position]
        if (item is HeaderItem) {
            return HEADER_ITEM
        } else if (item is DocumentItem) {
            return DOCUMENT_ITEM
        } else {
            throw AssertionError()
        }
    }

    /**
     * Must cover both values returned by getItemViewType (0 and 1), since ListView requires every
     * type to be below this count.
     */
    override fun getViewTypeCount(): Int = 2

    companion object {
        private const val HEADER_ITEM = 0
        private const val DOCUMENT_ITEM = 1
    }
}
