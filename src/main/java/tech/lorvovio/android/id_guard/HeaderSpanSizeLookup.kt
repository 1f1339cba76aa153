/*
 * Makes header and footer rows of the account grid span every column, while every other item takes
 * one column.
 */
package tech.lorvovio.android.id_guard

import androidx.recyclerview.widget.GridLayoutManager

class HeaderSpanSizeLookup(private val layoutManager: GridLayoutManager,
                           private val adapter: AccountViewAdapter): GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        if (adapter.isHeader(position)) {
            return layoutManager.spanCount
        }

        if (adapter.isFooter(position)) {
            return layoutManager.spanCount
        }

        // With spanCount 3, three ordinary items share a row.
        return 1
    }
}
