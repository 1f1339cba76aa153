/*
 * Covers the rest of the editor's jobs: bulk tagging on the list, logos, attachments, the template
 * switch, generator options and the viewer's menu. Each test starts from a launched program with
 * an unlocked vault. System parts the program calls out to are faked in place. PickedImages
 * answers the picker's metadata query, while the image bytes are registered with Robolectric's
 * content resolver. An installed package with an icon is added to the shadow package manager.
 * Screens started for a result are completed by hand through receiveResult, or by Vault.back,
 * which passes results down the stack.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.lorvovio.android.id_guard.AddToTagActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TagView
import tech.lorvovio.android.id_guard.model.AccountTag
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.start.Host
import tech.lorvovio.android.id_guard.editor.Vault.settle
import tech.lorvovio.android.id_guard.editor.Vault.tap
import tech.lorvovio.android.id_guard.editor.Vault.texts
import tech.lorvovio.android.id_guard.editor.Vault.views

/** The system's photo picker as the editor's image chooser sees it: one PNG row (its bytes are registered with the resolver). */
class PickedImages : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers every query with the same single row, whatever the URI, projection or selection,
     * giving the MIME type and display name. The bytes themselves come from the stream registered
     * with the resolver, not from this provider.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf("image/png", "dot.png")) }
    override fun getType(uri: Uri) = "image/png"
    /**
     * Writes are not supported: insert returns no URI, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * More editor jobs from the program's start: tags added in bulk, logos and attachments, the
 * template switch, the generator's saved options and the viewer's menu.
 */
@RunWith(RobolectricTestRunner::class)
class MoreEditorJobsTest {
    @Before
    fun unlock() = Vault.unlocked()

    /**
     * The cast fails if plus opens anything other than the editor.
     */
    private fun newAccountEditor() = tap(Host.launch(), R.id.addAccountButton) as AccountEditor

    /**
     * Opens the generator from the editor's only password field and takes the newest dialog to be
     * the generator.
     */
    private fun openGenerator(editor: Activity): PasswordGeneratorDialog {
        tap(editor.views<PasswordView>().single().findViewById<View>(R.id.passwordOptionsButton))
        return ShadowDialog.getLatestDialog() as PasswordGeneratorDialog
    }

    /**
     * The length is compared as shown text, so two dialogs agree when their labels match.
     */
    private fun PasswordGeneratorDialog.length() = findViewById<TextView>(R.id.passwordLengthTextView)!!.text.toString()

    /** Taps the editor's logo and picks one of ChooseAccountLogoDialog's two cards. */
    private fun chooseLogo(editor: AccountEditor, card: Int) {
        tap(editor.views<AppNameView>().single().findViewById<View>(R.id.editLogoButtonView))
        (ShadowDialog.getLatestDialog() as ChooseAccountLogoDialog).findViewById<View>(card)!!.performClick()
        // Settling lets the card's click start the chooser or the picker before the caller follows
        // it.
        settle()
    }

    @Test
    fun tagsAddedInBulkFilterTheList() {
        // None of the three is tagged, so filtering by the favourite tag first hides them all.
        Vault.account("Tagged Mail"); Vault.account("Tagged Shop"); Vault.account("Other Bank")
        val main = Host.launch()
        // Filters the list to the favourite tag by tapping the tag view's inner layout.
        tap(main.views<TagView>().first { it.tagName == AccountTag.favorite.localized }.findViewById<View>(R.id.linearLayout))
        assertFalse(main.texts().contains("Tagged Mail"))

        // More than one view is searched for this id, and only a visible one is tapped.
        val adding = tap(main.views<View>().first { it.id == R.id.addAccountToTagButton && it.isShown }) as AddToTagActivity
        settle()
        // Each tap picks one account row; Other Bank is left out.
        Vault.tapText(adding, "Tagged Mail"); Vault.tapText(adding, "Tagged Shop")
        tap(adding, R.id.doneButton)

        // Back on the list, still filtered by the favourite tag, only the two added accounts may
        // show.
        val shown = Vault.back().texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("Tagged Mail", "Tagged Shop")))
        assertFalse(shown.contains("Other Bank"))
    }

    @Test
    fun anInstalledAppsIconBecomesTheLogo() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // A fake installed package with a label and a small bitmap icon gives the app chooser an
        // entry to list.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; icon = 1; nonLocalizedLabel = "Example Chat" }
        })
        pm.setApplicationIcon("com.example.chat", BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        val editor = newAccountEditor()
        chooseLogo(editor, R.id.useAppLogoCardView)
        val chooser = Host.followStarts() as ChooseAppLogo
        val list = chooser.findViewById<ListView>(R.id.appsListView)
        // The row is found by the package's index in the chooser's own list, and performItemClick
        // picks it as a tap would.
        val position = chooser.allApps.indexOf("com.example.chat")
        list.performItemClick(list, position, position.toLong())
        // Choosing finishes the chooser, and back() must return the very same editor instance.
        assertTrue(Vault.back() === editor)

        // The logo now opens in the viewer instead of offering the choice again.
        assertTrue(tap(editor.views<AppNameView>().single().findViewById<View>(R.id.editLogoButtonView)) is AttachmentViewer)
    }

    @Test
    fun aPickedImageIsViewedSharedAndDeleted() {
        val app = RuntimeEnvironment.getApplication()
        // A 4 by 4 PNG whose exact bytes are later compared with the shared file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = Uri.parse("content://test.picked/images/1")
        // Registers the provider under the authority the picked URI uses, so queries on that URI
        // reach PickedImages.
        Robolectric.buildContentProvider(PickedImages::class.java).create("test.picked")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        val editor = newAccountEditor()
        chooseLogo(editor, R.id.useImageCardView)
        // The picker is started for a result wrapped in a chooser, so the GET_CONTENT intent sits
        // in EXTRA_INTENT.
        val pick = shadowOf(editor).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // Hands the editor the picked URI, as if the user had chosen it.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle()

        val opened = tap(editor.views<AppNameView>().single().findViewById<View>(R.id.editLogoButtonView))
        // turning the phone recreates the viewer, which still shows the image
        val viewer = Host.stack.last { it.get() === opened }.recreate().get() as AttachmentViewer
        assertNotNull(viewer.findViewById<ImageView>(R.id.attachmentImageView).drawable)
        Vault.menu(viewer, R.id.share)
        // Sharing also goes through a chooser, so the ACTION_SEND intent is its EXTRA_INTENT.
        val send = shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI ends in the sharing file's name, and the file holds the picked bytes
        // unchanged.
        assertEquals(viewer.sharingFile!!.name, shared.lastPathSegment)
        assertArrayEquals(png, viewer.sharingFile!!.readBytes())

        // Deleting asks for confirmation; once confirmed, the viewer finishes and back() must
        // return the editor.
        tap(viewer, R.id.deleteAttachmentButton)
        Vault.confirmDialog()
        assertTrue(Vault.back() === editor)
        chooseLogo(editor, R.id.useAppLogoCardView) // the choice is offered again: the logo is gone
        assertTrue(Host.followStarts() is ChooseAppLogo)
    }

    @Test
    fun aKnownAppNameOffersItsTemplate() {
        val editor = newAccountEditor()
        // A name the program knows brings up the template change banner once the posted work has
        // run.
        editor.views<AppNameView>().single().setText("Agricultural Bank of China")
        settle()
        assertTrue(editor.findViewById<View>(R.id.changeTemplateLayout).isShown)
        tap(editor, R.id.changeTemplateOkButton)

        assertFalse(editor.findViewById<View>(R.id.changeTemplateLayout).isShown)
        // After accepting, the banner hides and the fields follow the new template, which here has
        // two user name fields.
        assertEquals(2, editor.views<TextInputView>().count { it.field.key == FieldKey.UserName })
    }

    @Test
    fun generatorOptionsSavedForThisPasswordStayWithTheAccount() {
        val editor = newAccountEditor()
        editor.views<AppNameView>().single().setText("Options Shop")
        val dialog = openGenerator(editor)
        // Saving for this password ties the options to the account being edited.
        dialog.findViewById<SwitchCompat>(R.id.saveForThisPasswordSwitch)!!.isChecked = true
        dialog.findViewById<View>(R.id.plusButton)!!.performClick()
        val length = dialog.length()
        dialog.dismiss()
        // The dialog is dismissed and then the account is saved, so the options go with it.
        tap(editor, R.id.saveAccountButton)

        val viewer = Vault.tapText(Vault.back(), "Options Shop")
        settle()
        // Reopened through the viewer's edit button, the generator must show the same length with
        // the switch still on.
        val again = openGenerator(tap(viewer, R.id.editAccountButton))
        assertEquals(length, again.length())
        assertTrue(again.findViewById<SwitchCompat>(R.id.saveForThisPasswordSwitch)!!.isChecked)
    }

    @Test
    fun generatorOptionsSavedForAllPasswordsApplyToTheNextAccount() {
        val first = openGenerator(newAccountEditor())
        // Saving for all passwords makes the changed length the default for the next new password.
        first.findViewById<SwitchCompat>(R.id.saveForAllPasswordsSwitch)!!.isChecked = true
        first.findViewById<View>(R.id.minusButton)!!.performClick()
        val length = first.length()
        first.dismiss()

        // A second new editor, unrelated to the first, must show the changed length.
        assertEquals(length, openGenerator(newAccountEditor()).length())
    }

    @Test
    fun theViewerMenuAllowsScreenshotsAndTurnsOffAutoLock() {
        Vault.account("Menu Bank")
        val viewer = Vault.tapText(Host.launch(), "Menu Bank")
        settle()
        // The viewer blocks screenshots by default through FLAG_SECURE.
        assertTrue(viewer.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        Vault.menu(viewer, R.id.allowScreenshotMenuItem)
        assertEquals(0, viewer.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        // After this item, 60 s of looper time pass with the passport still loaded and the viewer
        // still on top.
        Vault.menu(viewer, R.id.enableAutoLockMenuItem)
        settle(60_000)
        assertTrue(Passport.main.isLoaded())
        assertTrue(Host.followStarts() === viewer)
        Host.stack.last().pause().stop().destroy() // leaving the screen turns auto-lock back on
    }
}
