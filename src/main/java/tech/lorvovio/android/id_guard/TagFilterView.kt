/*
 * A filter bar of tag icons. The header row shows pinned tags, then favorite3Tags, then any other
 * selected tags, while an expandable flex area lists every tag. Tapping a tag toggles it in
 * selectedTagList, refreshes both areas and reports the new list through onTagSelected.
 * Long-pressing shows a floating pin or unpin button under the tag. Pinned tags live in the "tag"
 * shared preferences, so they outlast this view, and new pins are refused once three are stored.
 * bind must run first to fill the lists.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import com.google.android.flexbox.FlexboxLayout

import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.utils.showToast

class TagFilterView(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs){
    private var allTagsList = listOf<String>()
    var selectedTagList = listOf<String>()
    /**
     * lateinit, so a tap before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var onTagSelected: (tagList: List<String>) -> Unit

    init {
        LayoutInflater.from(context).inflate(R.layout.tag_filter_view, this, true)
        findViewById<ImageButton>(R.id.showMoreTagsButton).setOnClickListener {
            this.showMoreTags()
        }
        findViewById<ImageButton>(R.id.showLessTagsButton).setOnClickListener {
            this.hideMoreTags()
        }
        // This view is shown only while a pin or unpin button is up, and tapping it dismisses the
        // button.
        findViewById<View>(R.id.hideFloatingButtonView).setOnClickListener {
            hidePinTagButtons()
        }
    }

    private fun showMoreTags() {
        findViewById<ScrollView>(R.id.allTagListView).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.showMoreTagsButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.showLessTagsButton).visibility = View.VISIBLE
    }

    private fun hideMoreTags() {
        findViewById<ScrollView>(R.id.allTagListView).visibility = View.GONE
        findViewById<ImageButton>(R.id.showMoreTagsButton).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.showLessTagsButton).visibility = View.GONE
    }

    fun bind(tagsList: List<String>, selectedTags: List<String>) {

        // Builds favoriteAndImportant followed by the other tags in GB18030 order, then splits
        // that sequence stably so tags with an icon come first. For example, favorites [F] with
        // tags [F, c, b] gives [F, b, c]. If only c has an icon, the result is [c, F, b].
        // Favorites appear even when tagsList lacks them.
        allTagsList = (AccountTag.favoriteAndImportant + (tagsList.minus(AccountTag.favoriteAndImportant).sortByChinese())).filter {
            TagView.tagIcons.containsKey(it)
        } + (AccountTag.favoriteAndImportant + (tagsList.minus(AccountTag.favoriteAndImportant).sortByChinese())).filterNot {
            TagView.tagIcons.containsKey(it)
        }

        selectedTagList = selectedTags

        updateHeaderTags()

        // Cleared first so that calling bind again does not duplicate views.
        findViewById<FlexboxLayout>(R.id.allTagsLayout).removeAllViews()
        allTagsList.forEach {
            findViewById<FlexboxLayout>(R.id.allTagsLayout).addView(makeTagView(it, false))
        }
    }

    private fun updateHeaderTags() {
        // For example, pinned {x} with selected [y, x] gives [x, favorites..., y]. A selected tag
        // that is pinned or a favourite is listed only once.
        val headerTagList = (this.pinnedTags.toMutableList().sortByChinese() + AccountTag.favorite3Tags + this.selectedTagList.minus(this.pinnedTags).minus(AccountTag.favorite3Tags))

        // Rebuilt from scratch each time, so header views always carry isInHeader = true and the
        // lower area's carry false.
        findViewById<LinearLayout>(R.id.headerTagsLayout).removeAllViews()
        headerTagList.forEach {
            findViewById<LinearLayout>(R.id.headerTagsLayout).addView(this.makeTagView(it, true))
        }
    }

    private fun addSelected(tagName: String) {
        selectedTagList = selectedTagList.plus(tagName)
        updateHeaderTags()

        // Only the lower area's view is updated in place, since the header was just rebuilt. The
        // lookup matches views by their view tag, and the null check covers a tag that has no view
        // there.
        val tagView = findViewById<FlexboxLayout>(R.id.allTagsLayout).findViewWithTag<TagView>(tagName)
        if (tagView != null) {
            tagView.render(true)
        }
    }

    private fun deleteSelected(tagName: String) {
        selectedTagList = selectedTagList.minus(tagName)
        updateHeaderTags()

        val tagView = findViewById<FlexboxLayout>(R.id.allTagsLayout).findViewWithTag<TagView>(tagName)
        if (tagView != null) {
            tagView.render(false)
        }
    }

    private fun makeTagView(tag: String, isInHeader: Boolean): TagView {
        val tagView = TagView.make(context, tag)
        tagView.isTagNameHidden = true
        tagView.isIconHidden = false
        tagView.render(selectedTagList.contains(tag))

        tagView.onTagClicked = {
            onTagViewClicked(it)
        }
        tagView.onTagLongClicked = {
            onTagViewLongClicked(it, isInHeader)
        }
        return tagView
    }

    private fun onTagViewClicked(view: TagView) {
        // Toggles membership. The list is replaced, not mutated, so a list already handed to
        // onTagSelected keeps its old contents.
        if (selectedTagList.contains(view.tagName)) {
            deleteSelected(view.tagName)
        } else {
            addSelected(view.tagName)
        }

        // Called after both areas are updated, with the list as it now stands.
        onTagSelected(selectedTagList)
    }

    private fun onTagViewLongClicked(view: TagView, isInHeader: Boolean): Boolean {
        // Favourites can be neither pinned nor unpinned. Unpinning is offered only from the
        // header. The limit check runs before the already-pinned check, so with three pins a
        // long-press in the lower area shows the toast even for a pinned tag.
        if (AccountTag.favorite3Tags.contains(view.tagName)) {
            // Do nothing
        } else if (isInHeader && pinnedTags.contains(view.tagName)) {
            // Unpin
            showUnpinTag(view)
        } else {
            // Pin
            if (pinnedTags.size >= 3) {
                context.showToast(R.string.canOnlyPin3Tags, Toast.LENGTH_LONG)
                return true
            } else if (this.pinnedTags.contains(view.tagName)) {
                // Already pinned
            } else {
                showPinTag(view)
            }
        }
        // Every branch reports the long press as handled.
        return true
    }

    private fun showPinTag(tag: TagView) {
        // Expands the full tag list before the button is placed.
        showMoreTags()
        findViewById<View>(R.id.hideFloatingButtonView).visibility = View.VISIBLE
        val button = findViewById<com.google.android.material.button.MaterialButton>(R.id.pinTagButton)
        showButtonUnderTagView(button, tag)
        // The listener is replaced on every long-press, so the button acts on the most recently
        // pressed tag.
        findViewById<com.google.android.material.button.MaterialButton>(R.id.pinTagButton).setOnClickListener {
            hidePinTagButtons()
            // The setter saves the new set to preferences. The header is then rebuilt to show the
            // pin, and the selection is left unchanged.
            this.pinnedTags = this.pinnedTags.plus(tag.tagName)
            updateHeaderTags()
        }
    }

    private fun showUnpinTag(tag: TagView) {
        showMoreTags()
        findViewById<View>(R.id.hideFloatingButtonView).visibility = View.VISIBLE
        val button = findViewById<com.google.android.material.button.MaterialButton>(R.id.unpinTagButton)
        showButtonUnderTagView(button, tag)
        findViewById<com.google.android.material.button.MaterialButton>(R.id.unpinTagButton).setOnClickListener {
            hidePinTagButtons()
            this.pinnedTags = this.pinnedTags.minus(tag.tagName)
            updateHeaderTags()
        }
    }

    private fun showButtonUnderTagView(button: View, tag: TagView) {
        val tagLocation = IntArray(2)
        tag.getLocationInWindow(tagLocation)
        val tagViewLocation = IntArray(2)
        getLocationInWindow(tagViewLocation) // TagFilterView

        button.visibility = View.VISIBLE
        // Turns window coordinates into offsets from this view and puts the button just below the
        // tag. For example, a tag at (120, 340) with height 40 in a view at (0, 300) gives x=120,
        // y=80.
        button.x = (tagLocation[0] - tagViewLocation[0]).toFloat()
        button.y = (tagLocation[1] - tagViewLocation[1] + tag.height).toFloat()
    }

    private fun hidePinTagButtons() {
        findViewById<com.google.android.material.button.MaterialButton>(R.id.pinTagButton).visibility = View.INVISIBLE
        findViewById<com.google.android.material.button.MaterialButton>(R.id.unpinTagButton).visibility = View.INVISIBLE
        findViewById<View>(R.id.hideFloatingButtonView).visibility = View.GONE
    }

    private val tagPreferences: SharedPreferences get() {
        // Looked up on each access instead of being cached.
        return context.getSharedPreferences("tag", Context.MODE_PRIVATE)
    }

    private var pinnedTags: Set<String>
        get() {
            // Yields an empty set when nothing is saved yet. Changes always build a new set with
            // plus or minus instead of altering the returned one.
            return tagPreferences.getStringSet("pinnedTags", mutableSetOf())!!
        }
        private set(value) {
            tagPreferences.edit().apply {
                putStringSet("pinnedTags", value)
                // apply writes to disk in the background, but the in-memory value updates at once,
                // so updateHeaderTags right after the write sees the change.
                apply()
            }
        }
}
