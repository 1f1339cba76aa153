/*
 * Looks up a card number's issuer and card type by its first six digits in a bundled read-only
 * SQLite table, and returns them as a PaymentCard. The connection opens once, when the object is
 * first used, and every query shares it. A number with no row gives an all-unknown card.
 */
package tech.lorvovio.android.id_guard.model

import android.database.sqlite.SQLiteDatabase
import java.io.File
import tech.lorvovio.android.id_guard.utils.getStringValue

/**
 * Card lookups in iannuttall.db, a table of six-digit BINs in the layout of the public binlist
 * data (bin, brand, type, category, issuer, country).
 */
object IannuttallHelper {
    private val iannuttallDatabaseFile: File = IdGuardApplication.context.getDatabasePath("iannuttall.db")
    /**
     * The database is opened read-only, so queries cannot change the bundled table. If the file
     * cannot be opened, the object's initialisation throws.
     */
    private val iannuttallConnection: SQLiteDatabase = SQLiteDatabase.openDatabase(iannuttallDatabaseFile.path, null, SQLiteDatabase.OPEN_READONLY, null)

    private val iannuttallCardTypes = mapOf(
        "DEBIT" to CardType.Debit,
        "CREDIT" to CardType.Credit,
        "CHARGE" to CardType.Charge
    )

    /**
     * The association is left Unknown, as PaymentCard.merge derives it from the number.
     */
    fun queryIannuttall(cardNumber: String): PaymentCard {
        iannuttallConnection.rawQuery(
            "SELECT issuer, type, category FROM binlist WHERE bin=?",
            arrayOf(cardNumber.prefix(6))
        ).use {
            if (!it.moveToFirst()) {
                return PaymentCard(PaymentCard.unknownCardIssuer, CardAssociation.Unknown, CardType.Unknown)
            }
            // An empty issuer gives the unknown issuer, so merge keeps looking for one.
            val issuer = PaymentCard.getIssuerName(it.getStringValue("issuer"))
            // Category takes precedence over type: a row with type CREDIT and category PREPAID
            // gives Prepaid. A type outside the map, including an empty one from a NULL column,
            // gives Unknown.
            val cardType = if (it.getStringValue("category") == "PREPAID") {
                CardType.Prepaid
            } else {
                iannuttallCardTypes[it.getStringValue("type")] ?: CardType.Unknown
            }
            return PaymentCard(issuer, CardAssociation.Unknown, cardType)
        }
    }
}
