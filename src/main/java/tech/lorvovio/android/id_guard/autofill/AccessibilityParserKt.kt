/*
 * Adds two helpers to accessibility nodes: one reads a browser's address-bar text through the view
 * id that Browsers gives for the node's package, and one builds a single-line summary of a node's
 * attributes for debug logs.
 */
@file:JvmName("AccessibilityParserKt")

package tech.lorvovio.android.id_guard.autofill

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.RequiresApi

val AccessibilityNodeInfo.url: String?
    get() {
        // Only the first match is used; with no match the getter returns null, so parseUrlAndHttps
        // returns early and keeps its previous url.
        val urlNode = findAccessibilityNodeInfosByViewId(
            Browsers.getUrlEditTextId(packageName.toString())
        ).firstOrNull() ?: return null
        return urlNode.text.toString()
    }

@get:RequiresApi(Build.VERSION_CODES.R)
val AccessibilityNodeInfo.contentString: String
    @SuppressLint("NewApi")
    get() {
        var info = ""
        info += "className ${className} ${packageName}, "
        // never put the content of a password field into the output
        info += "text ${if (isPassword) "***" else text}, "
        info += "content ${contentDescription}, "
        info += "hints $hintText, "
        info += "tooltip $tooltipText, "
        info += "pane title ${paneTitle}, "
        info += "input type $inputType, "
        info += "window id $windowId, "
        info += "view id $viewIdResourceName, "
        info += "editable $isEditable, "
        info += "enabled $isEnabled, "
        info += "focused $isFocused, "
        info += "password $isPassword, "
        info += "visible $isVisibleToUser, "
        info += "children $childCount, "
        // getBoundsInScreen fills the new Rect in place; the summary then prints left and top
        // followed by width and height, not right and bottom.
        val rect = Rect().also { getBoundsInScreen(it) }
        info += "rect [${rect.left}, ${rect.top} - ${rect.width()}, ${rect.height()}], "
        return info
    }
