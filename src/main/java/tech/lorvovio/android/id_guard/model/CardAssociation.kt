/*
 * Maps a card number to its payment network by numeric prefix and supplies a display name for each
 * network. parse returns only Discover, AmEx, MasterCard, JCB, UnionPay, Visa or Unknown, so RuPay
 * and DinersClub are never produced by it.
 */
package tech.lorvovio.android.id_guard.model

enum class CardAssociation {
    Unknown,
    UnionPay,
    RuPay,
    Visa,
    MasterCard,
    AmEx,
    Discover,
    DinersClub,
    JCB;

    companion object {
        val unknownCardAssociation = LocalizedString("")

        fun parse(cardNumber: String): CardAssociation {
            if (cardNumber.length < 2) {
                return Unknown
            }
            // A non-numeric character in the two-character prefix, or in the four-character prefix
            // when the number has four or more characters, gives Unknown: "4 11" and "41 1" both
            // do.
            val prefix2 = cardNumber.prefix(2).let {
                runCatching { it.toInt() }.getOrNull()
            } ?: return Unknown
            // Numbers shorter than four digits use 0 as the four-digit prefix
            val prefix4 = runCatching {
                if (cardNumber.length < 4) 0 else cardNumber.prefix(4).toInt()
            }.getOrNull() ?: return Unknown


            // Order matters: 6011 is tested before the two-digit rules, and Visa comes last. So
            // 6011 gives Discover, 2221 gives MasterCard through the four-digit range, 6222 gives
            // UnionPay and 4111 gives Visa. With two or three digits prefix4 is 0, so only the
            // two-digit rules and the leading-4 rule can match.
            return when {
                prefix4 == 6011 -> {
                    Discover
                }
                prefix2 == 64 || prefix2 == 65 -> {
                    Discover
                }
                prefix2 == 34 || prefix2 == 37 -> {
                    AmEx
                }
                prefix2 in 51..55 -> {
                    MasterCard
                }
                prefix4 in 2221..2720 -> {
                    MasterCard
                }
                prefix4 in 3528..3589 -> {
                    JCB
                }
                prefix2 == 62 -> {
                    UnionPay
                }
                cardNumber.startsWith("4") -> {
                    Visa
                }
                else -> Unknown
            }
        }
    }

    val localizedName: LocalizedString
        get() = when (this) {
            Unknown -> unknownCardAssociation
            UnionPay -> LocalizedString("UnionPay", "银联")
            RuPay -> LocalizedString("RuPay")
            Visa -> LocalizedString("Visa")
            MasterCard -> LocalizedString("Master", "万事达")
            AmEx -> LocalizedString("American Express", "美国运通")
            Discover -> LocalizedString("Discover")
            DinersClub -> LocalizedString("Diners Club", "大来国际")
            JCB -> LocalizedString("JCB")
        }
}
