/*
 * Derives the display name and the login line shown for an account item, masking payment card
 * numbers.
 */
@file:JvmName("AccountsViewKt")

package tech.lorvovio.android.id_guard

import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.prefix
import tech.lorvovio.android.id_guard.utils.DomainNameHelper

/**
 * Falls back from the title to the domain name of appName. When both are empty, it gives a single
 * space.
 */
val AccountItem.name: String
get() = if (title.isNotEmpty()) title else
    if (appName.isEmpty()) " " else DomainNameHelper.getDomainName(appName)

val AccountItem.loginName: String
get() =
    if (isPaymentCard) {
        privatePaymentCardNumber
    } else userName

val AccountItem.privatePaymentCardNumber: String
get() {
    // Numbers shorter than six characters come back unmasked, since two leading plus four trailing
    // characters would overlap.
    return if (cardNumber.length < 6) {
        cardNumber
    } else {
        // keep only the first two and the last four digits visible
        "${cardNumber.prefix(2)}**${cardNumber.substring(cardNumber.length - 4)}"
    }
}
