/*
 * Shows a bundled document in a WebView with JavaScript turned off, and keeps the toolbar title in
 * step with the page title. The path arrives as an intent extra built by makeIntent. Both the
 * first load and every link the user taps go through loadUrl. Non-file URLs are handed to
 * tryStartActivity as an ACTION_VIEW intent. File URLs load only under the allowed asset prefixes,
 * and any other file URL shows a short placeholder. Back steps through the WebView history before
 * leaving the activity.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar

import tech.lorvovio.android.id_guard.utils.tryStartActivity

class DocumentViewerActivity : BaseActivity() {

    companion object {
        /**
         * The path is stored under the documentPath key, and onCreate reads it back from there.
         */
        fun makeIntent(context: Context?, path: String): Intent {
            return Intent(context, DocumentViewerActivity::class.java)
                    .putExtra(documentPath, path)

        }

        const val documentPath = "url"

        private val allowedFilePaths = arrayOf(
                "file:///android_asset/zh",
                "file:///android_asset/en")

        fun isAllowFilePath(url: String): Boolean {
            if (allowedFilePaths.any { url.startsWith(it) }) {
                return true
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.document_viewer_activity, R.id.toolbar)
        findViewById<WebView>(R.id.webView).webChromeClient = object  : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                findViewById<Toolbar>(R.id.toolbar).title = title
            }
        }
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the link itself, so every navigation
            // runs through loadUrl's checks.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                loadUrl(url, view)
                return true
            }
        }

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = false

        intent.getStringExtra(documentPath)?.let {
            loadUrl(it, findViewById(R.id.webView))
        }
    }

    private fun loadUrl(url: String, webView: WebView) {
        // The scheme is checked first, so an https link leaves the app while a file link is
        // filtered by the allow list.
        if (!url.startsWith("file:///")) {
            tryStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else if (isAllowFilePath(url)) {
            webView.loadUrl(url)
        } else {
            webView.loadData("404", null, null)
        }
    }

    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
            finish()
        }
    }
}
