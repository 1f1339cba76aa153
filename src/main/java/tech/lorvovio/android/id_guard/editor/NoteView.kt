/*
 * Editor row inflated from editor_note_view through EditorItemView. setShouldDisplayCloseButton
 * shows or hides its delete button, and GONE makes the hidden button take no space.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.widget.ImageButton
import tech.lorvovio.android.id_guard.R

/**
 * Multi-line field for notes and recovery codes; as a custom field it shows a delete button.
 */
class NoteView(context: Context) : EditorItemView(context, R.layout.editor_note_view) {
    fun setShouldDisplayCloseButton(shouldDisplay: Boolean) {
        findViewById<ImageButton>(R.id.deleteImageButton).visibility = if (shouldDisplay) VISIBLE else GONE
    }
}
