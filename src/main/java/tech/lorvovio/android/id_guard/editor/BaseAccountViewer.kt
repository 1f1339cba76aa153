/*
 * Shows one account read-only, building its form from the account and revision fields. Callers set
 * account, and revision when a past one is shown, then call reloadFormView, which clears the
 * section layouts and runs makeFormView; configuration changes repeat that rebuild. makeFormView
 * fills the title, app name, logo, non-empty basic, advanced and custom fields, tags, timeline and
 * document sections. Attachment fields get click handlers that open AttachmentViewer with the
 * account's plain attachment data. With no account, a non-cancelable dialog finishes the activity.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder

open class BaseAccountViewer : BaseActivity() {
    lateinit var id: String
    /**
     * Null means no past revision is shown; showTimeline and the document section both check this.
     */
    var revision: String? = null
    var account: AccountItem? = null

    /**
     * Resolved from the account identifier on every access, so it throws if account is still null.
     */
    private val template
        get() = KnownApps.getTemplate(account!!.identifier)

    private val documents
        get() = template.documents.toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithActionBar(R.layout.account_viewer_activity, R.id.toolbar)

        // With no key listener the two fields take no typed input, keeping the header read-only.
        findViewById<TextInputEditText>(R.id.titleTextView).keyListener = null
        findViewById<TextInputEditText>(R.id.appNameTextView).keyListener = null

        // Clips the logo drawable to the view's background outline.
        findViewById<ImageView>(R.id.logoImageView).clipToOutline = true
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        reloadFormView()
    }

    protected fun reloadFormView() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ViewAccountItem.getTemplateName(account?.identifier ?: "")

        // makeFormView only appends views, so without clearing, each rebuild (for example on
        // rotation) would duplicate every entry.
        this.findViewById<LinearLayout>(R.id.basicSectionLayout).removeAllViews()
        this.findViewById<LinearLayout>(R.id.customSectionLayout).removeAllViews()
        this.findViewById<LinearLayout>(R.id.advancedSectionLayout).removeAllViews()
        this.findViewById<LinearLayout>(R.id.documentSectionLayout).removeAllViews()

        makeFormView()
    }

    private fun makeFormView() {
        // Local copy lets the null check smart-cast for the rest of the method.
        val account = account
        if (account == null) {
            makeAlertDialogBuilder(R.string.accountNotAvailable, 0).setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> finish() }
                .show()
            return
        }

        if (account.title.isNotEmpty()) {
            this.findViewById<TextInputEditText>(R.id.titleTextView).setText(account.title)
            this.findViewById<TextInputLayout>(R.id.titleInputLayout).visibility = View.VISIBLE
        }

        this.findViewById<TextInputEditText>(R.id.appNameTextView).setText(account.appName)
        this.findViewById<TextInputLayout>(R.id.appNameInputLayout).hint =
            TemplateField.getAppNameField(account.identifier).getHintOrName().localized

        val view = this.findViewById<ImageView>(R.id.logoImageView)
        view.setImageDrawable(LogoHelper.getAccountLogo(this, account, true))

        // Add basic section
        account.plainBasic.filter { it.data.isNotEmpty() }.forEach {
            this.findViewById<LinearLayout>(R.id.basicSectionLayout).addView(makeView(it))
        }

        // Add advanced section
        account.plainAdvanced.filter { it.data.isNotEmpty() }.forEach {
            this.findViewById<LinearLayout>(R.id.advancedSectionLayout).addView(makeView(it))
        }

        if (account.tags.isNotEmpty()) {
            val view = EditorTagsView(this, null)
            view.bind(account.tags, listOf(), isEditing = false)
            this.findViewById<LinearLayout>(R.id.advancedSectionLayout).addView(view)
        }

        // Add custom section
        if (account.plainCustom.filter { it.data.isNotEmpty() }.isNotEmpty()) {
            this.findViewById<TextView>(R.id.customSectionHeader).visibility = View.VISIBLE
            this.findViewById<LinearLayout>(R.id.customSectionLayout).visibility = View.VISIBLE
        }

        account.plainCustom.filter { it.data.isNotEmpty() }.forEach {
            val viewToAdd = makeView(it)
            this.findViewById<LinearLayout>(R.id.customSectionLayout).addView(viewToAdd)
            // Replaces the click handler set in makeView with one holding the data fetched now; if
            // no data is found here, makeView's handler stays and retries the lookup on each tap.
            trySetupAttachmentViewer(viewToAdd)
        }

        // Timeline is only shown when not viewing a past revision
        showTimeline()

        // Add document section
        if (this.documents.isNotEmpty() || revision == null) {
            findViewById<LinearLayout>(R.id.documentSectionLayout).visibility = View.VISIBLE

            for (section in documents) {
                // Inflated against the section layout so its layout params apply, but attachToRoot
                // is false and the view is added explicitly next.
                val sectionView = LayoutInflater.from(this).inflate(
                    R.layout.editor_document_section_layout,
                    this.findViewById(R.id.documentSectionLayout),
                    false
                ) as LinearLayout
                findViewById<LinearLayout>(R.id.documentSectionLayout).addView(sectionView)
                sectionView.findViewById<TextView>(R.id.documentFieldHeader).text =
                    section.name.localized

                for (document in section.documents) {
                    sectionView.findViewById<LinearLayout>(R.id.documentListLayout).addView(
                        DocumentView(this, document)
                    )
                }
            }
        }
    }

    private fun onClickAttachment(view: AttachmentItemView) {
        val descriptor = view.attachmentInfo ?: return
        // Looked up at tap time; a missing descriptor or missing data makes the tap do nothing.
        val data = account!!.getPlainAttachment(descriptor.identifier) ?: return
        val intent = AttachmentViewer.makeIntent(this, descriptor, data, false)
        this.startActivity(intent)
    }

    private fun makeView(entry: SecretFieldEntry): EditorItemView {
        val view = makeFieldView(entry, false)
        if (view is AttachmentItemView) {
            view.onClick = {
                onClickAttachment(it)
            }
        }
        return view
    }

    private fun showTimeline() {
        // Needs both a current view and at least one entry in the head revision's list; the
        // section is never hidden here, only reset by the layout's own default.
        if (this.revision == null && account!!.headRevision.revision.revisionsList.size > 0) {
            this.findViewById<LinearLayout>(R.id.timelineSectionLayout).visibility = View.VISIBLE
        }
    }

    private fun trySetupAttachmentViewer(view: View) {
        if (view !is AttachmentItemView) {
            return
        }

        val descriptor = view.attachmentInfo ?: return
        val data = account!!.getPlainAttachment(descriptor.identifier) ?: return

        view.onClick = {
            val intent = AttachmentViewer.makeIntent(this, descriptor, data, false)
            this.startActivity(intent)
        }
    }
}
