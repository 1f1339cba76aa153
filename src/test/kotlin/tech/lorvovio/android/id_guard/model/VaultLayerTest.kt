/*
 * Tests of the vault layer without screens. Each test gets a new passport under one master
 * password from the @Before step. The tests then save and reload accounts, drive the password
 * error count and its wait, check the free plan's account limit, and query the password-strength
 * and card databases. Order matters in the setup: the key store is installed, and old accounts,
 * vault files and error counts are cleared, before the passport is created and saved.
 */
package tech.lorvovio.android.id_guard.model

import android.os.Looper
import java.time.Duration
import me.gosimple.nbvcxz.matching.match.DictionaryMatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.lorvovio.android.id_guard.stubs.AndroidKeyStoreStandIn
import tech.lorvovio.id_guard.AccountItemOuterClass.ChangeAction

/**
 * The vault layer's rules as the screens call them: a passport under a master password, accounts
 * saved and reloaded through AccountManager, the password error policy, the free plan's limit and
 * the asset databases. The layer keeps its state in singletons, so this class has a sandbox of its
 * own and each test starts from an empty vault and a new passport, as a fresh install would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.vaultLayer"])
class VaultLayerTest {
    /**
     * Every test's passport is saved under this password, so only loads that use it can succeed.
     */
    private val masterPassword = "correct horse battery staple"

    @Before
    fun newPassport() {
        AndroidKeyStoreStandIn.install()
        IdGuardApplication.unloadAccounts()
        AccountManager.vaultDirectory.deleteRecursively()
        // Clearing the error count keeps a wait started by an earlier test from refusing the right
        // password here.
        PasswordErrorPolicy.clearPasswordError()
        // What ProtectPassport's confirm step does.
        Passport.main.createPassport()
        assertTrue(Passport.main.savePassport(masterPassword))
    }

    /**
     * Saves with the action string create, a blank identifier, user name alice and one new-account
     * change as the first revision.
     */
    private fun save(appName: String, password: String = "Gx7#pLq2wVz9"): AccountItem =
        AccountManager.main.saveNewAccount(
            "create",
            PlainAccount(
                identifier = "", appName = appName,
                basic = listOf(SecretFieldEntry(TemplateField.userName, "alice"), SecretFieldEntry(TemplateField.password, password)),
                changes = listOf(RevisionHelper.makeNewAccountChange())
            )
        )

    @Test
    fun aSavedAccountIsReloadedAfterUnloadingWithItsRevision() {
        val id = save("Example Mail").id
        // Unloading the accounts also unloads the passport, as the next assertion requires.
        IdGuardApplication.unloadAccounts()
        assertFalse(Passport.main.isLoaded())
        // Without the passport's key nothing in the vault can be read.
        assertTrue(AccountManager.main.loadAccountItems().isEmpty())

        assertTrue(Passport.main.hasPassport())
        assertTrue(Passport.main.loadPassport(masterPassword))
        val account = AccountManager.main.loadAccountItems().single()
        assertEquals(id, account.id)
        assertEquals("Example Mail", account.appName)
        assertEquals("alice", account.userName)
        assertEquals("Gx7#pLq2wVz9", account.password)
        // One save gives one revision; its version equals the main value of the account index, and
        // its only change is newAccount.
        val revision = account.allRevisions.single()
        assertEquals(account.index.main, revision.revision.version)
        assertEquals(ChangeAction.newAccount, revision.revision.changesList.single().action)
    }

    @Test
    fun aWrongMasterPasswordIsRefusedAndCountedUntilTheWait() {
        IdGuardApplication.unloadAccounts()
        assertTrue(Passport.main.hasPassport())
        // Each wrong password is refused and counted; after maxErrorCount of them the counter
        // equals that maximum.
        repeat(PasswordErrorPolicy.maxErrorCount) { assertFalse(Passport.main.loadPassport("wrong $it")) }
        assertEquals(PasswordErrorPolicy.maxErrorCount, PasswordErrorPolicy.passwordErrorCount)

        // From the tenth error on, even the right password waits a minute.
        assertTrue(PasswordErrorPolicy.timeToAuthenticatePassword in 2..60)
        assertFalse(Passport.main.loadPassport(masterPassword))
        // idleFor moves Robolectric's main-looper clock forward 61 s, past the longest wait the
        // range above allows; after that the right password loads and the count is reset to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(Passport.main.loadPassport(masterPassword))
        assertEquals(0, PasswordErrorPolicy.passwordErrorCount)
    }

    @Test
    fun theFreePlanHoldsTwentyAccounts() {
        // The licence check stays in force: with no licence the program runs as the free plan.
        assertTrue(UserPlan.current.isFreePlan)
        // After 19 saves there is room for one more account but not two, so the limit is 20. The
        // 20th save leaves no room, while the count is still not over the limit.
        repeat(19) { save("site$it.com") }
        assertTrue(UserPlan.current.isAllowMoreAccount(1))
        assertFalse(UserPlan.current.isAllowMoreAccount(2))
        save("site19.com")
        assertFalse(UserPlan.current.isAllowMoreAccount())
        assertFalse(UserPlan.current.isAccountNumberExceeded())
    }

    @Test
    fun theAssetDatabasesAnswer() {
        // iloveyou is found in the bundled disclosed dictionary as its only match, while the
        // strong default password has no disclosed match.
        val disclosed = PasswordHelper.checkStrength("iloveyou").matches.single() as DictionaryMatch
        assertEquals("disclosed", disclosed.dictionaryName)
        assertTrue(PasswordHelper.checkStrength("Gx7#pLq2wVz9").matches.none { (it as? DictionaryMatch)?.dictionaryName == "disclosed" })

        // unionpay.db
        val unionPay = PaymentCard.parse("6225880123456789")
        assertEquals(CardAssociation.UnionPay, unionPay.association)
        assertEquals(CardType.Debit, unionPay.type)
        assertTrue(unionPay.issuer.contains("招商银行"))
        assertTrue(unionPay.isUnionPayAssociated)
        // master.db
        val master = PaymentCard.parse("5555550123456789")
        assertEquals(CardAssociation.MasterCard, master.association)
        assertEquals(CardType.Credit, master.type)
        // iannuttall.db fills what unionpay.db does not know
        val visa = PaymentCard.parse("4111110123456789")
        assertEquals(CardAssociation.Visa, visa.association)
        assertEquals(CardType.Credit, visa.type)
        assertFalse(visa.isUnionPayAssociated)
        // A number that none of the databases knows still parses, with an Unknown type, instead of
        // failing.
        assertEquals(CardType.Unknown, PaymentCard.parse("9999990123456789").type)
    }
}
