package tech.lorvovio.android.id_guard.autofill

import android.view.accessibility.AccessibilityNodeInfo
import java.time.Instant
import tech.lorvovio.android.id_guard.utils.Log

/**
 * Parse the view hierarchy to extract username, password views and http scheme
 */
class AccessibilityParser(
    private val root: AccessibilityNodeInfo
) {

    val packageName = root.packageName.toString()

    internal var url = ""
    internal var scheme = ""
    var userNameNodes: MutableList<AccessibilityNodeInfo> = mutableListOf()
    var passwordNodes: MutableList<AccessibilityNodeInfo> = mutableListOf()
    internal var time: Long = 0

    val chromeSecureEn = "is secure"
    val chromeInsecureEn = "is not secure"
    val chromeSecureZh = "连接是安全的"
    val chromeInsecureZh = "连接不安全"
    val edgeSecureZh = "连接安全"
    val huaweiSecureZh = "连接已加密"
    val huaweiSecureEn = "Connection secure"
    val huaweiInsecureEn = "Connection not secure"
    val secureContent = setOf(
        chromeSecureEn, chromeSecureZh, edgeSecureZh,
        huaweiSecureEn, huaweiSecureZh
    )
    val insecureContent = setOf(
        chromeInsecureEn, chromeInsecureZh, huaweiInsecureEn
    )

    /**
     * Focused username nodes come before focused password nodes; with nothing focused, the first
     * username node found in tree order wins, then the first password node. Null when both lists
     * are empty.
     */
    val targetNode: AccessibilityNodeInfo?
        get() {
            // prefer a focused node, otherwise the first detected one
            val userNameNode = userNameNodes.filter { it.isFocused }
            val passwordNode = passwordNodes.filter { it.isFocused }
            val focusedNodes = userNameNode + passwordNode
            if (focusedNodes.isNotEmpty()) {
                return focusedNodes.first()
            }
            return (userNameNodes + passwordNodes).firstOrNull()
        }

    fun parse() {
        try {
            // Fresh lists on each call so a repeated parse does not keep nodes from an earlier
            // pass.
            userNameNodes = mutableListOf()
            passwordNodes = mutableListOf()
            parseFillingNodes(root)
            // Runs after the node walk; url and scheme keep their old values when no browser rule
            // matches or the URL node is absent.
            parseUrlAndHttps()
            // Set only when parsing finishes; a NullPointerException skips it and leaves time
            // unchanged.
            time = Instant.now().epochSecond
            Log.d(tag, "parsing web site $url")
        } catch (e: NullPointerException) {
            Log.e(tag, "error in AccessibilityParser.parse", e)
        }
    }

    private fun parseFillingNodes(node: AccessibilityNodeInfo, layer: Int = 0) {
        val space = "  ".repeat(layer)
        Log.d(tag, space + " " + node.contentString)
        // parse node
        if (isUserNameNode(node)) {
            Log.d(tag, "username detected")
            // Username is checked first, so a node is never put in both lists.
            userNameNodes.add(node)
        } else if (isPasswordNode(node)) {
            Log.d(tag, "password detected")
            passwordNodes.add(node)
        } else if (isWebViewNode(node)) {
            Log.d(tag, "web view detected")
        }
        // One failing child stops the walk of its later siblings only; nodes already collected
        // stay.
        try {
            // parse child
            for (i in 0 until node.childCount) {
                val childNode = node.getChild(i) ?: continue
                parseFillingNodes(childNode, layer + 1)
            }
        } catch (e: IllegalStateException) {
            Log.e(tag, "failed to parse node", e)
        }
    }

    private fun isWebViewNode(node: AccessibilityNodeInfo): Boolean {
        val className = node.className ?: return false
        return className.contains("webkit") || className.contains("WebView", ignoreCase = true)
    }

    private fun isUserNameNode(node: AccessibilityNodeInfo): Boolean {
        // The browser address bar is an editable text field and would otherwise count as a
        // username.
        if (isUrlNode(node)) return false
        if (!AssistStructureParser.isEditTextClass(node.className)) return false
        return !node.isPassword

    }

    private fun isUrlNode(node: AccessibilityNodeInfo): Boolean {
        return node.viewIdResourceName == Browsers.getUrlEditTextId(packageName)
    }

    private fun isPasswordNode(node: AccessibilityNodeInfo): Boolean {
        if (isUrlNode(node)) return false
        return node.isEditable && node.isPassword
    }

    /**
     * Get the URL node and parse to see if HTTPs is used
     * For chrome, get it from:
     *  1. the URL bar, text of the node
     *  2. ImageView for HTTPs lock/warning, content description of the node
     */
    private fun parseUrlAndHttps() {
        if (packageName in Browsers.chromeBrowserNames) {
            parseConnectionStatus("com.android.chrome:id/location_bar_status_icon")
            // The status icon is read before the URL, so scheme can be set even when the URL node
            // is missing.
            url = root.url ?: return
        } else if (packageName in Browsers.edgeBrowserNames) {
            parseConnectionStatus("com.microsoft.emmx:id/location_bar_status_icon")
            url = root.url ?: return
        } else if (packageName in Browsers.firefoxBrowserNames) {
            url = root.url ?: return
        } else if (packageName == "com.android.browser") {
            // it is Huawei browser
            parseHuaweiBrowserUrlAndHttps()
        }
    }

    /**
     * Extract URL and HTTPs status for Huawei browser when the layout is like below:
     *  ...
     *  ImageView: contentDescription = "Connection not secure"
     *  EditText: contentDescription = "www.site.example"
     */
    private fun parseHuaweiBrowserUrlAndHttps() {
        val isSecureNode = root.findAccessibilityNodeInfosByViewId(
            "com.android.browser:id/location_bar_icon"
        ).firstOrNull() ?: return
        // Without a child there is no icon to read, so neither scheme nor url is set.
        if (isSecureNode.childCount == 0) return
        val imageView = isSecureNode.getChild(0) ?: return
        detectConnectionEncryption(imageView)

        // Get ImageView location to search it's neighbours
        val statusBar = isSecureNode.parent
        // The icon container's position among its siblings locates the URL field, which sits right
        // after it.
        val index = (0 until statusBar.childCount).find {
            statusBar.getChild(it) == isSecureNode
        } ?: return

        // Huawei status bar contains Image (security), Edit Text (URL), ...
        val editText = statusBar.getChild(index + 1) ?: return
        // Huawei keeps the URL in the content description, not in the text.
        url = editText.contentDescription.toString()
    }

    /**
     * Find the connection status icon by its view id and detect the encryption from it
     */
    private fun parseConnectionStatus(viewId: String) {
        val statusNode = root.findAccessibilityNodeInfosByViewId(viewId).firstOrNull() ?: return
        detectConnectionEncryption(statusNode)
    }

    /**
     * Parse node to detect encryption
     * For Chrome, Edge and Huawei
     */
    private fun detectConnectionEncryption(node: AccessibilityNodeInfo) {
        val content = node.contentDescription ?: return
        // Secure phrases are checked first; insecure ones like "is not secure" do not contain a
        // secure phrase, so the order only matters for text holding both. Text with neither leaves
        // scheme unchanged.
        if (secureContent.any { content.contains(it) }) {
            scheme = "https"
        } else if (insecureContent.any { content.contains(it) }) {
            scheme = "http"
        }
    }

    companion object {
        val tag = "AccessibilityParser"
    }
}
