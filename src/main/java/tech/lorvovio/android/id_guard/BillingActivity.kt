/*
 * Offers a plan upgrade through Google Play billing and keeps the upgrade dialog's message and
 * buttons in step with the billing callbacks. showPlanUpgradeDialog opens the Play Store dialog,
 * which starts a BillingManager product query; the buy and restore buttons each create a fresh
 * manager to start a purchase or verify an existing one. The activity is the listener for the
 * query and purchase path, while restore uses an anonymous listener with restore wording.
 * Callbacks reach the dialog through playStorePlanUpgradeDialog and the host through activity,
 * both lateinit and set by showPlayStorePlanUpgradeDialog.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.Purchase
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.model.BillingManager
import tech.lorvovio.android.id_guard.model.BillingManager.BillingManagerListener
import tech.lorvovio.android.id_guard.model.License
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.show

open class BillingActivity : BaseActivity(), BillingManagerListener {
    interface BillingActivityListener {
        fun onClickCancelButton()
        fun onClickPurchaseButton()
        fun onClickRestoreButton()
    }

    /**
     * Log tag taken from the class name, used by launchBrowser's error log.
     */
    private val tag = BillingActivity::class.java.simpleName
    /**
     * Dialog that every billing callback updates; it is assigned at the end of
     * showPlayStorePlanUpgradeDialog.
     */
    lateinit var playStorePlanUpgradeDialog: PlayStorePlanUpgradeDialog
    /**
     * Host passed to the show methods; onConnectGooglePlayError builds its alert on it.
     */
    lateinit var activity: Activity
    var listener: BillingActivityListener? = null

    fun showPlanUpgradeDialog(activity: Activity) {
        showPlayStorePlanUpgradeDialog(activity)
    }

    /**
     * Browser-based variant: each button opens a URL built by License, notifies the listener and
     * dismisses the dialog, with no billing client involved.
     */
    private fun showChinaPlanUpgradeDialog(activity: Activity) {
        this.activity = activity
        val dialog = ChinaPlanUpgradeDialog(activity)
        dialog.view.findViewById<ImageView>(R.id.closeButton).setOnClickListener { view: View? ->
            listener?.onClickCancelButton()
            dialog.dismiss()
        }
        dialog.view.findViewById<MaterialButton>(R.id.buyButton).setOnClickListener { view: View? ->
            launchBrowser(License.makePurchaseRequest())
            listener?.onClickPurchaseButton()
            dialog.dismiss()
        }
        dialog.view.findViewById<MaterialButton>(R.id.restoreButton)
            .setOnClickListener { view: View? ->
                launchBrowser(License.makeRestoreRequest())
                listener?.onClickRestoreButton()
                dialog.dismiss()
            }
        dialog.show()
    }

    /**
     * Any Throwable from parsing the URL or starting the view intent is caught, for example when
     * no app can handle it. The error alert is posted 100 ms later on the main looper, so it shows
     * after the dialog the caller dismisses.
     */
    fun launchBrowser(requestURL: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(requestURL))
            startActivity(intent)
        } catch (e: Throwable) {
            Log.e(tag, "cannot launch purchase page", e)
            Handler(Looper.getMainLooper()).postDelayed({
                AlertDialog.Builder(this).show(
                    R.string.failedToLaunchBrowser, R.string.needOpenPurchasePage
                )
            }, 100)
        }
    }

    /**
     * Replaced by a new instance on each query, buy or restore, so onPurchaseAlreadyOwned acts on
     * whichever manager was created last.
     */
    lateinit var billingManager: BillingManager
    private fun showPlayStorePlanUpgradeDialog(activity: Activity) {
        this.activity = activity
        val dialog = PlayStorePlanUpgradeDialog(activity)
        // The dialog is shown before its views are looked up and wired.
        dialog.show()
        dialog.view.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            listener?.onClickCancelButton()
            dialog.alertDialog.dismiss()
        }

        dialog.showMessage()
        // This activity is the listener, so the query's outcome arrives in the overrides below.
        billingManager = BillingManager(activity, this)
        billingManager.querySkuDetails()

        val buyButton = dialog.view.findViewById<MaterialButton>(R.id.buyButton)
        buyButton.setOnClickListener {
            listener?.onClickPurchaseButton()
            dialog.showMessage()
            // A new manager per click, again with this activity as listener, so purchase results
            // get upgrade messages.
            billingManager = BillingManager(activity, this@BillingActivity)
            billingManager.initPurchaseFlow()
        }

        val restoreButton = dialog.view.findViewById<MaterialButton>(R.id.restoreButton)
        restoreButton.setOnClickListener {
            listener?.onClickRestoreButton()
            dialog.showMessage()
            // The context here is this activity, not the activity argument; the anonymous listener
            // reports with restore wording and ignores cancel, payment errors and the internet
            // check.
            billingManager = BillingManager(this, object : BillingManagerListener {
                override fun onConnectInternetFinish(isSuccessful: Boolean) {
                }

                override fun onUserCancelPayment() {
                }

                override fun onPaymentError() {
                }

                override fun onConnectGooglePlayError() {
                    if (!activity.isFinishing)
                        AlertDialog.Builder(activity).show(R.string.failedToConnectGooglePlay)
                }

                // Nothing to restore: the cancel message is shown and the buttons are enabled
                // again so the user can retry.
                override fun onNoPurchaseRecord() {
                    playStorePlanUpgradeDialog.setMessage(R.string.purchaseCancel)
                    playStorePlanUpgradeDialog.enableClickButton()
                }

                override fun onAcknowledgeFinish(purchase: Purchase, isSuccessful: Boolean) {
                    if (isSuccessful) {
                        playStorePlanUpgradeDialog.setMessage(R.string.restoredSuccessfully)
                        // Dismissal waits one second so the success message stays readable.
                        Handler(Looper.getMainLooper()).postDelayed({
                            playStorePlanUpgradeDialog.dismiss()
                        }, 1000)
                    } else {
                        playStorePlanUpgradeDialog.setMessage(R.string.restoreError)
                        playStorePlanUpgradeDialog.enableClickButton()
                    }
                }

                override fun onPurchasePending(purchase: Purchase) {
                    playStorePlanUpgradeDialog.setMessage(R.string.purchasePending)
                }

                override fun onPurchaseAlreadyOwned() {
                }
            })
            billingManager.verifyPurchase()
        }

        playStorePlanUpgradeDialog = dialog
    }

    //BillingManagerListener
    override fun onConnectInternetFinish(isSuccessful: Boolean) {
        // On failure the buttons stay disabled, since nothing can be bought; on success the price
        // is shown and the buttons are enabled.
        if (!isSuccessful) {
            playStorePlanUpgradeDialog.setMessage(R.string.playStoreNetworkError)
            playStorePlanUpgradeDialog.disableClickButton()
            return
        }
        playStorePlanUpgradeDialog.showPrice()
        playStorePlanUpgradeDialog.setMessage(R.string.queryProductSuccessfully)
        playStorePlanUpgradeDialog.enableClickButton()
    }

    override fun onUserCancelPayment() {
        playStorePlanUpgradeDialog.setMessage(R.string.paymentCancelled)
        playStorePlanUpgradeDialog.enableClickButton()
    }

    override fun onPaymentError() {
        playStorePlanUpgradeDialog.setMessage(R.string.paymentError)
        playStorePlanUpgradeDialog.enableClickButton()
    }

    override fun onConnectGooglePlayError() {
        // The alert is skipped when the host is finishing, since a dialog cannot attach to a
        // closing window.
        if (!activity.isFinishing)
            AlertDialog.Builder(activity).show(R.string.failedToConnectGooglePlay)
    }

    override fun onAcknowledgeFinish(purchase: Purchase, isSuccessful: Boolean) {
        if (isSuccessful) {
            playStorePlanUpgradeDialog.setMessage(R.string.upgradeSuccessfully)
            // Dismissal waits one second so the upgrade message stays visible.
            Handler(Looper.getMainLooper()).postDelayed(
                { playStorePlanUpgradeDialog.dismiss() }, 1000
            )
        } else {
            playStorePlanUpgradeDialog.setMessage(R.string.upgradeError)
            playStorePlanUpgradeDialog.enableClickButton()
        }
    }

    override fun onPurchasePending(purchase: Purchase) {
        // The buttons are left as they are while a purchase is pending.
        playStorePlanUpgradeDialog.setMessage(R.string.purchasePending)
    }

    override fun onPurchaseAlreadyOwned() {
        // An owned item is verified through the current manager, whose listener is this activity,
        // so the result gets upgrade rather than restore messages.
        playStorePlanUpgradeDialog.showMessage()
        billingManager.verifyPurchase()
    }

    /**
     * No purchase record is ignored on this path; only the restore listener reacts to it.
     */
    override fun onNoPurchaseRecord() {
    }
}
