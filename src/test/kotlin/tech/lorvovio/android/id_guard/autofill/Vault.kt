/*
 * Brings the app to an unlocked state with its real vault objects, and stores accounts through the
 * same account manager the app uses, so autofill tests start from saved data.
 */
package tech.lorvovio.android.id_guard.autofill

import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PlainAccount
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.stubs.AndroidKeyStoreStandIn

/**
 * Test set-up through the vault layer: an unlocked vault (the device keystore stand-in installed
 * first) and the saved accounts a test starts from.
 */
object Vault {
    fun open() {
        AndroidKeyStoreStandIn.install()
        Passport.main.createPassport()
        // When savePassport returns false, check throws IllegalStateException with this message,
        // which stops the test in setUp.
        check(Passport.main.savePassport()) { "passport not saved" }
    }

    /**
     * Saves a plain account with user-name and password entries, plus one custom one-time-password
     * entry when oneTimePassword is given. The app and website sets say where the account may be
     * filled, and the saved AccountItem is returned.
     */
    fun addAccount(
        appName: String,
        userName: String,
        password: String,
        fillAndroids: Set<String> = setOf(),
        fillWebsites: Set<String> = setOf(),
        oneTimePassword: String? = null,
    ): AccountItem = AccountManager.main.saveNewAccount(
        "test",
        PlainAccount(
            "", appName,
            listOf(SecretFieldEntry(TemplateField.userName, userName), SecretFieldEntry(TemplateField.password, password)),
            custom = listOfNotNull(oneTimePassword?.let { SecretFieldEntry(TemplateField.oneTimePassword, it) }),
            fillAndroids = fillAndroids,
            fillWebsites = fillWebsites,
        )
    )
}
