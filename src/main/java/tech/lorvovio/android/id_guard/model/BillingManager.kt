/*
 * Wraps the Google Play Billing client to look up the yearly subscription, start a purchase and
 * bring owned purchases in line with the store, and keeps a signed copy of the accepted purchase
 * on disk so isPurchased can check it without a connection. querySkuDetails, purchase and restore
 * each build a fresh BillingClient into the shared client field, connect, and do their work in the
 * connection callback. Purchase results from the listener and query results from verifyPurchase
 * all go through handlePurchase, which checks the signature and product id, acknowledges if
 * needed, then writes the JSON and signature files and refreshes UserPlan. Callers only learn
 * outcomes through the nullable callback properties, so these must be set before a call starts.
 */
package tech.lorvovio.android.id_guard.model

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import tech.lorvovio.android.id_guard.utils.Log

/**
 * use BillingManager for new billing library:
 *
 *  new google play billing library:
 *  querySkuDetails to get skuDetails
 *  purchase to start a new purchase
 *  restore to refresh the purchase state from the server
 *
 */

class BillingManager {

    /**
     * Replaced by each of querySkuDetails, purchase and restore; the listener, handlePurchase and
     * verifyPurchase all use whichever client was created last, so overlapping calls on one
     * instance share it.
     */
    private lateinit var client: BillingClient

    /**
     * Receives the result of launchBillingFlow. Response codes not listed here are ignored and no
     * callback runs. ITEM_ALREADY_OWNED queries subscriptions again, so the owned purchase still
     * reaches handlePurchase and gets stored.
     */
    private val listener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach {
                    handlePurchase(it)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                onUserCancelPayment?.invoke()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.e(logTag, "Client was already closed and can't be reused. Please create another instance.")
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                onConnectGooglePlayError?.invoke()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                verifyPurchase(BillingClient.SkuType.SUBS)
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Log.e(logTag, "Feature not supported. Developer error.")
            }

            BillingClient.BillingResponseCode.ERROR -> {
                onPaymentError?.invoke()
            }
        }
    }

    /**
     * enablePendingPurchases lets purchases that are paid later arrive in the PENDING state, which
     * handlePurchase reports through onPurchasePending.
     */
    private fun makeBillingClient(context: Context): BillingClient = BillingClient.newBuilder(context)
        .setListener(listener)
        .enablePendingPurchases()
        .build()

    /**
     * onConnected runs only when setup returns OK. For any other code the caller's work never
     * starts; only BILLING_UNAVAILABLE is reported, through onConnectGooglePlayError.
     */
    private fun startConnection(billingClient: BillingClient, onConnected: () -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingServiceDisconnected() {

            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(logTag, "onBillingSetupFinished ${billingResult.responseCode}")
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        onConnected()
                    }
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                        Log.e(logTag, "Client was already closed and can't be reused. Please create another instance.")
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        onConnectGooglePlayError?.invoke()
                    }
                    else -> {
                        Log.d(logTag, "Unknown response code ${billingResult.responseCode}")
                    }

                }
            }
        })
    }

    /**
     * onQueryResult(true, details) when the yearly product is found,
     * onQueryResult(false, null) on error or when it is missing
     */
    fun querySkuDetails(activity: Activity, onQueryResult: (Boolean, SkuDetails?) -> Unit) {
        client = makeBillingClient(activity)
        startConnection(client) {
            // Only the 2022 yearly id is queried, although products also accepts older ids when
            // purchases are checked.
            val skuList = listOf(pro2022)
            // The connection is ended as soon as the result arrives, because the query needs no
            // further calls on this client.
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                .build()) { billingResult, skuDetails ->
                client.endConnection()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(logTag, "skus size ${skuDetails?.size}")
                    // Needs an exact match on pro2022. An OK result with a null list, an empty
                    // list or a list without that id reports (false, null) through the elvis
                    // branch.
                    val sDetail = skuDetails?.firstOrNull {
                        it.sku == pro2022
                    }
                    sDetail?.also {
                        onQueryResult(true, it)
                    } ?: onQueryResult(false, null)

                } else {
                    onQueryResult(false, null)
                }
            }
        }
    }

    /**
     * The client stays connected after launching the flow, because handlePurchase uses it to
     * acknowledge the purchase that the listener reports.
     */
    fun purchase(activity: Activity, sku: SkuDetails) {
        client = makeBillingClient(activity)
        startConnection(client) {
            /**
             * onAcknowledgeFinish or others will be called when change purchase state to "acknowledged"
             */
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build())
        }
    }
    /**
     * brings the local purchase state in line with the server, checking subscriptions first
     *  and then in-app purchases
     */
    fun restore(context: Context) {
        client = makeBillingClient(context)
        startConnection(client) {
            // Passing INAPP as the second type makes verifyPurchase fall back to one-time
            // purchases when no subscription is found.
            verifyPurchase(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP)
        }
    }

    /**
     * at least, two case trigger handlePurchase():
     * called purchase successful, or purchase pending
     *
     *  called restore, delivering each found purchase to handlePurchase
     */

    private fun handlePurchase(purchase: com.android.billingclient.api.Purchase) {
        Log.d(logTag, "handlePurchase ${purchase.skus.joinToString()} " +
                "state ${purchase.purchaseState} acknowledged? ${purchase.isAcknowledged}")
        when(purchase.purchaseState) {
            com.android.billingclient.api.Purchase.PurchaseState.PURCHASED -> {
                // Rejects a purchase whose JSON does not match its signature under the embedded
                // key before anything is stored.
                if (!isSignatureValid(purchase.originalJson, purchase.signature)) {
                    Log.e(logTag, "Signature error")
                    return
                }
                // At least one sku must be in products. For example, skus ["id_guard.play.pro"]
                // passes, while an unrelated id returns here with no callback.
                if (purchase.skus.any { products.contains(it)}.not()) {
                    Log.w(logTag, "handlePurchase ${purchase.skus.joinToString()} have no PRO ${products.joinToString()}")
                    return
                }

                // A purchase that is not yet acknowledged is acknowledged first. The files are
                // written only when that returns OK; otherwise the caller gets
                // onAcknowledgeFinish(purchase, false) and the stored state is left as it was.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    client.acknowledgePurchase(acknowledgePurchaseParams) {
                        client.endConnection()
                        if (it.responseCode != BillingClient.BillingResponseCode.OK) {
                            onAcknowledgeFinish?.invoke(purchase, false)
                        } else {
                            onPurchaseAcknowledged(purchase)
                        }
                    }
                } else {
                    client.endConnection()
                    onPurchaseAcknowledged(purchase)
                }
            }
            // Nothing is stored for a pending purchase; storing waits until the purchase reaches
            // PURCHASED.
            Purchase.PurchaseState.PENDING -> {
                onPurchasePending?.invoke(purchase)
            }
        }
    }

    /**
     * Writes both files before refreshing UserPlan and notifying the caller, so isPurchased
     * already returns true when onAcknowledgeFinish(purchase, true) runs.
     */
    private fun  onPurchaseAcknowledged(purchase: Purchase) {
        originalJsonFile.writeText(purchase.originalJson)
        signatureFile.writeText(purchase.signature)
        UserPlan.updateCurrentPlan()
        onAcknowledgeFinish?.invoke(purchase, true)
    }


    /**
     * Queries one purchase type. The response code is only logged, so an empty list is treated as
     * no purchase whatever the code. For example, a restore with neither kind of purchase finds
     * SUBS empty, recurses with INAPP, finds that empty too, then deletes both files and calls
     * onNoPurchaseRecord. With SUBS and no fallback type, an empty result does nothing more.
     */
    private fun verifyPurchase(type: String, inApp: String? = null) {
        Log.d(logTag, "verifyPurchase $type $inApp")
        client.queryPurchasesAsync(type) { billingResult, purchases ->
            Log.d(logTag, "queryPurchases ${purchases.joinToString { it.skus[0] }} result ${billingResult.responseCode}")

            if (purchases.isEmpty()) {
                Log.d(logTag, "no purchase")
                if (type == BillingClient.SkuType.SUBS) {
                    inApp?.also {
                        verifyPurchase(it)
                    }
                } else {
                    client.endConnection()
                    originalJsonFile.delete()
                    signatureFile.delete()
                    UserPlan.updateCurrentPlan()
                    onNoPurchaseRecord?.invoke()
                }
            } else {
                purchases.forEach {
                    handlePurchase(it)
                }
            }

        }
    }

    /**
     * Each callback is read when its event happens, and a null one is skipped, so set them before
     * calling querySkuDetails, purchase or restore.
     */
    var onNoPurchaseRecord: (() -> Unit)? = null
    var onUserCancelPayment: (() -> Unit)? = null
    var onPaymentError: (() -> Unit)? = null
    var onConnectGooglePlayError: (() -> Unit)? = null
    var onPurchasePending: ((Purchase) -> Unit)? = null
    var onAcknowledgeFinish: ((Purchase, Boolean) -> Unit)? = null

    companion object {
        internal const val logTag = "BillingManager"

        /**
         * Both getters build a new File in the app's dataDir on every access; both files must
         * exist for isPurchased to succeed.
         */
        private val signatureFile
            get() = File(IdGuardApplication.context.dataDir, "purchase.signature")
        private val originalJsonFile
            get() = File(IdGuardApplication.context.dataDir, "purchase.originalJson")

        /**
         * Reads only the stored files and checks their signature, with no billing connection. The
         * stored JSON is not parsed, so expiry is not checked here.
         */
        fun isPurchased(): Boolean {
            Log.d(logTag, "isPurchased")
            return verifyPurchasedFile()
        }
        /**
         * 24 * 7 * 3600 = 604800. The timestamp is updated right after restore starts, not when it
         * finishes, so a failed connection still waits a full period. The new BillingManager has
         * no callbacks set, so a restore started here only changes the files and UserPlan.
         */
        fun tryVerifyPurchase(context: Context) {
            // re-check the purchase with the server at most once a week
            if (Config.lastVerifyTime.isExpired(24 * 7 * 3600L)) {
                BillingManager().restore(context)
                Config.lastVerifyTime.update()
            }
        }
        /**
         * pro2022 is a const, so its value is already set when this set is built, even though it
         * is declared below.
         */
        private val yearlyProducts = setOf("id_guard.play.yearly.pro", pro2022)

        /**
         * Accepted ids: two older ones plus the two yearly ones, four in all; handlePurchase needs
         * a purchase to contain at least one of them.
         */
        private val products = setOf("id_guard.play.pro", "id_guard.play.pro201908") + yearlyProducts

        private const val pro2022 = "id_guard.yearly.pro2022"

        private fun verifyPurchasedFile(): Boolean {
            if(originalJsonFile.exists() && signatureFile.exists()) {
                return isSignatureValid(originalJsonFile.readText(), signatureFile.readText())
            } else {
                Log.d(logTag, "verifyPurchasedFile, files not exist")
            }
            return false
        }

        /**
         * Empty input returns false before the key is built, so a blank file fails without
         * reaching the signature code.
         */
        private fun isSignatureValid(originalJson: String, signature: String): Boolean {
            if (originalJson.isEmpty() || signature.isEmpty()) {
                Log.d(logTag, "isSignatureValid, empty originalJson $originalJson or signature $signature")
                return false
            }
            return verify(loadPublicKey(), originalJson, signature)
        }
        /**
         * Decodes the Base64 X.509 SubjectPublicKeyInfo into an RSA public key. The key is built
         * again on every check.
         */
        private fun loadPublicKey(): PublicKey {
            val pkb64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzSf/ejUedefkBs7DMSfAbAyHNjmfAknT/VKUrISYh1fTa8nac5G8vzl1IRIUxoKv+9RXARVJSp+PF+CC0IWuRHpnT5wRleuNJDyd+KoHY+KCspYgUbwTGCaMdOHNMnav9hJ0C6FeY6Ot0bOS6LFrvoetcCvhLRVLqu+uBfO40fwzfJ/MR7O0yhsyqz7drA51Zof8RDViAym9mrgQStE5sjnVyBxm2QFLsK3sTNbQx8gLPSLPRE55GyCbTk951HdttzTMwzOqT4sC15d1Tb6bBMrZmcqn6w9nf1EcKH5JA+fUouA9rf7fPDVIGS5Bil4Zygefl0tJaNINyFeyIFEtzwIDAQAB"
            return   KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(pkb64, Base64.DEFAULT)))
        }
        /**
         * Checks a SHA1withRSA signature over the UTF-8 bytes of the JSON, with the signature
         * given as Base64. Any exception, such as malformed Base64 or a bad key, is logged and
         * returns false rather than being thrown.
         */
        private fun verify(publicKey: PublicKey, signData: String, signature: String): Boolean {
            return try {
                val sign = Signature.getInstance("SHA1withRSA")
                sign.initVerify(publicKey)
                sign.update(signData.toByteArray())
                sign.verify(Base64.decode(signature, Base64.DEFAULT))
            } catch (e: Exception) {
                Log.e(logTag, "fail to verify the signature", e)
                false
            }
        }

    }

}
