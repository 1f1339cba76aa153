/*
 * Walks an autofill AssistStructure once, during construction, and records which text inputs look
 * like user-name, email, phone or password fields, along with the page's web domain and scheme and
 * any HTML submit button. The init block runs parse, which skips activities listed in blacklist.
 * Otherwise it visits every window's view tree depth first through parseNode and detectViewNode,
 * appending (node, hint) pairs to autofillNodes in visit order. The computed properties then read
 * that list: the last password pair, plus the pair just before it, become the fields to save, and
 * their hints are OR-ed into a save type. Each construction also overwrites the shared companion
 * field lastParsedInfo.
 */
package tech.lorvovio.android.id_guard.autofill

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.os.Bundle
import android.service.autofill.SaveInfo.SAVE_DATA_TYPE_ADDRESS
import android.service.autofill.SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD
import android.service.autofill.SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS
import android.service.autofill.SaveInfo.SAVE_DATA_TYPE_PASSWORD
import android.service.autofill.SaveInfo.SAVE_DATA_TYPE_USERNAME
import android.text.InputType
import android.view.View
import android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE
import android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY
import android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH
import android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR
import android.view.View.AUTOFILL_HINT_CREDIT_CARD_NUMBER
import android.view.View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE
import android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS
import android.view.View.AUTOFILL_HINT_PASSWORD
import android.view.View.AUTOFILL_HINT_PHONE
import android.view.View.AUTOFILL_HINT_POSTAL_ADDRESS
import android.view.View.AUTOFILL_HINT_POSTAL_CODE
import android.view.View.AUTOFILL_HINT_USERNAME
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import java.time.Instant
import java.util.Arrays
import tech.lorvovio.android.id_guard.utils.Log

class AssistStructureParser(
    private val autofillStructure: AssistStructure,
    val isManual: Boolean
) {
    /**
     * Filled only during parse, in depth-first visit order. The hint is always one of PASSWORD,
     * EMAIL_ADDRESS, PHONE or USERNAME, and a node is added at most once because detectViewNode
     * returns after its first match. findLast and autoSaveFields depend on this order.
     */
    val autofillNodes = mutableListOf<Pair<ViewNode, String>>()
    var packageName: String = autofillStructure.activityComponent.packageName
    /**
     * Taken from the first visited node with a non-empty domain and never changed after that; an
     * empty string means no web content was found.
     */
    var webDomain = ""
    /**
     * Updated by any node with a non-blank scheme until webDomain is set, so it can come from an
     * earlier node than the domain.
     */
    var webScheme = ""
    /**
     * If several submit inputs exist, the last one visited is kept.
     */
    var submitNode: ViewNode? = null

    /**
     * These word sets are matched as case-insensitive substrings, so "email" also hits
     * "userEmailField".
     */
    private val emailUserNameWords = setOf("email", "\u90ae\u7bb1")
    private val phoneUserNameWords = setOf("phone", "mobile", "\u624b\u673a", "\u7535\u8bdd")
    private val otherUserNameWords = setOf(
        "account", "login", "identifier", "username",
        "\u7528\u6237\u540d", "\u8d26\u53f7", "\u5e10\u53f7", "\u8d26\u6237", "\u5e10\u6237", "\u4f1a\u5458"
    )
    /**
     * isAutofillNode checks these after explicit autofill hints but before the positive words. A
     * hint containing "code" therefore rejects the node even if it also contains "login".
     */
    private val nonUserNameWords = setOf(
        "search", "lookup", "\u641c\u7d22", "\u67e5\u627e", "key", "code",
        "captcha", "verification", "verify", "\u9a8c\u8bc1\u7801", "company", "subject", "title", "instruction",
        "full name", "first name", "last name", "given name", "family name", "\u59d3", "\u540d\u5b57"
    )
    /**
     * Compared against the variation bits alone, so the class bits of the input type play no part.
     */
    private val nonUserNameVariations = setOf(
        InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
        InputType.TYPE_TEXT_VARIATION_FILTER,
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_PHONETIC,
        InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
    )
    private val passwordAutofillHints = setOf(AUTOFILL_HINT_PASSWORD)
    private val passwordCommonWords = hashSetOf("password", "\u5bc6\u7801")

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every field that
     * parse reads must be declared above this block. userNameHintTypes below is read only by
     * getters, after construction.
     */
    init {
        parse()

        val parsedInfo = LastParsedInfo(packageName, webScheme, webDomain, Instant.now())
        lastParsedInfo = parsedInfo
        Log.d("autofill", parsedInfo.toString())
    }

    private val userNameHintTypes = setOf(AUTOFILL_HINT_EMAIL_ADDRESS, AUTOFILL_HINT_PHONE, AUTOFILL_HINT_USERNAME)

    val isWebRequest get() = webDomain.isNotEmpty()

    val isFillingUserName get() = autofillNodes.any { userNameHintTypes.contains(it.second) }

    val isFillingPassword get() = autofillNodes.any { it.second == AUTOFILL_HINT_PASSWORD }

    /**
     * Example: hints [USERNAME, EMAIL, PASSWORD] give last-password index 2, so the result is the
     * EMAIL and PASSWORD pairs. [PASSWORD] gives index 0 and just that pair. With no password,
     * every node is returned. The pair before the password may itself be a password, such as a
     * confirmation field.
     */
    val autoSaveFields: List<Pair<ViewNode, String>>
        get() {
            val index = autofillNodes.indexOfLast { it.second == AUTOFILL_HINT_PASSWORD }
            return when (index) {
                -1 -> autofillNodes
                0 -> listOf(autofillNodes[index])
                else -> listOf(autofillNodes[index - 1], autofillNodes[index])
            }
        }

    /**
     * Takes the last matching node, which need not be the node that autoSaveFields picks.
     */
    val userNameField get() = autofillNodes.findLast { userNameHintTypes.contains(it.second) }?.first

    val passwordField get() = autofillNodes.findLast { it.second == AUTOFILL_HINT_PASSWORD }?.first

    /**
     * OR-s the SaveInfo flag for each chosen hint; for example [USERNAME, PASSWORD] gives
     * SAVE_DATA_TYPE_USERNAME or SAVE_DATA_TYPE_PASSWORD. Hints not listed add 0.
     */
    val autoSaveType: Int
        get() {
            return autoSaveFields.fold(0) { value, element ->
                value or when (element.second) {
                    AUTOFILL_HINT_EMAIL_ADDRESS -> {
                        SAVE_DATA_TYPE_EMAIL_ADDRESS
                    }
                    AUTOFILL_HINT_USERNAME, AUTOFILL_HINT_PHONE -> {
                        SAVE_DATA_TYPE_USERNAME
                    }
                    AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH,
                    AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE,
                    AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY,
                    AUTOFILL_HINT_CREDIT_CARD_NUMBER,
                    AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE,
                    AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR -> {
                        SAVE_DATA_TYPE_CREDIT_CARD
                    }
                    AUTOFILL_HINT_PASSWORD -> {
                        SAVE_DATA_TYPE_PASSWORD
                    }
                    AUTOFILL_HINT_POSTAL_ADDRESS, AUTOFILL_HINT_POSTAL_CODE -> {
                        SAVE_DATA_TYPE_ADDRESS
                    }
                    else -> 0
                }
            }
        }

    /**
     * Each node in autofillNodes passed isAutofillType, which requires an autofill id, so these
     * entries are not null even though the type allows it.
     */
    val autoSaveIds: List<AutofillId?>
        get() {
            return autoSaveFields.map { it.first.autofillId }
        }

    val autoSaveUserName: CharSequence?
        get() {
            return getAutoSaveValue(userNameHintTypes)
        }

    val autoSavePassword: CharSequence?
        get() {
            return getAutoSaveValue(setOf(AUTOFILL_HINT_PASSWORD))
        }

    /**
     * Searches all of autofillNodes, not just autoSaveFields, and takes the first match in visit
     * order whose text is non-empty. The !! holds because the filter before it kept only nodes
     * with a text value.
     */
    private fun getAutoSaveValue(types: Set<String>) =
        autofillNodes
            .filter { types.contains(it.second) }
            .filter { it.first.autofillValue?.isText == true }
            .firstOrNull { it.first.autofillValue!!.textValue.isNotEmpty() }
            ?.first?.autofillValue?.textValue

    private fun parse() {
        Log.d(logTag, "Parsing structure for ${autofillStructure.activityComponent}")
        if (isInBlacklist(autofillStructure)) {
            Log.d(logTag, "do not parse UI in blacklist ${autofillStructure.activityComponent}")
        } else {
            // Every window is parsed into the same lists, so fields from several windows are
            // merged.
            for (i in 0 until autofillStructure.windowNodeCount) {
                parseNode(autofillStructure.getWindowNodeAt(i).rootViewNode)
            }
        }
    }

    companion object {
        private const val logTag = "AssistStructureParser"

        // Activities that are never parsed; an empty set blocks the whole package
        val blacklist = mapOf(
            "com.xingin.xhs" to setOf("com.xingin.alioth.search.GlobalSearchActivity"),
            "tv.danmaku.bili" to setOf("com.bilibili.search.main.BiliMainSearchActivity"),
            "com.baidu.searchbox" to setOf("com.baidu.browser.search.LightSearchActivity"),
            "com.tmall.wireless" to setOf("com.tmall.wireless.module.search.searchinput.input.activity.TMSearchInputActivity"),
            "com.ss.android.article.news" to setOf("com.android.bytedance.search.SearchActivity"),
            "com.sina.weibo" to setOf("com.sina.weibo.page.SearchResultActivity"),
            "com.taobao.taobao" to setOf("com.taobao.search.searchdoor.SearchDoorActivity"),
            "com.jingdong.app.mall" to setOf("com.jd.lib.search.view.Activity.SearchActivity"),
            "com.xunmeng.pinduoduo" to setOf("com.xunmeng.pinduoduo.activity.NewPageActivity"),
            "com.sec.android.app.popupcalculator" to setOf(),
            "com.zhihu.android" to setOf("com.zhihu.android.app.ui.activity.HostActivity"),
            "com.linguee.linguee" to setOf("com.linguee.linguee.MainActivity"),
            "com.tencent.mm" to setOf("com.tencent.mm.plugin.fts.ui.FTSAddFriendUI"),
        )

        /**
         * Matched by exact class name, so a subclass with another name counts only if its
         * autofillType is text.
         */
        private val editTextClasses = setOf(
            "android.widget.EditText",
            "android.widget.AutoCompleteTextView",
            "android.widget.ExtractEditText",
            "android.widget.MultiAutoCompleteTextView"
        )

        fun isEditTextClass(className: CharSequence?) = className in editTextClasses

        /**
         * Overwritten by each construction with that parse's package, scheme, domain and time,
         * even when the activity was blacklisted and nothing was parsed.
         */
        var lastParsedInfo: LastParsedInfo? = null
    }

    /**
     * Example: for a package mapped to an empty set, any activity is blocked; for a package mapped
     * to one class, only that activity is blocked. Unlisted packages are never blocked.
     */
    private fun isInBlacklist(structure: AssistStructure): Boolean {
        val blockedActivities = blacklist[structure.activityComponent.packageName] ?: return false
        return blockedActivities.isEmpty() || blockedActivities.contains(structure.activityComponent.className)
    }

    /**
     * Recursion depth equals the depth of the view tree.
     */
    private fun parseNode(viewNode: ViewNode) {
        Log.d(logTag, "parsing node ${getContentString(viewNode)}")
        detectViewNode(viewNode)

        for (i in 0 until viewNode.childCount) {
            val childNode = viewNode.getChildAt(i)
            parseNode(childNode)
        }
    }

    /**
     * The domain is captured before any early return, so nodes that are not inputs can still
     * supply it. The submit check comes first, so a submit input is never recorded as a field. The
     * password check precedes the user-name check, so a node that matches both counts as a
     * password.
     */
    private fun detectViewNode(viewNode: ViewNode) {
        // web
        if (webDomain.isEmpty()) {
            setWebDomain(viewNode)
        }

        // submit
        if (isSubmit(viewNode)) {
            submitNode = viewNode
            Log.d(
                logTag,
                "submit node ${getContentString(viewNode.htmlInfo)} detected. type ${
                    getMaskedInputType(viewNode)
                } variation ${
                    getMaskedInputTypeVariation(viewNode)
                }"
            )
            return
        }

        if (!isAutofillType(viewNode)) {
            return
        }

        // A node visited before any domain was found is compared with an empty webDomain, so it
        // never mismatches.
        if (isMismatchedDomain(viewNode.webDomain, webDomain)) {
            Log.w(
                logTag,
                "It's not safe to fill site with mismatched domain ${viewNode.webDomain} | $webDomain"
            )
            return
        }

        // password
        if (isPassword(viewNode)) {
            autofillNodes.add(Pair(viewNode, AUTOFILL_HINT_PASSWORD))
            Log.d(
                logTag,
                "password node ${viewNode.autofillId} detected. type ${
                    getMaskedInputType(viewNode)
                } variation ${getMaskedInputTypeVariation(viewNode)}"
            )
            return
        }

        // username
        val action = parseUserNameType(viewNode)
        if (action != null) {
            autofillNodes.add(Pair(viewNode, action))
            Log.d(
                logTag,
                "username node ${viewNode.autofillId} detected $action. type ${
                    getMaskedInputType(viewNode)
                } variation ${
                    getMaskedInputTypeVariation(viewNode)
                }"
            )
        }
    }

    /**
     * The comparison is exact, so "login.a.com" and "a.com" count as mismatched. An empty or null
     * value on either side gives false. The non-short-circuit and evaluates all three terms.
     */
    private fun isMismatchedDomain(domain1: String?, domain2: String?): Boolean =
        (!domain1.isNullOrEmpty()) and (!domain2.isNullOrEmpty()) and (domain1 != domain2)

    /**
     * Only HTML inputs can match; a node without htmlInfo or without an autofill id gives false.
     */
    private fun isSubmit(node: ViewNode): Boolean {
        node.autofillId ?: return false

        return node.htmlInfo?.attributes?.any { isSubmit(it.first, it.second) } ?: false
    }

    /**
     * The key must be exactly "type", while the value is compared case-insensitively, so
     * type=SUBMIT matches.
     */
    private fun isSubmit(key: String, value: String?): Boolean {
        if (key != "type") {
            return false
        }

        return "submit".equals(value, ignoreCase = true)
    }

    /**
     * In a manual request, the focused node skips the HTML-type and variation filters and, through
     * isUserName, falls back to USERNAME when nothing else matches.
     */
    private fun parseUserNameType(node: ViewNode): String? {
        if (node.isFocused and isManual) {
            return parseUserNameType(node, true)
        }

        if (node.htmlInfo != null) {
            // Compared case-sensitively here, unlike isHtmlPassword, so type="Email" is rejected.
            // A missing type attribute counts as the empty string and is accepted.
            val validHtmlInputTypes = setOf("", "email", "number", "tel", "text")
            val inputType = node.htmlInfo?.attributes?.firstOrNull { it.first == "type" }?.second

            if (!validHtmlInputTypes.contains(inputType ?: "")) {
                return null
            }
        }

        if (getMaskedInputTypeVariation(node) in nonUserNameVariations) {
            Log.d(logTag, "NOT a username variation ${getMaskedInputTypeVariation(node)}")
            return null
        }

        return parseUserNameType(node, false)
    }

    /**
     * The first branch that matches decides the hint. Input-type checks come before hints and
     * words, so a TYPE_CLASS_PHONE field whose hint contains "email" yields PHONE.
     */
    private fun parseUserNameType(node: ViewNode, isUserName: Boolean): String? {
        return when {
            isInputType(node, InputType.TYPE_CLASS_TEXT,
                arrayOf(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
            ) -> {
                AUTOFILL_HINT_EMAIL_ADDRESS
            }
            isInputType(node, InputType.TYPE_CLASS_PHONE, null) -> {
                AUTOFILL_HINT_PHONE
            }
            isAutofillNode(node, setOf(AUTOFILL_HINT_EMAIL_ADDRESS), emailUserNameWords, nonUserNameWords) -> {
                AUTOFILL_HINT_EMAIL_ADDRESS
            }
            isAutofillNode(node, setOf(AUTOFILL_HINT_PHONE), phoneUserNameWords, nonUserNameWords) -> {
                AUTOFILL_HINT_PHONE
            }
            isAutofillNode(node, setOf(AUTOFILL_HINT_USERNAME), otherUserNameWords, nonUserNameWords) -> {
                AUTOFILL_HINT_USERNAME
            }
            isUserName -> {
                AUTOFILL_HINT_USERNAME
            }
            else -> null
        }
    }

    /**
     * A null variations array accepts any variation of the class, while an empty array would
     * accept none.
     */
    private fun isInputType(node: ViewNode, typeClass: Int, variations: Array<Int>?): Boolean {
        if (getMaskedInputType(node) != typeClass) {
            return false
        }

        return variations?.any { it == getMaskedInputTypeVariation(node) } ?: true
    }

    /**
     * Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) masks to class 0x1, and the
     * variation mask below gives 0x80.
     */
    private fun getMaskedInputType(viewNode: ViewNode): Int {
        return viewNode.inputType and InputType.TYPE_MASK_CLASS
    }

    private fun getMaskedInputTypeVariation(viewNode: ViewNode): Int {
        return viewNode.inputType and InputType.TYPE_MASK_VARIATION
    }

    /**
     * For the one package named in isParentsHelperApp, its own rules replace the general ones
     * entirely.
     */
    private fun isPassword(viewNode: ViewNode): Boolean {
        if (isParentsHelperApp()) {
            return detectPasswordForParentsHelper(viewNode)
        }

        return isInputType(viewNode, InputType.TYPE_CLASS_NUMBER, arrayOf(InputType.TYPE_NUMBER_VARIATION_PASSWORD))
                || isInputType(viewNode, InputType.TYPE_CLASS_TEXT, arrayOf(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD))
                || isAutofillNode(viewNode, passwordAutofillHints, passwordCommonWords)
                || isHtmlPassword(viewNode, passwordCommonWords)
    }

    /**
     * A node without htmlInfo passes the tag check and has no type, so it ends in the attribute
     * scan, which is false with no attributes. Example: <input type="text" name="user_password">
     * is not excluded, is not type password, and matches "password" in its name attribute, so the
     * result is true.
     */
    private fun isHtmlPassword(node: ViewNode, commonWords: Set<String>): Boolean {
        val tag = node.htmlInfo?.tag
        if (tag != null && tag.lowercase() != "input") {
            return false
        }

        val inputType = node.htmlInfo?.attributes?.firstOrNull { it.first.equals("type", true) }

        if (inputType?.second?.lowercase() in setOf("button", "checkbox", "color", "date", "datetime-local", "file", "hidden", "image", "month", "number", "radio", "range", "reset", "search", "submit", "tel", "time", "url", "week", "email")) {
            return false
        }

        if (inputType?.second?.lowercase() == "password") {
            return true
        }

        return node.htmlInfo?.attributes?.any { hasAutofill(it.first, it.second, commonWords) } ?: false
    }

    // This app labels its user name field with a password-like id, so it is special-cased
    private fun detectPasswordForParentsHelper(node: ViewNode): Boolean {
        // These two exclusions run before any password check, so they override the input-type
        // tests as well.
        if (node.idEntry == "et_name") {
            return false
        }

        if (node.hint?.contains("\u5e10\u53f7") == true) {
            return false
        }

        // These are the general checks, except that the keyword set also contains et_pwd, matched
        // against the hint, the id entry and any HTML attribute value.
        return isInputType(node, InputType.TYPE_CLASS_NUMBER, arrayOf(InputType.TYPE_NUMBER_VARIATION_PASSWORD))
                || isInputType(node, InputType.TYPE_CLASS_TEXT, arrayOf(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD))
                || isAutofillNode(node, passwordAutofillHints, passwordCommonWords + "et_pwd")
                || isHtmlPassword(node, passwordCommonWords)
    }

    private fun isParentsHelperApp(): Boolean = packageName == "com.jzzs.ParentsHelper"

    /**
     * An explicit autofill hint wins over the excludes. Excludes are tested only on the hint and
     * the id entry, while the positive words are also tested on the value of every HTML attribute,
     * whatever its key.
     */
    private fun isAutofillNode(node: ViewNode, standardHints: Set<String>, commonWords: Set<String>, excludes: Set<String> = setOf()): Boolean {
        if (standardHints.hasAutofillHint(node.autofillHints)) {
            return true
        }

        if (excludes.containsWord(node.hint) || excludes.containsWord(node.idEntry)) {
            return false
        }

        return commonWords.containsWord(node.hint)
                || commonWords.containsWord(node.idEntry)
                || (node.htmlInfo?.attributes?.any { commonWords.containsWord(it.second) } ?: false)
    }

    /**
     * Needs an exact, case-sensitive hint string, unlike the substring word matching.
     */
    private fun Set<String>.hasAutofillHint(autofillHints: Array<String>?): Boolean =
        autofillHints?.any { this.contains(it) } ?: false

    /**
     * Case-insensitive substring test; a null or empty hint never matches.
     */
    private fun Set<String>.containsWord(hint: String?): Boolean {
        if (hint.isNullOrEmpty()) {
            return false
        }

        return this.any { hint.contains(it, true) }
    }

    /**
     * Only these attribute keys count, compared case-sensitively, so "Name" is ignored.
     */
    private fun hasAutofill(key: String, value: String?, words: Set<String>): Boolean {
        if (key !in listOf("id", "name", "label", "placeholder")) {
            return false
        }

        return words.containsWord(value)
    }

    /**
     * A node needs an autofill id and either a text autofill type or one of the known edit-text
     * class names.
     */
    private fun isAutofillType(node: ViewNode): Boolean {
        node.autofillId ?: return false

        return node.autofillType == View.AUTOFILL_TYPE_TEXT || isEditTextClass(node.className)
    }

    private fun setWebDomain(node: ViewNode) {
        if (node.webDomain.isNullOrEmpty().not()) {
            webDomain = node.webDomain
        }

        if (node.webScheme?.isNotBlank() == true) {
            webScheme = node.webScheme
        }
    }
}

/**
 * Debug text for a value, e.g. "[type=toggle, value=true]"; text values are left out, since they
 * may be passwords ("[type=text]"). A value of none of the four kinds gives "[type=]".
 */
private fun getContentString(autofillValue: AutofillValue?): String {
    if (autofillValue == null) {
        return "null"
    }
    val buffer = StringBuilder()
    buffer.append("[type=")
    when {
        autofillValue.isText -> buffer.append("text")
        autofillValue.isDate -> buffer.append("date" + ", value=" + autofillValue.dateValue)
        autofillValue.isToggle -> buffer.append(
            "toggle" + ", value=" + autofillValue.toggleValue
        )
        autofillValue.isList -> buffer.append("list" + ", value=" + autofillValue.listValue)
    }
    buffer.append(']')
    return buffer.toString()
}

/**
 * Example output: "input|type=text;name=user;". Attribute values are printed as they are.
 */
private fun getContentString(info: ViewStructure.HtmlInfo?): String {
    if (info == null) {
        return "null"
    }
    val buffer = StringBuilder()
    buffer.append(info.tag + "|")
    info.attributes?.forEach {
        buffer.append(it.first + "=" + it.second + ";")
    }

    return buffer.toString()
}

/**
 * Example output: "a=1,b=x,", with a comma after every entry, the last one included.
 */
private fun getContentString(bundle: Bundle?): String {
    if (bundle == null) {
        return "null"
    }
    val buffer = StringBuilder()
    for (key in bundle.keySet()) {
        buffer.append(key + "=" + bundle[key] + ",")
    }
    return buffer.toString()
}


/**
 * Builds one line of debug text listing most properties of the node, each followed by a label;
 * fields that are null print as "null". The node's text and text value are left out, since they
 * may be passwords.
 */
private fun getContentString(node: AssistStructure.ViewNode): String {
    val buffer = StringBuilder()
    buffer.append("${node.alpha}|${node.isOpaque}|${node.visibility} alpha, ")
    buffer.append("${node.autofillHints?.run { Arrays.toString(this) }}|${node.hint} hints, ")
    buffer.append("${node.autofillId} fill id, ")
    buffer.append("${node.autofillOptions} options, ")
    buffer.append("${node.autofillType} autofillType, ")
    buffer.append("${node.autofillValue?.run { getContentString(this) }} autofillValue, ")
    buffer.append("${node.childCount} children, ")
    buffer.append("${node.className} className, ")
    buffer.append("${node.contentDescription} content, ")
    buffer.append("${node.elevation} elevation, ")
    buffer.append("${getContentString(node.extras)} extras, ")
    buffer.append("${node.left}|${node.top}|${node.width} * ${node.height} size, ")
    buffer.append("${getContentString(node.htmlInfo)} html, ")
    buffer.append("${node.id}|${node.idEntry}|${node.idPackage}|${node.idType} id info, ")
    buffer.append("${node.inputType} input type, ")
    buffer.append("${node.isFocusable}|${node.isAccessibilityFocused}|${node.isFocused}|${node.isActivated}|${node.isAssistBlocked} accessibility, ")
    buffer.append("${node.isCheckable}|${node.isChecked} checked, ")
    buffer.append("${node.isClickable}|${node.isContextClickable}|${node.isLongClickable} clickable, ")
    buffer.append("${node.isEnabled}|${node.isSelected} enabled, ")
    buffer.append("${node.localeList} locale, ")
    buffer.append("${node.webDomain} domain, ")
    buffer.append("${node.importantForAutofill} important, ")
    buffer.append("${node.textIdEntry} textIdEntry, ")
    buffer.append("${node.webScheme} webScheme, ")
    return buffer.toString()
}
