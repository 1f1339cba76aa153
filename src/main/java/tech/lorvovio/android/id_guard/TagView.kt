/*
 * A selectable tag chip that shows a tag name and an optional icon, recolored for its selected or
 * unselected state. make builds the view and calls bind, which stores the name and wires the click
 * handlers. render reads that name, so it must run after bind; it applies the colors and decides
 * whether the icon and the text are visible. Icons are found by exact tag-name string in the
 * shared tagIcons map.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.LocalizedString

class TagView(context: Context): LinearLayout(context) {

    /**
     * Must be assigned before the first tap reaches the listener set in bind, or the lateinit
     * access throws.
     */
    lateinit var onTagClicked: (TagView) -> Unit

    /**
     * The default returns false, so a long press is not consumed unless a caller replaces this.
     */
    var onTagLongClicked: (TagView) -> Boolean = { false }

    /**
     * Set only by bind; render and every helper read it, so calling render first throws.
     */
    lateinit var tagName: String

    var isTagSelected = false

    /**
     * The init block sets this to true, so an icon appears only if a caller sets it to false
     * before render.
     */
    var isIconHidden = false
    /**
     * Takes effect only when an icon is actually shown (see isTheTagNameHidden).
     */
    var isTagNameHidden = false

    init {
        LayoutInflater.from(context).inflate(R.layout.tag_view, this, true)

        isIconHidden = true
    }

    fun bind(tag: String) {
        tagName = tag

        findViewById<TextView>(R.id.tagNameTextView).text = tag

        // Both handlers sit on the inner layout and pass this TagView, so callers can read tagName
        // and isTagSelected.
        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            onTagClicked(this)
        }

        findViewById<LinearLayout>(R.id.linearLayout).setOnLongClickListener {
            onTagLongClicked(this)
        }
    }

    fun render(isSelected: Boolean) {
        isTagSelected = isSelected

        // getBackgroundColor returns a color resource id rather than a color int, which is why it
        // is resolved through getColorStateList.
        findViewById<LinearLayout>(R.id.linearLayout).backgroundTintList = ContextCompat.getColorStateList(context, getBackgroundColor())

        findViewById<TextView>(R.id.tagNameTextView).setTextColor(getTextColor())

        findViewById<ImageView>(R.id.iconImageView).setImageDrawable(getTheIcon())
        findViewById<ImageView>(R.id.iconImageView).setColorFilter(getTheIconTintColor(), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.iconImageView).visibility = if (isTheIconHidden()) GONE else VISIBLE

        // The text is shown unless isTheTagNameHidden says otherwise.
        findViewById<TextView>(R.id.tagNameTextView).visibility = if (!isTheTagNameHidden()) VISIBLE else GONE
    }

    private fun isTheIconHidden(): Boolean {
        return getTheIcon() == null
    }

    private fun isTheTagNameHidden(): Boolean {
        // The favorite, important and untagged names always hide their text. For any other name,
        // && binds tighter than ||, so the text is hidden only when isTagNameHidden is set and an
        // icon exists; such a tag is never left blank.
        return tagName == AccountTag.favorite.localized
            || tagName == AccountTag.important.localized
            || tagName == AccountTag.untagged.localized
            || isTagNameHidden && getTheIcon() != null
    }

    private fun getTheIcon(): Drawable? {
        if (isIconHidden) {
            return null
        }

        // A name missing from the map yields null, meaning no icon. The second lookup with !! runs
        // only inside let, after the first lookup returned non-null.
        return tagIcons[tagName]?.let {
            AppCompatResources.getDrawable(context, tagIcons[tagName]!!)
        }
    }

    private fun getTheIconTintColor(): Int {
        // Favorite is gold, switching to the darker gold when selected. Important is red whatever
        // the selection. Any other tag is white when selected and tagIconColor otherwise.
        return when (tagName) {
            AccountTag.favorite.localized -> {
                context.getColor(if (isTagSelected) R.color.goldColorDark else R.color.goldColor)
            }
            AccountTag.important.localized -> Color.RED
            else -> getIconColor()
        }
    }

    private fun getTextColor(): Int {
        return context.getColor(if (isTagSelected) android.R.color.white else android.R.color.black)
    }

    private fun getIconColor(): Int {
        return context.getColor(if (isTagSelected) android.R.color.white else R.color.tagIconColor)
    }

    private fun getBackgroundColor(): Int {
        // Returns resource ids, not resolved colors; render resolves them.
        return if (isTagSelected) R.color.colorPrimary else R.color.radioSelectedBackgroundColor
    }

    companion object {

        fun make(context: Context, tagName: String): TagView {
            val tagView = TagView(context)
            tagView.bind(tagName)
            // Storing the name as the View tag lets a parent look this chip up by its name.
            tagView.tag = tagName

            return tagView
        }

        private fun makeTagIcon(map: MutableMap<String, Int>, tag: LocalizedString, @DrawableRes iconRes: Int) {
            // Registers the English and the Chinese string, each falling back to base when null,
            // so either displayed language finds the same icon. When both are null, the same key
            // is simply written twice.
            map[tag.en ?: tag.base] = iconRes
            map[tag.zh ?: tag.base] = iconRes
        }

        /**
         * Built once when the companion loads; toMap copies the entries into a read-only map.
         */
        val tagIcons: Map<String, Int> = mutableMapOf<String, Int>().apply {
            this[AccountTag.favorite.localized] = R.drawable.ic_star
            this[AccountTag.important.localized] = R.drawable.ic_exclamation_thick
            this[AccountTag.untagged.localized] = R.drawable.ic_rectangle_outline

            makeTagIcon(this, AccountTag.artDesign, R.drawable.ic_palette)
            makeTagIcon(this, AccountTag.booksReference, R.drawable.ic_bookshelf)
            makeTagIcon(this, AccountTag.business, R.drawable.ic_briefcase_variant_outline)
            makeTagIcon(this, AccountTag.communication, R.drawable.ic_email_open_outline)
            makeTagIcon(this, AccountTag.development, R.drawable.ic_source_branch)
            makeTagIcon(this, AccountTag.education, R.drawable.ic_book_education_outline)
            makeTagIcon(this, AccountTag.electronics, R.drawable.ic_devices)
            makeTagIcon(this, AccountTag.entertainment, R.drawable.ic_french_fries)
            makeTagIcon(this, AccountTag.finance, R.drawable.ic_cash_100)
            makeTagIcon(this, AccountTag.foodDrink, R.drawable.ic_food_fork_drink)
            makeTagIcon(this, AccountTag.games, R.drawable.ic_gamepad_variant_outline)
            makeTagIcon(this, AccountTag.lifestyle, R.drawable.ic_coffee_maker_outline)
            makeTagIcon(this, AccountTag.musicAudio, R.drawable.ic_music_circle_outline)
            makeTagIcon(this, AccountTag.newsMagazines, R.drawable.ic_newspaper_variant_outline)
            makeTagIcon(this, AccountTag.paymentCard, R.drawable.ic_credit_card_outline)
            makeTagIcon(this, AccountTag.productivity, R.drawable.ic_format_list_checkbox)
            makeTagIcon(this, AccountTag.shopping, R.drawable.ic_cart_outline)
            makeTagIcon(this, AccountTag.social, R.drawable.ic_forum_outline)
            makeTagIcon(this, AccountTag.sports, R.drawable.ic_handball)
            makeTagIcon(this, AccountTag.tools, R.drawable.ic_hammer_wrench)
            makeTagIcon(this, AccountTag.travelLocal, R.drawable.ic_airplane)
            makeTagIcon(this, AccountTag.videoPlayersEditors, R.drawable.ic_file_video_outline)
            makeTagIcon(this, AccountTag.wifi, R.drawable.ic_wifi)
        }.toMap()
    }
}
