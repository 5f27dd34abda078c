/*
 * Shows a full-screen gift offer for one subscription product and runs its purchase. onCreate
 * binds views, fonts and a highlighted description. onStart registers the activity with
 * BillingManager, and onStop unregisters it. Billing state 1 calls initShop, which reads the
 * product ID from remote config and fills in the price text. Tapping the open button buys that
 * productID, so a tap before initShop has run sends whatever productID held then. Once a premium
 * state turns true, the activity closes.
 */
package com.pellano.besticky.ui.shop

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnStateChangeListener
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.shop.amplitude.SuperSaleEntity
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.billing.SkuFullDetails

class ShopGiftDialogActivity : BaseShopActivity(), View.OnClickListener, OnStateChangeListener {

    lateinit var textAmount: TextView
    var productID = ""

    private fun showOfflineError() {
        MessageFragment.showDialog(supportFragmentManager, -1, getString(R.string.dialog_title_no_internet), getString(R.string.dialog_message_no_internet))
    }

    @Suppress("RemoveExplicitTypeArguments")
    fun initShop() {
        // Each fallback covers a failure of the one before: remote JSON first, then bundled
        // default JSON, then a default-constructed entity, so strategy is never null.
        val strategy = RConfigManager.createFromJson<ShopConfigEntity>(initType, ShopConfigEntity::class.java)
            ?: RConfigManager.createFromDefaultJson<ShopConfigEntity>(initType, ShopConfigEntity::class.java)
            ?: ShopConfigEntity()
        productID = strategy.addProductID
        val purchase = BillingManager.getPurchase(productID)
        // When the details are not loaded yet, a loading text is shown instead; a later state 1
        // runs initShop again and replaces it.
        textAmount.text = if (purchase != null) {
            makeGiftTextWithTrial(this, purchase)
        } else {
            getString(R.string.ss_loading)
        }
    }

    override fun onBillingStateChanged(state: Int) {
        // Only states 0, 1 and 3 are handled; any other state is ignored.
        when (state) {
            0 -> showError()
            1 -> initShop()
            3 -> showError()
        }
    }

    override fun onClick(view: View?) {
        // With no connection, the offline dialog is shown and no purchase flow starts.
        if (!NetworkStateManager.isOnline) {
            showOfflineError()
            return
        }
        BillingManager.initiatePurchaseFlow(this, productID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configType = "added"
        eventSource = "addScreen"
        setContentView(R.layout.activity_dialog_shop_gift)
        // Stretches the window to fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val avenirHeavy = Typeface.createFromAsset(assets, "fonts/AvenirNext-Heavy.ttf")
        val avenirDemiBold = Typeface.createFromAsset(assets, "fonts/AvenirNext-DemiBold.ttf")
        val avenirBold = Typeface.createFromAsset(assets, "fonts/AvenirNext-Bold.ttf")
        val avenirMedium = Typeface.createFromAsset(assets, "fonts/AvenirNext-Medium.ttf")

        textAmount = findViewById(R.id.text_amount)
        textAmount.typeface = avenirMedium
        val buttonClose = findViewById<View>(R.id.button_close)
        buttonClose.setOnClickListener {
            // The cancel event is sent before leaving, with the same source and type fields as the
            // view event in onStart.
            Analytic.EventBuilder("ss_cancel")
                .set("source", eventSource)
                .set("ssType", configType)
                .send()
            onBackPressed()
        }
        val buttonOpen = findViewById<Button>(R.id.button_open)
        buttonOpen.typeface = avenirBold
        buttonOpen.setOnClickListener(this)

        val description1 = findViewById<TextView>(R.id.description_text_1)
        description1.typeface = avenirHeavy

        val description2 = findViewById<TextView>(R.id.description_text_2)
        description2.typeface = avenirDemiBold

        // The part between the asterisks gets highlighted
        val summ = getString(R.string.Open_the_full_free_version_right_now)
        // The string must contain two asterisks. For "a *b* c", i1=2 and i2=4, and removing the
        // asterisks gives "a b c". Since the first asterisk is gone, the marked text shifts left
        // by one, so the span runs from 2 to an exclusive end of 3 and covers "b".
        val i1 = summ.indexOf('*')
        val i2 = summ.indexOf('*', i1 + 1)
        val sum = summ.replace("*", "")
        val spannableString = SpannableString(sum)
        // The literal is a Long ARGB value, so toInt() is needed.
        val foregroundSpanColor = ForegroundColorSpan(0xFFE8075C.toInt())
        spannableString.setSpan(foregroundSpanColor, i1, i2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        description2.text = spannableString
    }

    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        // Any payment type turning premium on closes the offer.
        if (value) finish()
    }

    override fun onStart() {
        super.onStart()
        // The listener is active only between onStart and onStop.
        BillingManager.addStateListener(this)
        BillingManager.updateState()
        val entity: SuperSaleEntity? = RConfigManager.createFromJson<SuperSaleEntity>("super_sale", SuperSaleEntity::class.java)
            ?: SuperSaleEntity()

        Analytic.EventBuilder("ss_view")
            .set("source", eventSource)
            .set("ssType", configType)
            .send()
    }

    override fun onStop() {
        BillingManager.removeStateListener(this)
        super.onStop()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, type: String) {
            // Passes the type plus a fixed event source as extras.
            context.startActivity(
                Intent(context, ShopGiftDialogActivity::class.java)
                    .putExtra("type", type)
                    .putExtra("event_source", "addScreen")
            )
        }
    }
}

/**
 * Fills a three-argument format: the trial length with the per-day label (trialInDays 3 gives "3 "
 * followed by that label), the price text, and the label for the billing period.
 */
private fun makeGiftTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    return context.getString(R.string.ss_subscription_format,
            "${purchase.trialInDays} ${context.getString(R.string.ss_per_day)}"
            , purchase.text_price
            , when (purchase.periodType) {
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    })
}
