/*
 * Base for shop screens. onCreate reads the launch type and event source from the intent, loads a
 * shop config for that type, and finishes early when none can be built. While started, it is
 * registered with BillingManager, so billing errors become error dialogs and a successful purchase
 * becomes analytics events before the screen closes. Subclasses inherit initType, eventSource and
 * configType, which are filled in onCreate and read again when a purchase is reported.
 */
package com.pellano.besticky.ui.shop

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.BillingUpdatesListener
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.ui.shop.amplitude.ListInApps
import com.pellano.besticky.ui.shop.amplitude.SuperSaleEntity
import com.pellano.besticky.utilities.NetworkStateManager

abstract class BaseShopActivity() : AppCompatActivity(),
    BillingUpdatesListener,
    OnPremiumStateListener {

    /**
     * Config key for this screen. It is set from the TYPE extra in onCreate, with WITH_WT as the
     * default, and must not be read before that.
     */
    lateinit var initType: String
    var eventSource = ""
    /**
     * Type named by the loaded config, reported as ssType for non-sale purchases. It stays "first"
     * when the config gives none.
     */
    var configType = "first"

    companion object {
        const val EXPORT = "ss_export"
        const val LAUNCH = "ss_launch_app"
        const val TYPE = "type"
        const val WITH_WT = "android_ss_wt"
        const val INTERNAL = "android_ss_internal"

        const val EVENT_NAME = "event_name"
        const val EVENT_SOURCE = "event_source"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initType = intent.getStringExtra(TYPE) ?: WITH_WT

        // draw the window edge to edge behind translucent system bars
        this.window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )

        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )

        val rConfigManager = RConfigManager
        val config = rConfigManager.createFromDefaultJson(initType, ShopConfigEntity::class.java)
        // The config built from JSON for initType is preferred. The default JSON copy is used only
        // when that returns null.
        val configOut = rConfigManager.createFromJson(initType, ShopConfigEntity::class.java) ?: config

        // With neither config the screen closes. The return skips the lines below, so eventSource
        // and configType keep their defaults.
        if (configOut == null) {
            finish()
            return
        }

        eventSource = intent.getStringExtra(EVENT_SOURCE) ?: ""
        configType = configOut.type ?: "first"
    }

    override fun onStart() {
        super.onStart()
        // Listeners exist only between onStart and onStop, so billing callbacks never reach a
        // stopped screen.
        BillingManager.addBillingListener(this)
        BillingManager.addPremiumStateListener(this)
    }

    override fun onStop() {
        BillingManager.removePremiumStateListener(this)
        BillingManager.removeBillingListener(this)
        super.onStop()
    }

    fun showError() {
        // Online failures get the generic error dialog with id 0, and offline ones get the
        // no-internet dialog with id -1. Both close any wait dialog first.
        if (NetworkStateManager.isOnline) {
            WaitFragment.hideDialog(supportFragmentManager)
            MessageFragment.showDialog(
                supportFragmentManager,
                0,
                getString(R.string.Oops),
                getString(R.string.dialog_message_error)
            )
        } else {
            showOffLineError()
        }
    }

    fun showOffLineError() {
        WaitFragment.hideDialog(supportFragmentManager)
        MessageFragment.showDialog(
            supportFragmentManager,
            -1,
            getString(R.string.dialog_title_no_internet),
            getString(R.string.dialog_message_no_internet)
        )
    }

    override fun onBillingError(responseCode: Int) {
        // Codes 0, 1, 4 and 7 are ignored. Every other code, listed or not, ends in showError.
        when (responseCode) {
            0, 1, 4, 7 -> {
            }
            -2, -1, 2, 3, 5, 6, 8 -> showError()
            else -> showError()
        }
    }

    override fun onBillingCancel() {
    }

    override fun onBillingSuccess(sku_id: String, order_id: String) {
        // A missing super_sale config falls back to a default SuperSaleEntity, so the test below
        // always has an object.
        val saleEntity = RConfigManager.createFromJson<SuperSaleEntity>(
            "super_sale",
            SuperSaleEntity::class.java
        )?: SuperSaleEntity()

        Analytic.sendPurchase(applicationContext, sku_id, order_id)

        if (saleEntity.enabled && eventSource != "wt" && eventSource != "addScreen") {
            // strip the "com.besticky." SKU prefix
            val productId = saleEntity.productId.substring(saleEntity.productId.lastIndexOf("com.besticky.") + 13)

            val listInApps = ListInApps()
            listInApps.list.add(saleEntity.productId)
            listInApps.list.add(saleEntity.secondaryProductId)

            Analytic.EventBuilder("ss_purchase")
                .set("source", eventSource)
                .set("inAppId", productId)
                .set("listInApps", listInApps.toJson())
                .send()
        } else {
            // This assumes the same 13-character prefix: "com.besticky.pro" gives "pro".
            val productId = sku_id.drop(13)
            Analytic.EventBuilder("ss_purchase")
                .set("source", eventSource)
                .set("purchaseId", productId)
                .set("ssType", configType)
                .send(this)
        }

        // The screen closes after every successful purchase, whichever event was sent.
        finish()
    }
}
