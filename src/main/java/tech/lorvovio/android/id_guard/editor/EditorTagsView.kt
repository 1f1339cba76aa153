/*
 * Shows an account's tags as icon-only tag views in a flex layout and lets the user edit them
 * through a dialog. bind must run before selectedTags is read or the view is detached, because it
 * creates the dialog held in the lateinit field. The dialog's add and delete callbacks keep the
 * layout's child views in step with its tag list. Its upgrade button forwards to
 * onFreeUserAddCustomTag, which the host must assign first.
 */
package tech.lorvovio.android.id_guard.editor

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.google.android.flexbox.FlexboxLayout
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TagView

@SuppressLint("ViewConstructor")
class EditorTagsView(context: Context, attributeSet: AttributeSet?): LinearLayout(context, attributeSet) {
    /**
     * Created only in bind, so reading it before bind throws.
     */
    private lateinit var tagEditorDialog: TagEditorDialog
    lateinit var onFreeUserAddCustomTag: () -> Unit

    /**
     * Reads the dialog's current list, so it reflects tags added or deleted in the dialog since
     * bind.
     */
    val selectedTags: List<String>
        get() = tagEditorDialog.accountTagList

    var isEditingValue: Boolean = true
        set(value) {
            field = value
            // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
            findViewById<ImageButton>(R.id.addTagButton).visibility = if (field) View.VISIBLE else View.INVISIBLE
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.editor_tags_view, this, true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismisses the dialog along with this view so it is not left showing after detach.
        tagEditorDialog.dismiss()
    }

    fun bind(accountTags: List<String>, recommendedTags: List<String>, isEditing: Boolean) {
        // Assigning the property runs its setter, so the add button's visibility follows
        // isEditing.
        isEditingValue = isEditing
        tagEditorDialog = makeTagEditorDialog(accountTags, recommendedTags)
        findViewById<ImageButton>(R.id.addTagButton).setOnClickListener {
            tagEditorDialog.show()
        }
        // Fills the layout from the dialog's list rather than from the accountTags argument.
        tagEditorDialog.accountTagList.forEach {
            findViewById<FlexboxLayout>(R.id.accountTagsLayout).addView(makeTagView(it))
        }
    }

    private fun makeTagEditorDialog(accountTags: List<String>, recommendedTags: List<String>): TagEditorDialog {
        val tagEditorDialog = TagEditorDialog(context, accountTags, recommendedTags)
        tagEditorDialog.onAddTag = { tag ->
            findViewById<FlexboxLayout>(R.id.accountTagsLayout).addView(makeTagView(tag))
        }
        tagEditorDialog.onDeleteTag = { tag ->
            findViewById<FlexboxLayout>(R.id.accountTagsLayout).removeView(findViewById<FlexboxLayout>(R.id.accountTagsLayout).findViewWithTag(tag))
        }
        tagEditorDialog.onUpgradeButtonClicked = {
            onFreeUserAddCustomTag()
        }

        return tagEditorDialog
    }

    private fun makeTagView(tagName: String): TagView = TagView.make(context, tagName).apply {
        // Only the icon is shown, not the tag name.
        isTagNameHidden = true
        isIconHidden = false

        render(true)

        // A no-op handler, so tapping a tag here does nothing.
        this.onTagClicked = {  }
    }
}
