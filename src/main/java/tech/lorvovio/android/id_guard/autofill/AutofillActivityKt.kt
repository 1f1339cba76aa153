@file:JvmName("AutofillActivityKt")

package tech.lorvovio.android.id_guard.autofill

import android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS
import android.view.View.AUTOFILL_HINT_PHONE
import android.view.autofill.AutofillValue
import android.webkit.URLUtil
import java.net.URL
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.SecureTemplate
import tech.lorvovio.android.id_guard.model.plain
import tech.lorvovio.android.id_guard.model.unifiedName
import tech.lorvovio.android.id_guard.utils.Log

/**
 * Picks the username entry whose input type suits the hint, or the first entry for other hints.
 * Example: an email hint with no "emailAddress" entry falls back to the account's userName, then
 * to empty text.
 */
fun AccountItem.makeUserNameAutofillValue(type: String): AutofillValue {
    val userNameEntries = getEntries(FieldKey.UserName)
    val entry =
        if (type == AUTOFILL_HINT_EMAIL_ADDRESS) userNameEntries.firstOrNull { it.field.inputType == "emailAddress" }
        else if (type == AUTOFILL_HINT_PHONE) userNameEntries.firstOrNull { it.field.inputType == "phonePad" }
        else userNameEntries.firstOrNull()
    val value = entry?.value ?: this.userName ?: ""
    return AutofillValue.forText(value)
}

/**
 * Passes on an identifier match, then a case-insensitive androidApps match, then fixed pairings
 * keyed on templateIdentifier, for example "microsoft.com" accepts a template identified as
 * "office.com". A template with an empty identifier never matches.
 */
fun SecureTemplate.canFillApp(templateIdentifier: String?, packageName: String): Boolean {
    if (this.identifier.isEmpty()) {
        return false
    }
    // same identifier
    if (this.identifier == templateIdentifier) {
        return true
    }
    // in androidApps
    else if (androidApps.any { it.equals(packageName, ignoreCase = true) }) {
        Log.d("autofill", "- template ${this.identifier} androidApps ${this.androidApps} can fill $packageName")
        return true
    }
    // special cases
    else if (templateIdentifier == "microsoft.com") {
        return this.identifier == "office.com"
    } else if (templateIdentifier == "office.com") {
        return this.identifier == "microsoft.com"
    } else if (templateIdentifier == "aws.amazon.com") {
        return this.identifier == "amazon.com"
    }
    return false
}

/**
 * Same order as canFillApp, but the fixed pairings are keyed on the visited domain, for example
 * "login.live.com" is accepted by the "office.com" template. The last check compares the
 * identifier with the domain through canFillWWW.
 */
fun SecureTemplate.canFillWebsite(templateIdentifier: String?, domain: String): Boolean {
    if (this.identifier.isEmpty()) {
        return false
    }
    // same identifier
    if (this.identifier == templateIdentifier) {
        return true
    }
    // in websites
    else if (websites.any { it.equals(domain, ignoreCase = true) }) {
        Log.d("autofill", "- template ${this.identifier} websites ${this.websites} $domain")
        return true
    }
    // special cases
    else if (domain == "login.microsoftonline.com") {
        return this.identifier == "microsoft.com"
    } else if (domain == "login.live.com") {
        return this.identifier == "office.com"
    } else if (domain == "signin.aws.amazon.com") {
        return this.identifier == "amazon.com"
    }
    // www.
    else if (this.identifier.canFillWWW(domain)) {
        return true
    }
    return false
}

/**
 * fillApps is checked with the domain too, and fillWebsites only matches exactly and
 * case-sensitively; appName then gets the looser www comparison.
 */
fun AccountItem.canFillWebsite(domain: String, templateIdentifier: String?): Boolean {
    // empty website
    if (domain.isBlank()) {
        return false
    }
    // in fillApps
    if (this.fillApps.contains(domain)) {
        Log.d("autofill", "- ${this.appName} fillApps ${this.fillApps} can fill website $domain")
        return true
    }
    // known template
    if (this.getTemplate().canFillWebsite(templateIdentifier, domain)) {
        return true
    }
    // in fillWebsites
    if (this.fillWebsites.contains(domain)) {
        Log.d("autofill", "- ${this.appName} fillWebsites ${this.fillWebsites} can fill $domain")
        return true
    }
    // www.
    if (this.appName.canFillWWW(domain)) {
        return true
    }
    return false
}

/**
 * Checks run in order: the account's fillApps, then its template, then the remembered fillAndroids
 * list.
 */
fun AccountItem.canFillApp(packageName: String, templateIdentifier: String?): Boolean {
    // not an android app
    if (packageName.isBlank()) {
        return false
    }
    // in fillApps
    else if (this.fillApps.contains(packageName)) {
        Log.d("autofill", "- ${this.appName} fillApps ${this.fillApps} can fill app $packageName")
        return true
    }
    // known template
    else if (this.getTemplate().canFillApp(templateIdentifier, packageName)) {
        return true
    }
    // in fillAndroids
    else if (packageName.isNotEmpty() && fillAndroids.contains(packageName)) {
        Log.d("autofill", "- ${this.appName} fillAndroids ${this.fillAndroids} can fill $packageName")
        return true
    }
    return false
}

fun AccountItem.getTemplate(): SecureTemplate {
    return KnownApps.getTemplate(this.unifiedName)
}

fun AccountItem.rememberFillingApp(packageName: String) {
    // Adds the package to fillAndroids in the plain form and saves it, so later canFillApp calls
    // match through that list.
    val plain = this.plain.apply { fillAndroids = fillAndroids + packageName }
    AccountManager.main.updateAccount(this, plain)
}

fun AccountItem.rememberFillingWebsite(domain: String) {
    val plain = this.plain.apply { fillWebsites = fillWebsites + domain }
    AccountManager.main.updateAccount(this, plain)
}

fun String.canFillWWW(domain: String): Boolean {
    // domain as-is
    return if (this.equals(domain, ignoreCase = true)) true
    // www. in title
    else if (
        (this.tryParseHost() ?: this).equals(domain, ignoreCase = true) ||
        (this.tryParseHost() ?: this).removePrefix("www.").equals(domain, ignoreCase = true) ||
        (this.tryParseHost() ?: this).equals(domain.removePrefix("www."), ignoreCase = true)
    ) {
        true
    } else {
        false
    }
}

/**
 * Returns null for null or non-URL text and for any exception thrown by URL, so callers fall back
 * to the raw string.
 */
private fun String?.tryParseHost(): String? {
    return kotlin.runCatching {
        if (!URLUtil.isValidUrl(this))
            null
        else
            URL(this).host
    }.getOrNull()
}

/**
 * Case-insensitive substring search over the known-app localized name, title, appName, userName
 * and tags, with null values skipped.
 */
fun AccountItem.matchQuery(query: String): Boolean {
    val knownApp = KnownApps.getTemplateByIdentifier(this.identifier)
    val knownAppName = knownApp?.localizedName?.getLocalized()
    val texts = listOfNotNull(knownAppName, this.title, this.appName, this.userName)+tags
    return texts.any { it.contains(query, ignoreCase = true) }
}
