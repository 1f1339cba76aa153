/*
 * Lists card kinds and gives each a LocalizedString for display, with Unknown getting an empty
 * one.
 */
package tech.lorvovio.android.id_guard.model

enum class CardType {
    Unknown,
    Credit,
    Debit,
    Charge,
    Prepaid;

    val localizedName: LocalizedString
        get() = when (this) {
            Unknown -> LocalizedString("")
            Credit -> LocalizedString("Credit Card", "信用卡")
            Debit -> LocalizedString("Debit Card", "储蓄卡")
            Charge -> LocalizedString("Charge Card", "签帐卡")
            Prepaid -> LocalizedString("Prepaid Card", "预付费卡")
        }
}
