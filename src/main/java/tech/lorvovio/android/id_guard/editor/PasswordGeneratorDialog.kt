/*
 * Bottom-sheet editor for password generation options whose widgets are the only store of the
 * options being edited; editorOptions reads them back into a PasswordOptions on each access.
 * Initial options come from the entry's own options if present, otherwise from the all-passwords
 * options. They are loaded before any listener is attached, so loading triggers no save or
 * regeneration. Later changes go through onOptionsChanged, which saves where the two save switches
 * direct, then regenerates, hands the password to onGeneratePassword and rates it with a
 * PasswordChecker. Symbol and emoji selections are strings kept in text views and drawn as
 * clickable character tags.
 */
package tech.lorvovio.android.id_guard.editor

import android.widget.TextView
import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.TagView
import tech.lorvovio.android.id_guard.model.Config
import tech.lorvovio.android.id_guard.model.PasswordHelper
import tech.lorvovio.android.id_guard.model.PasswordOptions
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.utils.Log

/**
 * Sets a string resource and a colour resource in one call. The argument order is (string,
 * colour), the reverse of the pairs PasswordChecker returns.
 */
fun TextView.setText(text: Int, color: Int) {
    setText(text)
    setTextColor(ContextCompat.getColor(context, color))
}

/**
 * UI for editing password options and generating a new password
 *
 * @param context the UI context
 * @param entry the password entry being edited
 */
class PasswordGeneratorDialog(context: Context, val entry: SecretFieldEntry) :
    AutoLockBottomSheetDialog(context) {

    companion object {
        private val logTag = PasswordGeneratorDialog::class.simpleName
    }

    /**
     * Must be assigned before any option change or generate click, since generatePassword calls it
     * and reading an unassigned lateinit throws.
     */
    lateinit var onGeneratePassword: (String) -> Unit

    // The password options saved with this entry, might be null
    private var thisPasswordOptions: PasswordOptions?
        get() = entry.getPasswordOptions()
        set(value) {
            // Writing null removes the entry's saved options. hasSavedPasswordOptions reads this
            // same field, while the getter goes through getPasswordOptions.
            entry.savedPasswordOptions = value
        }
    private val hasSavedPasswordOptions: Boolean
        get() = entry.savedPasswordOptions != null

    // The password options saved for ALL future new entries, falling back to the stored preferences, then [PasswordOptions.default]
    private var allPasswordsOptions: PasswordOptions
        get() {
            return Config.allPasswordsOptions ?: getAllPasswordOptionsInPreference() ?: PasswordOptions.default
        }
        set(value) {
            // Only Config is written; the password-options preferences read by the getter are left
            // unchanged.
            Config.allPasswordsOptions = value
        }

    /**
     * Rebuilt from the widgets on every access, so each read queries the views again. The length
     * is parsed with toInt from the length text view, which this class fills only with numbers.
     */
    val editorOptions: PasswordOptions
        get() = PasswordOptions(
            findViewById<SwitchCompat>(R.id.numberSwitch)!!.isChecked,
            findViewById<SwitchCompat>(R.id.letterSwitch)!!.isChecked,
            editorSymbols,
            editorEmojis,
            findViewById<SwitchCompat>(R.id.allowAASwitch)!!.isChecked,
            findViewById<TextView>(R.id.passwordLengthTextView)!!.text.toString().toInt())

    private fun makeCharacterView(char: Char): TagView {
        val view = TagView.make(context, char.toString())
        view.findViewById<TextView>(R.id.tagNameTextView).typeface = Typeface.MONOSPACE
        return view
    }

    /**
     * Kept as a field so updateSymbolView can detach and reattach it. Checking selects the full
     * symbol set; unchecking clears every symbol.
     */
    private val allSymbolsCheckboxListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        updateSymbols(if (isChecked) " !\"#\$%'()*+,-./:;<=>?@[\\]^_`{|}~" else "")
    }

    /**
     * setContentView must run first for findViewById to find the widgets. setupOptions runs before
     * the listeners below are attached, so filling the widgets neither saves options nor generates
     * a password.
     */
    init {
        setContentView(R.layout.editor_password_generator)

        setupOptions()

        // Only checking saves; unchecking leaves the all-passwords options as they were.
        findViewById<SwitchCompat>(R.id.saveForAllPasswordsSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                allPasswordsOptions = editorOptions
            }
        }

        findViewById<SwitchCompat>(R.id.saveForThisPasswordSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            // the all-passwords switch is disabled while this entry keeps its own options
            thisPasswordOptions = if (isChecked) editorOptions else null
            findViewById<SwitchCompat>(R.id.saveForAllPasswordsSwitch)!!.isEnabled = !isChecked
        }

        findViewById<SwitchCompat>(R.id.numberSwitch)!!.setOnCheckedChangeListener { _, _ ->
            onOptionsChanged()
        }

        findViewById<SwitchCompat>(R.id.letterSwitch)!!.setOnCheckedChangeListener { _, _ ->
            onOptionsChanged()
        }

        // Turning symbols on selects the default subset, not the full set offered by the
        // all-symbols checkbox; turning them off empties the selection.
        findViewById<SwitchCompat>(R.id.symbolSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            updateSymbols(if (isChecked) "~!@#\$%^&_+:<>?-=;',./" else "")
        }

        findViewById<SwitchCompat>(R.id.emojiSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            updateEmojis(if (isChecked) "\u00a9\u00ae\u2648\u2649\u264a\u264b\u264c\u264d\u264e\u264f\u2650\u2651\u2652\u2653\u3297\u3299" else "")
        }

        findViewById<SwitchCompat>(R.id.allowAASwitch)!!.setOnCheckedChangeListener { _, _ ->
            onOptionsChanged()
        }

        // Length moves in steps of one within minPasswordLength..maxPasswordLength, and each step
        // saves the options and regenerates through onOptionsChanged.
        findViewById<AppCompatImageButton>(R.id.plusButton)!!.setOnClickListener {
            if (editorOptions.length < PasswordOptions.maxPasswordLength) {
                findViewById<TextView>(R.id.passwordLengthTextView)!!.text = (editorOptions.length + 1).toString()
                onOptionsChanged()
            }
        }

        findViewById<AppCompatImageButton>(R.id.minusButton)!!.setOnClickListener {
            if (editorOptions.length > PasswordOptions.minPasswordLength) {
                findViewById<TextView>(R.id.passwordLengthTextView)!!.text = (editorOptions.length - 1).toString()
                onOptionsChanged()
            }
        }

        // Opens the symbol editor overlay, which stays open until its close button sets it GONE.
        findViewById<AppCompatImageButton>(R.id.editSymbolButton)!!.setOnClickListener {
            findViewById<ConstraintLayout>(R.id.symbolEditorLayout)!!.visibility = View.VISIBLE
        }

        findViewById<AppCompatImageButton>(R.id.editEmojiButton)!!.setOnClickListener {
            findViewById<ConstraintLayout>(R.id.emojiEditorLayout)!!.visibility = View.VISIBLE
        }

        findViewById<MaterialButton>(R.id.generateButton)!!.setOnClickListener {
            generatePassword()
        }

        // swallow clicks on the editor overlay
        findViewById<ConstraintLayout>(R.id.symbolEditorLayout)!!.setOnClickListener {

        }

        findViewById<CheckBox>(R.id.allSymbolsCheckbox)!!.setOnCheckedChangeListener(allSymbolsCheckboxListener)

        // Restores the same default subset that the symbol switch selects.
        findViewById<MaterialButton>(R.id.resetDefaultSymbolButton)!!.setOnClickListener {
            updateSymbols("~!@#\$%^&_+:<>?-=;',./")
        }

        findViewById<MaterialButton>(R.id.closeSymbolEditorButton)!!.setOnClickListener {
            findViewById<ConstraintLayout>(R.id.symbolEditorLayout)!!.visibility = View.GONE
        }

        // Consumes clicks on the emoji overlay, as is done for the symbol overlay.
        findViewById<ConstraintLayout>(R.id.emojiEditorLayout)!!.setOnClickListener {

        }

        // Selects every emoji or none, mirroring the all-symbols checkbox.
        findViewById<CheckBox>(R.id.allEmojisCheckbox)!!.setOnCheckedChangeListener { _, isChecked ->
            updateEmojis(if (isChecked) "\u00a9\u00ae\u2648\u2649\u264a\u264b\u264c\u264d\u264e\u264f\u2650\u2651\u2652\u2653\u3297\u3299" else "")
        }

        findViewById<MaterialButton>(R.id.closeEmojiEditorButton)!!.setOnClickListener {
            findViewById<ConstraintLayout>(R.id.emojiEditorLayout)!!.visibility = View.GONE
        }
    }

    /**
     * Per-entry options win: they are loaded and the all-passwords switch is disabled. The
     * save-this switch is checked only if the entry actually holds savedPasswordOptions. Otherwise
     * the all-passwords options are loaded and both switches keep their layout state.
     */
    private fun setupOptions() {
        Log.d(logTag, "this password options $thisPasswordOptions")
        Log.d(logTag, "all passwords options $allPasswordsOptions")
        if (thisPasswordOptions != null) {
            setupOptions(thisPasswordOptions!!)
            findViewById<SwitchCompat>(R.id.saveForThisPasswordSwitch)!!.isChecked = hasSavedPasswordOptions
            findViewById<SwitchCompat>(R.id.saveForAllPasswordsSwitch)!!.isEnabled = false
            return
        }
        setupOptions(allPasswordsOptions)
    }

    /**
     * Uses the View variants rather than updateSymbols or updateEmojis, so loading neither saves
     * nor regenerates.
     */
    private fun setupOptions(options: PasswordOptions) {
        findViewById<SwitchCompat>(R.id.numberSwitch)!!.isChecked = options.useNumber
        findViewById<SwitchCompat>(R.id.letterSwitch)!!.isChecked = options.useLetter
        updateSymbolView(options.symbols)
        updateEmojiView(options.emojis)
        findViewById<SwitchCompat>(R.id.allowAASwitch)!!.isChecked = options.allowAA
        findViewById<TextView>(R.id.passwordLengthTextView)!!.text = options.length.toString()
    }

    /**
     * Per-entry saving takes precedence. The all-passwords options are written only when that
     * switch is on and the per-entry one is off; with both off, nothing is stored.
     */
    private fun saveOptions() {
        if (findViewById<SwitchCompat>(R.id.saveForThisPasswordSwitch)!!.isChecked) {
            thisPasswordOptions = editorOptions
        } else if (findViewById<SwitchCompat>(R.id.saveForAllPasswordsSwitch)!!.isChecked) {
            allPasswordsOptions = editorOptions
        }
    }

    /**
     * Redraws the symbol selection, then saves and regenerates.
     */
    private fun updateSymbols(allSymbols: String) {
        updateSymbolView(allSymbols)
        onOptionsChanged()
    }

    /**
     * The symbol text view is the single record of the selection and is read back by
     * editorSymbols.
     */
    private fun updateSymbolView(allSymbols: String) {
        findViewById<SwitchCompat>(R.id.symbolSwitch)!!.isChecked = allSymbols.isNotEmpty()

        findViewById<TextView>(R.id.symbolCharactersTextView)!!.text = allSymbols

        // The checkbox listener is removed while its state is set. Otherwise setting it unchecked,
        // e.g. when one symbol is missing, would call updateSymbols("") and wipe the selection.
        findViewById<CheckBox>(R.id.allSymbolsCheckbox)!!.setOnCheckedChangeListener(null)
        findViewById<CheckBox>(R.id.allSymbolsCheckbox)!!.isChecked = " !\"#\$%'()*+,-./:;<=>?@[\\]^_`{|}~".all { it in allSymbols }
        findViewById<CheckBox>(R.id.allSymbolsCheckbox)!!.setOnCheckedChangeListener(allSymbolsCheckboxListener)

        // already selected symbols
        findViewById<FlexboxLayout>(R.id.selectedSymbolsLayout)!!.removeAllViews()
        // Selected tags render active and remove their character when clicked.
        allSymbols.forEach { char ->
            makeCharacterView(char).apply {
                render(true)
                onTagClicked = { removeSymbol(char) }
                this@PasswordGeneratorDialog.findViewById<FlexboxLayout>(R.id.selectedSymbolsLayout)!!.addView(this)
            }
        }

        // symbols that haven't been selected
        val other = " !\"#\$%'()*+,-./:;<=>?@[\\]^_`{|}~".filterNot { allSymbols.contains(it) }
        findViewById<FlexboxLayout>(R.id.otherSymbolsLayout)!!.removeAllViews()
        // Characters of the full set not yet selected, in that set's order, render inactive and
        // append themselves when clicked.
        other.forEach { char ->
            makeCharacterView(char).apply {
                render(false)
                onTagClicked = { addSymbol(char) }
                this@PasswordGeneratorDialog.findViewById<FlexboxLayout>(R.id.otherSymbolsLayout)!!.addView(this)
            }
        }
    }

    private val editorSymbols: String
        get() = findViewById<TextView>(R.id.symbolCharactersTextView)!!.text?.toString() ?: ""

    private fun removeSymbol(char: Char) {
        // Removes every occurrence of the character, e.g. "a#b" minus '#' gives "ab".
        val newAllSymbols = editorSymbols.filterNot { it == char }
        updateSymbols(newAllSymbols)
    }

    private fun addSymbol(char: Char) {
        // Appends at the end, so the selection keeps click order: "#!" plus '@' gives "#!@".
        val newAllSymbols = editorSymbols + char
        updateSymbols(newAllSymbols)
    }

    /**
     * Emoji counterpart of updateSymbols: redraw, then save and regenerate.
     */
    private fun updateEmojis(allEmojis: String) {
        updateEmojiView(allEmojis)
        onOptionsChanged()
    }

    private fun updateEmojiView(allEmojis: String) {
        // The switch follows the selection and is on whenever any emoji is selected.
        findViewById<SwitchCompat>(R.id.emojiSwitch)!!.isChecked = allEmojis.isNotEmpty()

        findViewById<TextView>(R.id.emojiCharactersTextView)!!.text = allEmojis

        // already selected character
        findViewById<FlexboxLayout>(R.id.selectedEmojisLayout)!!.removeAllViews()
        // Selected emoji tags remove themselves on click, and the unselected ones drawn below
        // append themselves.
        allEmojis.forEach { char ->
            makeCharacterView(char).apply {
                render(true)
                onTagClicked = { removeEmoji(char) }
                this@PasswordGeneratorDialog.findViewById<FlexboxLayout>(R.id.selectedEmojisLayout)!!.addView(this)
            }
        }

        // other supported character
        val other = "\u00a9\u00ae\u2648\u2649\u264a\u264b\u264c\u264d\u264e\u264f\u2650\u2651\u2652\u2653\u3297\u3299".filterNot { allEmojis.contains(it) }
        findViewById<FlexboxLayout>(R.id.otherEmojisLayout)!!.removeAllViews()
        other.forEach { char ->
            makeCharacterView(char).apply {
                render(false)
                onTagClicked = { addEmoji(char) }
                this@PasswordGeneratorDialog.findViewById<FlexboxLayout>(R.id.otherEmojisLayout)!!.addView(this)
            }
        }
    }

    private val editorEmojis: String
        get() = findViewById<TextView>(R.id.emojiCharactersTextView)!!.text?.toString() ?: ""

    /**
     * Same append and remove rules as addSymbol and removeSymbol.
     */
    private fun addEmoji(char: Char) {
        val newAllEmojis = editorEmojis + char
        updateEmojis(newAllEmojis)
    }

    private fun removeEmoji(char: Char) {
        val newAllEmojis = editorEmojis.filterNot { it == char }
        updateEmojis(newAllEmojis)
    }

    /**
     * Generate a new password and display it in the dialog
     */
    private fun generatePassword() {
        // An empty result means the length is below the minimum, so nothing is shown, reported or
        // rated.
        val passwordText = generateNewPassword()
        if (passwordText.isEmpty()) {
            // nothing to generate
            return
        }
        findViewById<TextView>(R.id.generatedPasswordTextView)!!.text = passwordText

        // The caller receives the password before its strength is known.
        onGeneratePassword(passwordText)

        // Passwords of 6 or fewer characters get a blank placeholder instead of a rating.
        if (editorOptions.length <= 6) {
            findViewById<TextView>(R.id.passwordStrengthTextView)!!.text = " "
            return
        }

        // Shows the checking message in the poor colour until the result arrives.
        findViewById<TextView>(R.id.passwordStrengthTextView)!!.setText(R.string.checkingPassword, R.color.poorPasswordColor)
        // No account text is passed, so only entropy decides the rating of a generated password.
        checker.startCheck(passwordText, emptyList()) { thePassword, result ->
            if (thePassword == passwordText) {
                findViewById<TextView>(R.id.passwordStrengthTextView)!!.visibility = View.VISIBLE
                // The result pair is (colour, message), hence the swapped arguments to setText.
                findViewById<TextView>(R.id.passwordStrengthTextView)!!.setText(result.second, result.first)
            }
        }
    }

    /**
     * Public so PasswordView can generate without opening the dialog. It applies the current
     * editor options but neither displays nor rates the result.
     */
    fun generateNewPassword(): String {
        if (editorOptions.length < PasswordOptions.minPasswordLength) {
            // ignore short passwords
            return ""
        }
        return PasswordHelper.generate(editorOptions)
    }

    /**
     * Options are saved even when numbers and letters are both off, but a password is generated
     * only if at least one of them is on.
     */
    private fun onOptionsChanged() {
        saveOptions()
        if (findViewById<SwitchCompat>(R.id.numberSwitch)!!.isChecked || findViewById<SwitchCompat>(R.id.letterSwitch)!!.isChecked) {
            generatePassword()
        }
    }

    override fun show() {
        super.show()

        // Clears any rating left from an earlier showing.
        findViewById<TextView>(R.id.passwordStrengthTextView)!!.text = " "
    }

    /**
     * Initialised after the init block, in declaration order. init only attaches listeners, so
     * nothing reaches the checker before it exists.
     */
    private val checker = PasswordChecker(context)
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the worker thread; a later check would create a new executor through checkNext.
        checker.shutdown()
    }

    /**
     * Only updates the displayed text; it neither calls onGeneratePassword nor rates the password.
     */
    fun setPassword(password: String) {
        findViewById<TextView>(R.id.generatedPasswordTextView)!!.text = password
    }

    /**
     * Reads the password options stored in the "password-options" shared preferences.
     *
     * @return null if no password length is stored
     */
    private fun getAllPasswordOptionsInPreference(): PasswordOptions? {
        // The stored booleans select the default symbol and emoji sets, and allowAA is always
        // true.
        val prefs = context.getSharedPreferences("password-options", Context.MODE_PRIVATE)
        return prefs?.let {
            val useDigits = prefs.getBoolean("useDigits", PasswordOptions.default.useNumber)
            val useLetters = prefs.getBoolean("useLetters", PasswordOptions.default.useLetter)
            val symbols = if (prefs.getBoolean("useSymbols", false)) "~!@#\$%^&_+:<>?-=;',./" else ""
            val emojis = if (prefs.getBoolean("useEmojis", false)) "\u00a9\u00ae\u2648\u2649\u264a\u264b\u264c\u264d\u264e\u264f\u2650\u2651\u2652\u2653\u3297\u3299" else ""
            val passwordLength = prefs.getInt("passwordLength", PasswordOptions.default.length)
            // Returns null when passwordLength is missing or 0, 0 being getInt's default here, so
            // the caller falls back to PasswordOptions.default. For example, preferences holding
            // only useDigits yield null.
            PasswordOptions(useDigits, useLetters, symbols, emojis, true, passwordLength).takeIf {
                prefs.getInt("passwordLength", 0) != 0
            }
        }
    }
}
