/*
 * Bottom sheet where the user picks the tags of one account, using two flex layouts: selected tags
 * and candidate tags. accountTagList mirrors the selected layout, and allTagList holds every known
 * tag in display order. A tap on any tag view goes through onTagViewClicked to addSelected or
 * deleteSelected, which update the list, fire the matching callback and move the view between
 * layouts. The lateinit callbacks must be assigned before the user taps anything, or Kotlin throws
 * on first use.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TagView
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.sortByChinese
import tech.lorvovio.android.id_guard.utils._assert

class TagEditorDialog(context: Context, selected: List<String>, recommendedTags: List<String>) : AutoLockBottomSheetDialog(context) {
	lateinit var onAddTag: (String) -> Unit
	lateinit var onDeleteTag: (String) -> Unit

	lateinit var onUpgradeButtonClicked: () -> Unit

	/**
	 * Starts as the caller's list and is replaced, not mutated, on each change, so the caller's
	 * original list stays as it was.
	 */
	var accountTagList: List<String> = selected // 账户添加的标签。

	/**
	 * Example: recommended [A,B], selected [B,C], favoriteAndImportant [A,D] gives [A,B,C,D];
	 * every other AccountTag tag follows, sorted.
	 */
	private var allTagList: List<String> = run { // 标签列表，由推荐标签、已选标签、AccountTag中定义的标签和用户新增的标签组成。
		// 推荐的标签排在标签列表的最前面。所有推荐和非推荐的标签中，收藏和重要的标签排序。
		val tagList = recommendedTags + (selected - recommendedTags) + ((AccountTag.favoriteAndImportant - recommendedTags) - selected)
		val sortedTagList = (AccountTag.getTagList() - tagList).toList().sortByChinese()
		tagList + sortedTagList
	}

	init {
		setContentView(R.layout.tag_editor)
		behavior.apply { isHideable = false }

		findViewById<MaterialButton>(R.id.addNewTagButton)!!.setOnClickListener {
			onAddNewTag()
		}

		// 图标标签排在文字标签之前。
		allTagList = allTagList.filter { TagView.tagIcons.containsKey(it) } + allTagList.filter { !TagView.tagIcons.containsKey(it) }

		buildTagsLayout()

		// Non-Pro plans can still select and deselect existing tags; only creating new ones is
		// blocked.
		if (!UserPlan.current.isProPlan) {
			findViewById<MaterialButton>(R.id.addNewTagButton)!!.isEnabled = false
			findViewById<ImageView>(R.id.tagsViewProIconView)!!.visibility = View.VISIBLE
			findViewById<Button>(R.id.tagsViewUpgradeButton)!!.apply {
				visibility = View.VISIBLE
				setOnClickListener { onUpgradeButtonClicked() }
			}
		}

		findViewById<TextInputEditText>(R.id.editText)!!.also { it.enableUserInteraction() }
	}

	/**
	 * Clears the input even when the tag already exists. A case-insensitive match reuses the
	 * stored spelling, so typing "work" when "Work" exists selects "Work".
	 */
	private fun onAddNewTag() {
		val newTag = findViewById<TextInputEditText>(R.id.editText)!!.text.toString()
		if (newTag.isEmpty()) return

		findViewById<TextInputEditText>(R.id.editText)!!.setText("")

		// 忽略大小写比较。
		getExistingTagName(newTag)?.run {
			Toast.makeText(context, R.string.tagExist, Toast.LENGTH_SHORT).show()
			// Inside run, this is the existing tag name; if it is already selected, only the toast
			// is shown.
			if (accountTagList.contains(this)) return
			addSelected(this)
			return
		}

		findViewById<FlexboxLayout>(R.id.selectedTagsLayout)!!.addView(makeTagView(newTag, true))
		accountTagList += newTag
		onAddTag(newTag)

		// Appended last, so after a deselect the new tag appears at the end of the candidates.
		allTagList += newTag
	}

	/**
	 * Appends without clearing, so it suits only the first build of the empty layouts.
	 */
	private fun buildTagsLayout() {
		accountTagList.forEach { findViewById<FlexboxLayout>(R.id.selectedTagsLayout)!!.addView(makeTagView(it, true)) }

		(allTagList - accountTagList).forEach { // 排除已经选择的标签，将剩余的标签创建View。
			findViewById<FlexboxLayout>(R.id.candidateTagsLayout)!!.addView(makeTagView(it, false))
		}
	}

	/**
	 * Returns the first tag equal to tagName ignoring case, or null.
	 */
	private fun getExistingTagName(tagName: String) = allTagList.find { it.equals(tagName, true) }

	private fun deleteSelected(tagName: String) {
		_assert(accountTagList.contains(tagName))
		accountTagList -= tagName
		onDeleteTag(tagName)

		// 直接将要删除的标签的View（已选列表中）从已选列表中移除。然后将其带入候选列表中。
		val view = findViewById<FlexboxLayout>(R.id.selectedTagsLayout)!!.findViewWithTag<TagView>(tagName)!!
		view.render(false)
		findViewById<FlexboxLayout>(R.id.selectedTagsLayout)!!.removeView(view)

		// The whole candidate list is rebuilt so the removed tag returns to its place in
		// allTagList order instead of the end.
		findViewById<FlexboxLayout>(R.id.candidateTagsLayout)!!.removeAllViews()
		(allTagList - accountTagList).forEach {
			findViewById<FlexboxLayout>(R.id.candidateTagsLayout)!!.addView(makeTagView(it, false))
		}
	}

	private fun addSelected(tagName: String) {
		accountTagList += tagName
		onAddTag(tagName)

		// 此处的做法是更改候选列表中标签的选择状态，然后将其添加到已选列表中。
		// 获得已经在候选列表中的标签，如果没有，则创建一个。
		val view = findViewById<FlexboxLayout>(R.id.candidateTagsLayout)!!.findViewWithTag<TagView>(tagName) ?: makeTagView(tagName, true)
		view.render(true)
		findViewById<FlexboxLayout>(R.id.candidateTagsLayout)!!.removeView(view)
		findViewById<FlexboxLayout>(R.id.selectedTagsLayout)!!.addView(view)
	}

	private fun onTagViewClicked(tag: TagView) {
		if (accountTagList.contains(tag.tagName)) {
			deleteSelected(tag.tagName)
		} else {
			addSelected(tag.tagName)
		}
	}

	private fun makeTagView(tagName: String, selected: Boolean) = TagView.make(context, tagName).apply {
		isTagNameHidden = false
		isIconHidden = false
		// The closure captures this view, so each click toggles by its own tagName.
		onTagClicked = { onTagViewClicked(this) }
		render(selected)
	}
}
