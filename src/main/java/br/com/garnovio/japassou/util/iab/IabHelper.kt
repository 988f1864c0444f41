package br.com.garnovio.japassou.util.iab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app billing helper, a stand-in for Google Play In-App Billing v3: there is no Play Store here,
 * so it answers unpaid. Setup succeeds; the inventory holds the asked SKUs with details made from
 * the SKU itself (see [SkuDetails]) and no purchase; every purchase flow ends cancelled, unless a
 * test has called [approveNextPurchase]. The public key is kept but never checked against anything.
 * Results arrive on the main thread, and none after [dispose].
 */
class IabHelper(context: Context, private val signatureBase64: String) {
    private val packageName = context.packageName
    private val handler = Handler(Looper.getMainLooper())
    private var disposed = false
    private var asyncOperation: String? = null

    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult?)
    }

    interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult?, inv: Inventory?)
    }

    interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult?, purchase: Purchase?)
    }

    interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: Purchase?, result: IabResult?)
    }

    fun startSetup(listener: OnIabSetupFinishedListener) {
        post { listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")) }
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>?, listener: QueryInventoryFinishedListener) {
        flagStartAsync("refresh inventory")
        val inventory = Inventory()
        if (querySkuDetails) moreSkus?.forEach { inventory.addSkuDetails(SkuDetails(it, packageName)) }
        post {
            flagEndAsync()
            listener.onQueryInventoryFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory)
        }
    }

    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int, listener: OnIabPurchaseFinishedListener, extraData: String) {
        flagStartAsync("launchPurchaseFlow")
        val paid = approvedPurchase.getAndSet(false)
        post {
            flagEndAsync()
            if (paid) listener.onIabPurchaseFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), Purchase(sku))
            else listener.onIabPurchaseFinished(IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null)
        }
    }

    // No purchase screen is ever started, so no activity result is the helper's.
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

    fun consumeAsync(purchase: Purchase?, listener: OnConsumeFinishedListener) {
        flagStartAsync("consume")
        post {
            flagEndAsync()
            listener.onConsumeFinished(purchase, IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku ${purchase?.sku}"))
        }
    }

    fun flagEndAsync() {
        asyncOperation = null
    }

    fun dispose() {
        disposed = true
    }

    private fun flagStartAsync(operation: String) {
        check(asyncOperation == null) { "Can't start async operation ($operation) because another async operation ($asyncOperation) is in progress." }
        asyncOperation = operation
    }

    private fun post(block: () -> Unit) {
        handler.post { if (!disposed) block() }
    }

    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val IABHELPER_USER_CANCELLED = -1005

        private val approvedPurchase = AtomicBoolean(false)

        /** For tests only (nothing in the app calls it): the next purchase flow ends paid. */
        @JvmStatic
        fun approveNextPurchase() = approvedPurchase.set(true)
    }
}
