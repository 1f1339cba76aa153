package tech.lorvovio.android.id_guard.autofill

import android.app.assist.AssistStructure
import android.os.Bundle
import android.view.ViewStructure
import android.view.autofill.AutofillValue
import java.util.Arrays

/**
 * Debug text for a value, e.g. "[type=text, value=abc]"; a value of none of the four kinds gives
 * "[type=]".
 */
private fun getContentString(autofillValue: AutofillValue?): String {
    if (autofillValue == null) {
        return "null"
    }
    val buffer = StringBuilder()
    buffer.append("[type=")
    when {
        autofillValue.isText -> buffer.append("text").append(", value=" + autofillValue.textValue)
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
 * Writes the tag followed by "name=value;" for each attribute, e.g. "input|type=password;".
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
 * The values are fetched with the Bundle's raw getter, so each one prints via its own toString.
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
 * fields that are null print as "null".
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
    buffer.append("${node.text} text, ")
    buffer.append("${node.webDomain} domain, ")
    buffer.append("${node.importantForAutofill} important, ")
    buffer.append("${node.textIdEntry} textIdEntry, ")
    buffer.append("${node.webScheme} webScheme, ")
    return buffer.toString()
}
