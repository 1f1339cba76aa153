package tech.lorvovio.android.id_guard.editor

import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Takes string and color resource ids; the color is resolved against the view's context before it
 * is applied.
 */
fun TextView.setText(text: Int, color: Int) {
    setText(text)
    setTextColor(ContextCompat.getColor(context, color))
}
