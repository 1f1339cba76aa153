/*
 * Answers card lookups from a read-only SQLite database that is opened when the object is first
 * used, and caches its double-label BINs and bank names in memory at that time. queryUnionPay
 * tests prefixes of lengths 5 to 10 against CARD_INFO to get the issuer and card type.
 * isUnionPayAssociated checks the cached double-label set first and then the UNIONPAY table.
 */
package tech.lorvovio.android.id_guard.model

import android.database.sqlite.SQLiteDatabase
import tech.lorvovio.android.id_guard.utils.getIntValue
import tech.lorvovio.android.id_guard.utils.getStringValue

// UnionPay card lookups: querying card details by BIN range, checking whether a
// card number is UnionPay-associated, and building the set of BIN prefixes to test.
object UnionPayHelper {
    /**
     * All four are set from unionpay.db when the object is first used.
     */
    private lateinit var unionPayConnection: SQLiteDatabase
    private lateinit var unionPayTypes: Map<String, CardType>
    private lateinit var knownDoubleLabelCards: Set<String>
    private lateinit var unionPayBanks: Map<String, String>

    /**
     * The connection is assigned first because the two queries below read through it. Each cursor
     * is read to its end into a set or map and then closed by use.
     */
    init {
        unionPayConnection = SQLiteDatabase.openDatabase(IdGuardApplication.context.getDatabasePath("unionpay.db").path, null, SQLiteDatabase.OPEN_READONLY, null)
        // Two labels map to CardType.Credit. Any label not listed here becomes CardType.Unknown in
        // queryUnionPay.
        unionPayTypes = mapOf("借记卡" to CardType.Debit, "贷记卡" to CardType.Credit, "准贷记卡" to CardType.Credit, "预付费卡" to CardType.Prepaid)
        knownDoubleLabelCards = unionPayConnection.rawQuery("SELECT BIN FROM DOUBLE_LABEL", arrayOf()).use { c -> generateSequence { if (c.moveToNext()) c.getStringValue("BIN") else null }.toSet() }
        unionPayBanks = unionPayConnection.rawQuery("SELECT ICA, NAME FROM BANK", arrayOf()).use { c -> generateSequence { if (c.moveToNext()) c.getStringValue("ICA") to c.getStringValue("NAME") else null }.toMap() }
    }

    fun queryUnionPay(cardNumber: String): PaymentCard {
        // For example, 6222021234567890 gives six prefixes, 62220 through 6222021234, and each is
        // bound to its own placeholder.
        val checkBins = makeUnionPayBinRange(cardNumber)
        val query = "SELECT BIN, ICA, TYPE FROM CARD_INFO " +
                "WHERE BIN in (" +
                checkBins.joinToString(",") { "?" } +
                ")"
        unionPayConnection.rawQuery(query, checkBins.toTypedArray()).use {
            // If no BIN matches, the card comes back with every field unknown. Otherwise only the
            // first row is read.
            if (!it.moveToFirst()) {
                return PaymentCard(
                    PaymentCard.unknownCardIssuer,
                    CardAssociation.Unknown,
                    CardType.Unknown
                )
            }
            val ica = it.getIntValue("ICA")
            val cardTypeStr = it.getStringValue("TYPE")
            // The ICA is read as an integer and turned back into a string to key the cached bank
            // map.
            val bank = PaymentCard.getIssuerName(unionPayBanks[ica.toString()] ?: "")
            val cardType = unionPayTypes[cardTypeStr] ?: CardType.Unknown
            return PaymentCard(
                bank, CardAssociation.Unknown, cardType
            )
        }
    }

    fun isUnionPayAssociated(cardNumber: String): Boolean {
        if (cardNumber.length < 5) {
            return false
        }
        // handle double-labeled cards
        if (knownDoubleLabelCards.contains(cardNumber.prefix(6))) {
            return true
        }
        val checkBins = setOf(cardNumber.prefix(5), cardNumber.prefix(6))
        val query = "SELECT BIN, ICA, TYPE FROM UNIONPAY " +
                "WHERE BIN in (" +
                checkBins.joinToString(",") { "?" } +
                ")"
        return unionPayConnection.rawQuery(query, checkBins.toTypedArray()).use {
            it.count > 0
        }
    }

    private fun makeUnionPayBinRange(number: String): Set<String> {
        return if (number.length < 5) {
            setOf()
        } else {
            IntRange(5, 10).map { length ->
                number.prefix(length)
            }.toSet()
        }
    }
}
