/*
 * Runs the Play Store purchase and restore flow inside an upgrade dialog. queryProducts fetches a
 * single SkuDetails, shows its price and re-enables the buttons. The buy button purchases that
 * SKU, and the restore button asks BillingManager to restore. BillingManager reports each outcome
 * through callbacks, and every callback posts its UI change to the main looper before touching the
 * dialog. The isRestoring flag is set by whichever button was pressed last and picks the restore
 * or upgrade wording in the shared acknowledge callback.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.model.BillingManager
import tech.lorvovio.android.id_guard.utils.showAlertDialog

class PlayStorePlanUpgradeDialog(
        activity: Activity,
): PlanUpgradeDialog(activity) {

    /**
     * Assigned only at the end of init, after every callback is wired. The click listeners read it
     * only when clicked, which is after init has finished.
     */
    private val billingManager: BillingManager
    /**
     * True after the restore button and false after the buy button; onAcknowledgeFinish uses it to
     * choose between the restore and upgrade messages.
     */
    private var isRestoring = false
    /**
     * Null until queryProducts succeeds, and while it is null a buy click sends no purchase
     * request.
     */
    private var currentSku: SkuDetails? = null

    init {
        view.findViewById<MaterialButton>(R.id.buyButton).setOnClickListener { onClick ->
            isRestoring = false
            disableClickButton(R.string.requesting)
            currentSku?.let { currentSku -> billingManager.purchase(ownerActivity, currentSku) }
        }

        view.findViewById<MaterialButton>(R.id.restoreButton).setOnClickListener { onClick ->
            restorePurchase()
        }

        val billingManager = BillingManager()
        billingManager.onAcknowledgeFinish = { purchase, result ->
            Handler(Looper.getMainLooper()).post {
                if (result) {
                    val successMessage = if (this.isRestoring) {
                        R.string.restoredSuccessfully
                    } else {
                        R.string.upgradeSuccessfully
                    }
                    setMessage(successMessage)
                    // Keeps the success message on screen for 1000 ms before the dialog closes
                    // itself.
                    Handler(Looper.getMainLooper()).postDelayed({ this.dismiss() }, 1000)
                } else {
                    val errorMessage = if (this.isRestoring) {
                        R.string.restoreError
                    } else {
                        R.string.upgradeError
                    }
                    enableClickButton(errorMessage)
                }
            }
        }
        // No alert is raised when the owning activity is already finishing.
        billingManager.onConnectGooglePlayError = {
            if (!ownerActivity.isFinishing) {
                Handler(Looper.getMainLooper()).post {
                    ownerActivity.showAlertDialog(0, R.string.failedToConnectGooglePlay)
                }
            }
        }
        billingManager.onUserCancelPayment = {
            Handler(Looper.getMainLooper()).post {
                enableClickButton(R.string.paymentCancelled)
            }
        }
        billingManager.onPaymentError = {
            Handler(Looper.getMainLooper()).post {
                enableClickButton(R.string.paymentError)
            }
        }
        // Only the message changes here, so the buttons disabled by the buy click stay disabled
        // while the purchase is pending.
        billingManager.onPurchasePending = { purchase ->
            Handler(Looper.getMainLooper()).post {
                setMessage(R.string.purchasePending)
            }
        }
        billingManager.onNoPurchaseRecord = {
            Handler(Looper.getMainLooper()).post {
                enableClickButton(R.string.purchaseCancel)
            }
        }
        this.billingManager = billingManager
    }

    fun restorePurchase() {
        isRestoring = true
        disableClickButton(R.string.requesting)
        billingManager.restore(ownerActivity)
    }

    fun queryProducts() {
        billingManager.querySkuDetails(ownerActivity) { result, newSkuList ->
            Handler(Looper.getMainLooper()).post {
                if (!result) {
                    disableClickButton(R.string.playStoreNetworkError)
                } else {
                    this.currentSku = newSkuList
                    showPrice(currentSku?.price)
                    enableClickButton(R.string.queryProductSuccessfully)
                }
            }
        }
        // The result handler is posted to the main looper. When this runs on the main thread, the
        // requesting state therefore appears first and is replaced only when the query result is
        // handled.
        disableClickButton(R.string.requesting)
    }

    private fun showPrice(price: String?) {
        val originalPriceTextView = view.findViewById<TextView>(R.id.originalPrice)
        // Inserts the SKU's price string, as the store supplies it, into the yearly price format.
        originalPriceTextView.text = ownerActivity.getString(R.string.yearlyPriceFormat).format(price)
    }

}
