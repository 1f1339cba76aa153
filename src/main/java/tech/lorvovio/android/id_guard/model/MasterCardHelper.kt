/*
 * Looks up a Mastercard number's issuer and card type in the app's read-only SQLite database
 * master.db. The number becomes a set of zero-padded prefixes that are matched against CARD_INFO.
 * The first matching row gives an ICA code and a type code. The ICA code is looked up in the ICA
 * table for the issuer name, and the type code is mapped to a CardType.
 */
package tech.lorvovio.android.id_guard.model

import android.database.sqlite.SQLiteDatabase
import java.io.File
import tech.lorvovio.android.id_guard.utils.getIntValue
import tech.lorvovio.android.id_guard.utils.getStringValue

object MasterCardHelper {
    private val masterDatabaseFile: File = IdGuardApplication.context.getDatabasePath("master.db")
    private val masterConnection: SQLiteDatabase = SQLiteDatabase.openDatabase(masterDatabaseFile.path, null, SQLiteDatabase.OPEN_READONLY, null)

    private val masterCardTypes = mapOf(
        "DMC" to CardType.Debit,
        "MCC" to CardType.Credit,
        "MSI" to CardType.Debit,
        "PVL" to CardType.Unknown,
        "CIR" to CardType.Unknown,
        "MAV" to CardType.Unknown
    )

    fun queryMasterCard(cardNumber: String): PaymentCard {
        // First step: find if the card number belongs to Master
        val viableIcaRole = masterConnection.rawQuery(
            "SELECT ACCOUNT_RANGE_FROM, ICA, TYPE FROM CARD_INFO WHERE ACCOUNT_RANGE_FROM in (${makeMasterCardBinRange(cardNumber).joinToString(", ")})",
            arrayOf()
        ).use {
            if (it.moveToFirst()) {
                Pair(it.getIntValue("ICA"), it.getStringValue("TYPE"))
            } else {
                // This return leaves queryMasterCard from inside the inline use block, closing the
                // cursor; with no match, both issuer and type are unknown.
                return PaymentCard(PaymentCard.unknownCardIssuer, CardAssociation.MasterCard, CardType.Unknown)
            }
        }

        // Second step: find the issuer name
        val issuer = masterConnection.rawQuery(
            "SELECT name FROM ICA WHERE ICA=?",
            arrayOf(viableIcaRole.first.toString())
        ).use {
            if (it.moveToFirst()) {
                it.getStringValue("name")
            } else {
                ""
            }
        }

        val issuerName = PaymentCard.getIssuerName(issuer)
        val cardType = masterCardTypes[viableIcaRole.second] ?: CardType.Unknown
        return PaymentCard(issuerName, CardAssociation.MasterCard, cardType)
    }

    private fun makeMasterCardBinRange(number: String): Set<String> {
        return (6..10).map {
            val prefix = number.prefix(it)
            // A six-character prefix 512345 becomes 5123450000; prefixes that pad to the same
            // value collapse in the set.
            prefix + "0".repeat(10 - prefix.length)
        }.toSet()
    }
}
