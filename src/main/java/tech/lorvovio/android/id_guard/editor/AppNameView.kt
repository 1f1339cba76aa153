package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.SecureTemplate
import tech.lorvovio.android.id_guard.model.TemplateFieldNames
import tech.lorvovio.android.id_guard.model.UserPlan

public val AttachmentInfo.isLogoAttachment: Boolean
    get()
    {
        // An attachment counts as the logo only when its name matches the localized form of the
        // logo name.
        return name == LogoAttachmentView.logoAttachmentName.localized
    }

/**
 * The app-name row of the editor: the account logo (tap to change it), the app name input and, when
 * the typed name matches another template, the offer to switch to it.
 */
class AppNameView(context: Context) : EditorItemView(context, R.layout.editor_app_name_view) {
    private var onAppNameChanged: (() -> Unit)? = null

    init {
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                onAppNameChanged?.invoke()
            }
        })
    }

    /**
     * A stored logo (logoBytes) wins; otherwise the logo of the identifier's template or of the
     * typed name is shown.
     */
    fun bind(identifier: String, entry: SecretFieldEntry, logoBytes: ByteArray, isEditing: Boolean) {
        bind(entry, isEditing)
        val customLogo = AttachmentInfo.makeImage(logoBytes)?.let { BitmapDrawable(resources, it) }
        setPreferredLogo(customLogo ?: LogoHelper.getLogo(context, identifier.ifEmpty { entry.value }))
        hideChangeTemplateButton()
    }

    fun setPreferredLogo(logo: Drawable?) {
        findViewById<ImageView>(R.id.logoImageView).setImageDrawable(logo)
    }

    fun showChangeTemplateButton(template: SecureTemplate) {
        val name = if (template.isDefault()) TemplateFieldNames.account else template.localizedName
        findViewById<TextView>(R.id.changeTemplateTextView).text = context.getString(R.string.changeTemplateTo, name.localized)
        // A template the free plan does not allow carries the pro badge; tapping it offers the upgrade.
        findViewById<ImageView>(R.id.proButtonImageView).visibility =
            if (UserPlan.current.isAllowApp(template.identifier)) GONE else VISIBLE
        findViewById<View>(R.id.changeTemplateLayout).visibility = VISIBLE
    }

    fun hideChangeTemplateButton() {
        findViewById<View>(R.id.changeTemplateLayout).visibility = GONE
    }

    fun setOnAppNameChanged(listener: () -> Unit) {
        onAppNameChanged = listener
    }

    override var value: String
        get() = super.value
        set(value) {
            setText(value)
        }
}
