/*
 * Models what a user's plan permits and keeps the process-wide current plan in a companion
 * property. updateCurrentPlan chooses the pro or free plan from License.isPurchased(), stores it,
 * then broadcasts planUpdated so listeners read the already-replaced value. Limit checks compare
 * plan caps against counts from AccountManager.main and BrowserExtensions.
 */
package tech.lorvovio.android.id_guard.model

import android.content.Intent

import tech.lorvovio.android.id_guard.utils.Log

open class UserPlan(val isProPlan: Boolean = false,
                    val maxAccountNumber: Int = 0,
                    val maxExtensionNumber: Int = 1,
                    val allowApps: MutableSet<String> = mutableSetOf()) {
    companion object {
        var current: UserPlan = makeFreePlan()

        const val isUsingPlayStore = false

        const val tag = "Android"

        fun updateCurrentPlan() {
            current = if (isPurchasedPRO()) {
                makeProPlan()
            } else {
                makeFreePlan()
            }
            IdGuardApplication.localBroadcastManager.sendBroadcast(Intent(planUpdatedBroadcastName))
        }

        private fun isPurchasedPRO(): Boolean {
            Log.d("UserPlan", "License.isPurchased()")
            return License.isPurchased()
        }

        private fun makeProPlan(): ProPlan {
            return ProPlan()
        }

        private fun makeFreePlan(): FreePlan {
            return FreePlan()
        }

        const val planUpdatedBroadcastName = "planUpdated"
    }

    val isFreePlan: Boolean
        get() = isProPlan.not()

    fun isAllowApp(identifier: String): Boolean {
        if (isProPlan) {
            return true
        }
        return allowApps.contains(identifier)
    }

    fun isAllowMoreAccount(account: Int = 1): Boolean {
        // Adds the requested number to the stored count: with cap 20 and 19 stored, asking for 1
        // gives 20 >= 20, true; with 20 stored it gives false.
        return maxAccountNumber >= AccountManager.main.loadAccountItems().size + account
    }

    fun isAccountNumberExceeded(): Boolean {
        // Strictly greater, so being exactly at the cap is not exceeded.
        return AccountManager.main.loadAccountItems().size > maxAccountNumber
    }

    fun isAllowMoreExtensions(): Boolean {
        // With the default cap of 1, more extensions are allowed only while none are loaded.
        return BrowserExtensions.load().size < maxExtensionNumber
    }

    class FreePlan : UserPlan(isProPlan = false, maxAccountNumber = 20,
        allowApps = mutableSetOf("", "agoralab.co", "nintendo.com", "backupPasswordFile",
            "masterPasswordFile", "id_guard.lorvovio.tech", "amazon.com", "apple.com", "facebook.com",
            "google.com", "microsoft.com", "instagram.com", "twitter.com", "paypal.com", "alipay.com", "weixin.qq.com",
            "im.qq.com", "weibo.com", "icbc.com.cn", "ccb.com", "abchina.com"
        )
    )

    /**
     * allowApps stays empty here, since isAllowApp returns true for any pro plan before checking
     * the set.
     */
    class ProPlan : UserPlan(isProPlan = true, maxAccountNumber = 1000, maxExtensionNumber = 5)
}
