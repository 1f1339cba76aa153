/*
 * Adds an AssistStructure lookup that finds a view by AutofillId across all windows and returns
 * its text, so fields from an earlier screen can be read.
 */
@file:JvmName("SuperAutofillServiceKt")

package tech.lorvovio.android.id_guard.autofill

import android.app.assist.AssistStructure
import android.view.autofill.AutofillId

fun AssistStructure.getAutofillValue(id: AutofillId): String? {
    // Depth-first search for the view node carrying the given autofill id
    fun findNodeByAutofillId(node: AssistStructure.ViewNode, id: AutofillId): AssistStructure.ViewNode? {
        if (node.autofillId == id) return node
        for (i in 0 until node.childCount) {
            val child = node.getChildAt(i)
            val result = findNodeByAutofillId(child, id)
            if (result != null) return result
        }
        return null
    }

    for (i in 0 until windowNodeCount) {
        val windowNode = getWindowNodeAt(i)
        val rootNode = windowNode.rootViewNode
        val targetNode = findNodeByAutofillId(rootNode, id)
        if (targetNode != null) {
            // The first match ends the search, so a matching node whose value is absent or not
            // text returns null without checking later windows.
            return targetNode.autofillValue?.takeIf { it.isText }?.textValue?.toString()
        }
    }
    return null
}
