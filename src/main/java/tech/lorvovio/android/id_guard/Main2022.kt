package tech.lorvovio.android.id_guard

import android.content.Context
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.cardNumber
import tech.lorvovio.android.id_guard.model.isPaymentCard
import tech.lorvovio.android.id_guard.model.prefix

val Context.accountGridColumnCount : Int
    get() {
        // Width in density-independent units; for example 1080 pixels at density 2.625 gives about
        // 411, so four 90-unit columns.
        val width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        return (width/90f).toInt()
    }

val AccountItem.displayName : String
    get() {
        return when {
            title.length>0 -> title
            // A single space keeps the label from collapsing when there is no title or app name.
            appName.isEmpty() -> " "
            else -> appName.removePrefix("http://").removePrefix("https://")
        }
    }

val AccountItem.privatePaymentCardNumber : String
    get() {
        // Shows the first two and last four digits, so "4111222233334444" becomes "41**4444";
        // numbers shorter than six are shown whole.
        return if (cardNumber.length<6) cardNumber else cardNumber.prefix(2) + "**" + cardNumber.substring(cardNumber.length-4)
    }

val AccountItem.loginName : String
    get() {
        return if (isPaymentCard()) privatePaymentCardNumber else userName
    }
