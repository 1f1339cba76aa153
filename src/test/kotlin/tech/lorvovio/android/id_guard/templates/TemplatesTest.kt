/*
 * read() writes CSV text to one file in the app's cache and parses it with CsvPasswordFileReader,
 * so the header line alone selects the layout. The tests cover Chrome, Safari and Myki headers,
 * plus one header that matches none. The other tests call KnownApps and AccountProfileManager
 * directly, once for a bundled template and once for upgrading v0 profile data.
 */
package tech.lorvovio.android.id_guard.templates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.CsvPasswordFileReader
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.key
import tech.lorvovio.android.id_guard.model.profiles.AccountProfileManager
import java.io.File

/**
 * The rules the import, restore and editor jobs rest on in the template layer: which CSV layout a
 * header selects, the bundled templates KnownApps loads, and the upgrade of old profile data.
 */
@RunWith(RobolectricTestRunner::class)
class TemplatesTest {
    private fun read(text: String): List<PlainAccount> {
        // Each call overwrites the same file, so no test sees another test's rows.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "passwords.csv")
        file.writeText(text)
        return CsvPasswordFileReader(file).read()
    }

    private fun PlainAccount.basicValues() = basic.map { it.key to it.value }

    @Test
    fun aChromeRowWithoutUrlTakesItsNameAsAppName() {
        // With the url field empty, the name fills appName and the title stays empty.
        val account = read("name,url,username,password\nMy router,,admin,pw-1\n").single()
        assertEquals("My router", account.appName)
        assertEquals("", account.title)
        assertEquals(listOf(FieldKey.UserName to "admin", FieldKey.Password to "pw-1"), account.basicValues())
    }

    @Test
    fun aSafariRowKeepsItsTitleAndOneTimePassword() {
        val otp = "otpauth://totp/mail?secret=JBFHX9CSUMMI2IFV"
        // In this layout the URL becomes appName and Title becomes the title; Notes and OTPAuth go
        // to custom fields, with the OTP first.
        val account = read("Title,URL,Username,Password,Notes,OTPAuth\nMail,https://mail.example.org,carol,pw-3,memo,$otp\n").single()
        assertEquals("https://mail.example.org", account.appName)
        assertEquals("Mail", account.title)
        assertEquals(listOf(FieldKey.OneTimePassword to otp, FieldKey.Note to "memo"), account.custom.map { it.key to it.value })
    }

    @Test
    fun aMykiRowIsMadeWithTheTemplateOfItsUrl() {
        // The url picks the apple.com template, so identifier is apple.com, and additionalInfo
        // ends up as a note among the custom fields.
        val account = read("nickname,url,username,password,additionalInfo,twofaSecret,status,tags\n" +
            "Work,https://www.apple.com,dave,pw-4,extra,,active,\n").single()
        assertEquals("apple.com", account.identifier)
        assertEquals("Work", account.title)
        assertEquals(listOf(FieldKey.UserName to "dave", FieldKey.Password to "pw-4"), account.basicValues())
        assertTrue(account.custom.any { it.key == FieldKey.Note && it.value == "extra" })
    }

    @Test
    fun aHeaderOfNoKnownLayoutGivesNoAccounts() {
        // An unknown header gives an empty list rather than an exception.
        assertEquals(emptyList<PlainAccount>(), read("site,login,secret\nexample.com,eve,pw-5\n"))
    }

    @Test
    fun aBundledTemplateIsFoundByWebsiteWithItsReferencedFields() {
        // A subdomain URL still finds the apple.com template.
        val template = KnownApps.getTemplate("https://appleid.apple.com")
        assertEquals("apple.com", template.identifier)
        assertEquals(listOf(FieldKey.UserName, FieldKey.Password), template.basic.map { it.key })
        // the "password" ref took its name from the common password field
        assertEquals("Password", template.basic[1].fieldName?.localized)
    }

    @Test
    fun anOldAppleAccountsUserNameMovesToTheAppleIdField() {
        // upgradeToEntries takes plain values and secret bytes as separate maps, plus the version
        // they were stored with, which is v0 here.
        val groups = AccountProfileManager.getAccountProfile("apple.com").upgradeToEntries(
            mapOf("appName" to "Apple", "userName" to "me@example.com"),
            mapOf("password" to "pw-6".toByteArray()),
            AccountProfileVersion.v0.value
        )
        assertEquals(listOf(FieldKey.UserName to "me@example.com", FieldKey.Password to "pw-6"),
            groups.basic.map { it.key to it.value })
    }
}
