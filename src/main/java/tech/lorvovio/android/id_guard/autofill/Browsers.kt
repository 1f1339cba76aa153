/*
 * Catalogues the Android package names of web browsers and builds fully qualified view resource
 * ids from them, in the "package:id/name" form. Single constants each name one package. The sets
 * group packages by browser family or into trustedBrowsers. A private map pairs packages with the
 * resource name of their URL bar, which getUrlEditTextId and the two status-icon constants combine
 * with a package name. Nothing here holds mutable state.
 */
package tech.lorvovio.android.id_guard.autofill

object Browsers {
    /**
     * These compile-time strings feed the const templates further down and also key the private
     * URL-bar map, so a package spelled differently there finds no entry.
     */
    const val chrome = "com.android.chrome"
    const val chromeDev = "com.chrome.dev"
    const val chromeCanary = "com.chrome.canary"
    const val firefox = "org.mozilla.firefox"
    const val firefoxBeta = "org.mozilla.firefox_beta"
    const val firefoxFocus = "org.mozilla.focus"
    const val edge = "com.microsoft.emmx"
    const val edgeBeta = "com.microsoft.emmx.beta"
    const val edgeDev = "com.microsoft.emmx.dev"
    const val edgeCanary = "com.microsoft.emmx.canary"
    const val chromeBeta = "com.chrome.beta"
    const val duckduckgo = "com.duckduckgo.mobile.android"
    /**
     * The same package is listed as a literal under Huawei in trustedBrowsers and maps to the
     * URL-bar resource name "url".
     */
    const val huaweiBrowserPackageName = "com.android.browser"
    const val samsungInternetBrowser = "com.sec.android.app.sbrowser"
    const val samsungInternetBrowserBeta = "com.sec.android.app.sbrowser.beta"

    /**
     * The family sets let a caller test a package against a whole family in one contains call;
     * Chrome covers stable, beta, dev and canary.
     */
    val chromeBrowserNames = setOf(
        chrome, chromeBeta, chromeDev, chromeCanary
    )

    val edgeBrowserNames = setOf(
        edge, edgeBeta, edgeDev, edgeCanary
    )

    val firefoxBrowserNames = setOf(
        firefox, firefoxFocus, firefoxBeta
    )

    val samsungInternetBrowserNames = setOf(
        samsungInternetBrowser, samsungInternetBrowserBeta
    )

    /**
     * Membership is exact string equality and is independent of the family sets; for example,
     * edgeBeta is in edgeBrowserNames but not here.
     */
    val trustedBrowsers = setOf(
        // Mozilla
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.focus",
        // Google
        "com.android.chrome",
        "com.chrome.beta",
        "com.google.android.apps.chrome",
        "com.google.android.apps.chrome_dev",
        // Microsoft
        "com.microsoft.emmx",
        // DuckDuckGo
        "com.duckduckgo.mobile.android",
        // Huawei
        "com.android.browser",
        // Opera
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
        // UCWeb
        "com.UCMobile",
        "com.uc.browser.en",
        // Samsung
        samsungInternetBrowser,
        samsungInternetBrowserBeta,
        // Tencent
        "com.tencent.mtt"
    )

    /**
     * Maps browser package names to the resource id of their URL bar.
     **/
    private val browserUrlEditTextId =
        mapOf(
            "com.android.chrome" to "url_bar",
            "com.chrome.beta" to "url_bar",
            "org.chromium.chrome" to "url_bar",
            "com.microsoft.emmx" to "url_bar",
            "com.android.browser" to "url",
            "com.brave.browser" to "url_bar",
            "com.opera.browser" to "url_field",
            "com.opera.browser.beta" to "url_field",
            "com.opera.mini.native" to "url_field",
            "com.opera.touch" to "addressbarEdit",
            "com.chrome.dev" to "url_bar",
            "com.chrome.canary" to "url_bar",
            "com.google.android.apps.chrome" to "url_bar",
            "com.google.android.apps.chrome_dev" to "url_bar",
            "org.codeaurora.swe.browser" to "url_bar",
            "org.iron.srware" to "url_bar",
            samsungInternetBrowser to "location_bar_edit_text",
            samsungInternetBrowserBeta to "location_bar_edit_text",
            "org.mozilla.firefox" to "mozac_browser_toolbar_url_view",
            "org.mozilla.firefox_beta" to "mozac_browser_toolbar_url_view",
            "org.mozilla.focus" to "mozac_browser_toolbar_url_view",
            "org.mozilla.fenix" to "mozac_browser_toolbar_url_view",
            "org.mozilla.reference.browser" to "mozac_browser_toolbar_url_view",
            "com.ghostery.android.ghostery" to "search_field",
            "org.adblockplus.browser" to "url_bar_title",
            "com.htc.sense.browser" to "title",
            "com.amazon.cloud9" to "url",
            "mobi.mgeek.TunnyBrowser" to "title",
            "com.nubelacorp.javelin" to "enterUrl",
            "com.jerky.browser2" to "enterUrl",
            "com.mx.browser" to "address_editor_with_progress",
            "com.mx.browser.tablet" to "address_editor_with_progress",
            "com.linkbubble.playstore" to "url_text",
            "com.ksmobile.cb" to "address_bar_edit_text",
            "acr.browser.lightning" to "search",
            "acr.browser.barebones" to "search",
            duckduckgo to "omnibarTextInput",
            "mark.via.gp" to "aw",
            "org.bromite.bromite" to "url_bar",
            "com.kiwibrowser.browser" to "url_bar",
            "com.ecosia.android" to "url_bar",
            "com.qwant.liberty" to "url_bar_title",
            "com.UCMobile.intl" to "url_bar"
        )

    /**
     * A template built only from const values is itself constant, giving
     * "com.android.chrome:id/location_bar_status_icon", and the Edge one yields
     * "com.microsoft.emmx:id/location_bar_status_icon".
     */
    const val chromeLocationBarStatusIcon = "$chrome:id/location_bar_status_icon"
    const val edgeLocationBarStatusIcon = "$edge:id/location_bar_status_icon"

    /**
     * Looks the package up in browserUrlEditTextId and prefixes the found name with the package
     * and ":id/", so "org.mozilla.focus" gives
     * "org.mozilla.focus:id/mozac_browser_toolbar_url_view". An unmapped package yields "" instead
     * of null.
     */
    fun getUrlEditTextId(packageName: String): String = browserUrlEditTextId[packageName]?.let {
        "$packageName:id/$it"
    } ?: ""
}
