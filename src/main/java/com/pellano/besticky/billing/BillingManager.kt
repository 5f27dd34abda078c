/*
 * Keeps the app's premium flag in step with Google Play Billing and passes billing events on to
 * registered listeners. updateState opens the connection. A successful setup loads product details
 * for the remote-config ids and queries owned subscriptions and in-app items. Their purchased
 * entries are acknowledged and saved to default shared preferences as a sku id plus an expiry
 * time. loadLastState reads that pair back to decide isPremium, both at startup and after each
 * batch of purchases. Every listener callback is posted to the main looper, and the listener sets
 * are copy-on-write, so they may change while a notification iterates.
 */
package com.pellano.besticky.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.pellano.besticky.BsApplication
import com.pellano.besticky.PaymentType
import com.pellano.besticky.remote_config.RConfigManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

const val IN_APP_TEMPLATE: String = ".in_app."
const val PIT: String = "pit"
const val SP_TM: String = "sp_tm"

/**
 * Overwrites the single saved pair, so only the last call counts; time is an absolute expiry in
 * epoch milliseconds.
 */
fun saveState(context: Context, id: String, time: Long) {
    PreferenceManager.getDefaultSharedPreferences(context)
            .edit { putLong(SP_TM, time); putString(PIT, id) }
}

const val TAG = "_BillingManager_"


/**
 * Premium holds when a sku id is saved and either the id contains IN_APP_TEMPLATE, which never
 * expires, or the saved time is at least 1 and not yet past. For example, id "x.subs" with time
 * 1000 and now 2000 gives false, and the same id with time 3000 gives true. With no saved id the
 * result is false whatever the time.
 */
fun loadLastState(context: Context): Boolean {
    val sp = PreferenceManager.getDefaultSharedPreferences(context)

    val pit_tm: Long = sp.getLong(SP_TM, 0)
    val sku_id: String? = sp.getString(PIT, null)
    Log.v("TAG", "PIT " + sku_id)
    Log.v("TAG", "PIT_SP_TM " + pit_tm)
    Log.v("TAG", "PIT_CURRENT " + System.currentTimeMillis())

    return sku_id != null && ((sku_id.contains(IN_APP_TEMPLATE)) || (pit_tm >= 1 && pit_tm >= System.currentTimeMillis()))
}

/**
 * Wraps the Play Billing client. The premium state comes only from a purchase the store reports,
 * or from the state saved after one (loadLastState).
 */
object BillingManager : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Read once from the saved state when the object is first used; after that only onPurchases
     * changes it.
     */
    var isPremium: Boolean = loadLastState(BsApplication.context())
        private set

    @BillingState
    private var state = BillingState.STATE_NOT_INITIALISED
    /**
     * Passed to error listeners when a purchase can't start, so it holds the last setup or
     * disconnect code.
     */
    private var lastResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
    private val uiHandler = Handler(Looper.getMainLooper())
    private val premiumListeners = CopyOnWriteArraySet<OnPremiumStateListener>()
    private val stateListeners = CopyOnWriteArraySet<OnStateChangeListener>()
    private val billingListeners = CopyOnWriteArraySet<BillingUpdatesListener>()
    private val skuDetails = ConcurrentHashMap<String, SkuFullDetails>()

    /**
     * Built on first use; this object receives purchase updates through setListener and setup
     * callbacks through startConnection.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(BsApplication.context()).setListener(this).enablePendingPurchases().build()
    }

    fun addPremiumStateListener(listener: OnPremiumStateListener) {
        premiumListeners.add(listener)
    }

    fun removePremiumStateListener(listener: OnPremiumStateListener) {
        premiumListeners.remove(listener)
    }

    /**
     * Tells the listeners of a change; it never changes isPremium itself.
     */
    fun notifyPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        uiHandler.post { premiumListeners.forEach { it.onPremiumStateChanged(paymentType, value) } }
    }

    fun addStateListener(listener: OnStateChangeListener) {
        stateListeners.add(listener)
    }

    fun removeStateListener(listener: OnStateChangeListener) {
        stateListeners.remove(listener)
    }

    fun addBillingListener(listener: BillingUpdatesListener) {
        billingListeners.add(listener)
    }

    fun removeBillingListener(listener: BillingUpdatesListener) {
        billingListeners.remove(listener)
    }

    /**
     * Connects when the client isn't ready, then reports the current state to the state listeners.
     */
    fun updateState() {
        // Skipping while ready or preparing keeps repeated calls from starting a second
        // connection; state listeners are told the current state either way.
        if (state != BillingState.STATE_OK_READY && state != BillingState.STATE_PREPARING) {
            setState(BillingState.STATE_PREPARING)
            client.startConnection(this)
        }
        notifyState()
    }

    fun getPurchase(skuId: String): SkuFullDetails? = skuDetails[skuId]

    fun getPurchases(ids: Array<String>): MutableList<SkuFullDetails?> = ids.map { skuDetails[it] }.toMutableList()

    fun initiatePurchaseFlow(activity: Activity, skuId: String) {
        val details = skuDetails[skuId]
        // A purchase needs both a ready client and details that querySkuDetails has already loaded
        // for the sku.
        if (state != BillingState.STATE_OK_READY || details == null) {
            notifyBillingError(lastResponseCode)
            return
        }
        val result = client.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setSkuDetails(details.originalSkuDetails).build()
        )
        // Only launch failures are reported here; the outcome of the flow arrives later in
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) notifyBillingError(result.responseCode)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        Log.v(TAG, "setup: " + result.decodeResponseCode())
        lastResponseCode = result.responseCode
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                setState(BillingState.STATE_OK_READY)
                // Details and purchases are queried at the same time, so purchase callbacks can
                // run before the details exist; in that case the saved expiry is just the purchase
                // time.
                querySkuDetails()
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, list -> onPurchases(list) }
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, list -> onPurchases(list) }
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> setState(BillingState.STATE_ERROR_OFFLINE)
            else -> setState(BillingState.STATE_ERROR)
        }
        notifyState()
    }

    override fun onBillingServiceDisconnected() {
        lastResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        setState(BillingState.STATE_DISCONNECTED)
        notifyState()
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            // Only entries that onPurchases keeps as PURCHASED are reported as success, each with
            // its first sku; pending purchases produce no callback.
            BillingClient.BillingResponseCode.OK -> onPurchases(purchases ?: emptyList<Purchase>()).forEach { purchase ->
                uiHandler.post { billingListeners.forEach { it.onBillingSuccess(purchase.skus[0], purchase.orderId) } }
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                uiHandler.post { billingListeners.forEach { it.onBillingCancel() } }
            else -> notifyBillingError(result.responseCode)
        }
    }

    /**
     * Keeps the purchased ones, acknowledges them and saves until when they make the user premium.
     */
    private fun onPurchases(purchases: List<Purchase>): List<Purchase> {
        val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Each purchased entry overwrites the saved pair, so with several purchases the last one
        // in the list decides.
        purchased.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                client.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                ) { Log.v(TAG, "acknowledge: " + it.decodeResponseCode()) }
            }
            val record = InternalPurchaseRecord(purchase)
            val details = skuDetails[record.getSku()]
            // Expiry adds the sku's period and trial to the purchase time: a P1M plan with a P1W
            // trial bought at t gives t + 37 days. Without loaded details nothing is added.
            val expiry = record.purchaseTime + (details?.let { it.periodMillis + it.trialPeriodMillis } ?: 0)
            saveState(BsApplication.context(), record.getSku(), expiry)
        }
        // An empty list saves nothing, so the earlier saved state, not the list, sets isPremium;
        // listeners hear only actual changes.
        val premium = loadLastState(BsApplication.context())
        if (premium != isPremium) {
            isPremium = premium
            notifyPremiumStateChanged(PaymentType.MONEY, premium)
        }
        return purchased
    }

    private fun querySkuDetails() {
        val ids = RConfigManager.getPurchasesIDs().toList()
        for (type in listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP)) {
            // One query runs per sku type, and the results of both merge into skuDetails keyed by
            // sku. Each successful query sends a state notification so screens can show prices.
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build()) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    list?.forEach { skuDetails[it.sku] = SkuFullDetails(it) }
                    notifyState()
                }
            }
        }
    }

    private fun setState(@BillingState value: Int) {
        state = value
    }

    private fun notifyState() {
        // Captured before posting, so listeners get the state of this moment even if it changes
        // before the main thread runs.
        val current = state
        uiHandler.post { stateListeners.forEach { it.onBillingStateChanged(current) } }
    }

    private fun notifyBillingError(code: Int) {
        uiHandler.post { billingListeners.forEach { it.onBillingError(code) } }
    }
}
