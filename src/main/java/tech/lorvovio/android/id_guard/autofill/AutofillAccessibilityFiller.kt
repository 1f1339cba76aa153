/*
 * Writes a user name and a password into the input nodes of an accessibility tree by setting their
 * text. The public fill parses the tree with AccessibilityParser, stops if the URL it reports
 * differs from the expected one, and then writes userName into every user-name node and password
 * into every password node through the private overload.
 */
package tech.lorvovio.android.id_guard.autofill

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import tech.lorvovio.android.id_guard.utils.Log

object AutofillAccessibilityFiller {
    private val tag = "AutofillAccessibilityFiller"

    fun fill(
        root: AccessibilityNodeInfo,
        url: String,
        userName: String?,
        password: String?,
        shouldFocus: Boolean
    ) {
        val parser = AccessibilityParser(root)
        parser.parse()
        // Exact string comparison; on any difference, nothing is filled.
        if (url != parser.url) {
            Log.e(tag, "filling url $url is not available, now ${parser.url}")
            return
        }
        Log.d(
            tag, "filling $userName for ${root.packageName} $url"
        )
        for (i in parser.userNameNodes) {
            fill(i, userName, shouldFocus)
        }
        for (i in parser.passwordNodes) {
            fill(i, password, shouldFocus)
        }
    }

    private fun fill(node: AccessibilityNodeInfo, text: String?, shouldFocus: Boolean) {
        // A null value leaves that group of nodes untouched, so a password can be filled without a
        // user name.
        if (text == null) {
            return
        }

        if (shouldFocus) {
            // 填充前先让节点获得焦点
            node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        }
        val arguments = Bundle()
        arguments.putString(
            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
            text
        )
        // A failed set-text action is only logged, and the remaining nodes are still filled.
        if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
            Log.e(tag, "failed to fill ${node.contentString}")
        }

    }
}
