/*
 * Entry points that create, show and prepare the upgrade dialogs, plus a date check that decides
 * whether this build is still supported.
 */
@file:JvmName("PlayStorePlanUpgradeDialogKt")

package tech.lorvovio.android.id_guard

import android.app.Activity
import java.time.Instant
import java.time.Period
import tech.lorvovio.android.id_guard.utils.toInstantInSeconds

fun Activity.showUpgradePlanDialog() {
    val dialog = ChinaPlanUpgradeDialog(this)
    dialog.show()

    if (!isAppSupported()) {
        dialog.showUpdateApp()
    }
}

fun Activity.showPlayStoreUpgradePlanDialog(): PlayStorePlanUpgradeDialog {
    val dialog = PlayStorePlanUpgradeDialog(this)
    dialog.show()
    // Runs after show, so the query's requesting and result states are applied to a dialog that is
    // already on screen.
    dialog.queryProducts()
    return dialog
}

fun isAppSupported(): Boolean {
    // Support ends 200 days after this fixed instant, and isAppSupported returns true only before
    // that point.
    val expiredThreshold = toInstantInSeconds(1665201698L)
    val expiredDate = expiredThreshold.plus(Period.ofDays(200)) //  buffer for 200 days
    return Instant.now().isBefore(expiredDate)
}
