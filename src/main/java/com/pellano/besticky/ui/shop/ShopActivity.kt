/*
 * Shows the shop in one of two modes chosen by initType: a welcome tour pager whose tour pages are
 * followed by a shop page, or a single ShopFragment placed in a container. Tour fragments move the
 * pager forward through next(), which this activity provides as an OnNextListener.
 * onPremiumStateChanged and onBackPressed both check whether the pager exists and which page is
 * showing to decide between closing, stepping back or staying. Back presses also send a cancel
 * analytics event built from the remote "super_sale" config, and may open the gift dialog before
 * closing.
 */
package com.pellano.besticky.ui.shop

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pellano.besticky.BsApplication
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.shop.amplitude.ListInApps
import com.pellano.besticky.ui.shop.amplitude.SuperSaleEntity
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities

/**
 * Number of tour pages ahead of the shop page, so tour pages are positions 0 and 1 and the shop
 * page, when present, is position 2.
 */
const val WT_PAGES_COUNT = 2

class ShopActivity : BaseShopActivity(), OnNextListener {

    companion object {

        /**
         * Builds the same intent as start() without launching it, so the caller decides how to
         * start the activity.
         */
        @JvmStatic
        fun createIntent(context: Context, type: String, event_source: String): Intent {
            val intent = Intent(context, ShopActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("event_source", event_source)
            return intent
        }

        @JvmStatic
        fun start(context: Context, type: String, event_source: String) {
            val intent = Intent(context, ShopActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("event_source", event_source)
            context.startActivity(intent)
        }
    }

    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {

        // On tablets this reads the raw "type" extra, treating a missing extra as the tour type,
        // and sets the tour background before super.onCreate runs.
        val tabletLayout = resources.getBoolean(R.bool.is_tablet)
        if (tabletLayout) {
            val type = intent.getStringExtra("type") ?: "android_ss_wt"
            if (type == "android_ss_wt") {
                window.setBackgroundDrawableResource(R.drawable.shop_background_img_tablet)
            }
        }

        super.onCreate(savedInstanceState)

        if (initType == "android_ss_wt") {
            setContentView(R.layout.activity_shop_welcome_tour)

            val indicatorView = findViewById<View>(R.id.page_indicator_view)
            val lpIndicator = indicatorView.layoutParams as ViewGroup.MarginLayoutParams
            // The margin is reset from the dimension first, so adding the navigation bar height is
            // not repeated onto an earlier value.
            lpIndicator.bottomMargin =
                resources.getDimensionPixelSize(R.dimen.view_pager_indicator_margin_bottom)
            if (Utilities.hasNavBar(resources))
                lpIndicator.bottomMargin += resources.getDimensionPixelSize(R.dimen.navigation_bar_height)

            viewPager = findViewById(R.id.view_pager)
            viewPager.adapter = SectionsPagerAdapter(supportFragmentManager, initType, true)
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(p0: Int) {
                }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                }

                // The tour is marked as shown only once the shop page is reached; a user who is
                // already premium has nothing to buy, so the activity closes after a 300 ms delay.
                override fun onPageSelected(p0: Int) {
                    if (p0 < WT_PAGES_COUNT) return

                    PrefUtils.setWTShown(BsApplication.context())
                    if (BillingManager.isPremium) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            finish()
                        }, 300)
                    }

                }
            })
        } else {
            setContentView(R.layout.activity_shop)
            // commitAllowingStateLoss lets the transaction commit even when the state has already
            // been saved, instead of throwing.
            val fragment = ShopFragment.newInstance(initType, eventSource)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
        }

        if (tabletLayout)
            // Makes the window fill the screen on tablets, after the content has been set.
            window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // The result is OK whether or not anything was bought.
        setResult(RESULT_OK)
    }

    /**
     * The tour's continue button moves the pager to the next page.
     */
    override fun next() {
        viewPager.currentItem += 1
    }

    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        // Only a change to premium matters. In tour mode the activity closes only from the shop
        // page, so a purchase made while a tour page is showing leaves the tour open.
        if (!value) return

        if (::viewPager.isInitialized) {
            if (viewPager.currentItem >= WT_PAGES_COUNT)
                finish()

        } else
            finish()
    }

    override fun onBackPressed() {
        // A missing or unreadable "super_sale" config falls back to a default SuperSaleEntity, so
        // the checks below never see null.
        var superSaleEntity = RConfigManager.createFromJson(
            "super_sale",
            SuperSaleEntity::class.java
        )
        if (superSaleEntity == null) {
            superSaleEntity = SuperSaleEntity()
        }

        // In tour mode, back from the shop page logs a cancel event and closes, back from page 1
        // returns to page 0, and back on page 0 is consumed without any effect.
        if (::viewPager.isInitialized) {
            if (viewPager.currentItem >= WT_PAGES_COUNT) {
                if (superSaleEntity.enabled) {
                    // A shop reached from the tour source always logs "ss_cancel", even when the
                    // super sale is enabled.
                    if (eventSource == "wt") {
                        Analytic.EventBuilder("ss_cancel")
                            .set("source", eventSource)
                            .set("ssType", configType).send()
                    } else {
                        val lst = ListInApps()
                        lst.list.add(superSaleEntity.productId)
                        lst.list.add(superSaleEntity.secondaryProductId)
                        Analytic.EventBuilder("so_ss_cancel")
                            .set("source", eventSource)
                            .set("listInApps", lst.toJson()).send()
                    }

                } else {
                    Analytic.EventBuilder("ss_cancel")
                        .set("source", eventSource)
                        .set("ssType", configType).send()
                }

                super.onBackPressed()
            } else if (viewPager.currentItem == 1) {
                viewPager.currentItem = 0
            }

            return
        }

        if (superSaleEntity.enabled) {
            val lst = ListInApps()
            lst.list.add(superSaleEntity.productId)
            lst.list.add(superSaleEntity.secondaryProductId)
            Analytic.EventBuilder("so_ss_cancel")
                .set("source", eventSource)
                .set("listInApps", lst.toJson()).send()
        } else {
            Analytic.EventBuilder("ss_cancel")
                .set("source", eventSource)
                .set("ssType", configType).send()
        }

        // For the "fifth" config with the super sale on, the shop config is looked up from remote
        // config, then from the default JSON, then built fresh. A freshly built ShopConfigEntity
        // has an empty addProductID, so that last fallback never opens the gift dialog.
        if (configType == "fifth" && superSaleEntity.enabled) {
            var shopConfig = RConfigManager.createFromJson(
                initType,
                ShopConfigEntity::class.java
            )
            if (shopConfig == null) {
                shopConfig = RConfigManager.createFromDefaultJson(
                    initType,
                    ShopConfigEntity::class.java
                )
                if (shopConfig == null) {
                    shopConfig = ShopConfigEntity()
                }
            }

            if (!shopConfig.addProductID.isNullOrEmpty()) {
                ShopGiftDialogActivity.start(this, initType)
            }
        }
        finish()
    }

    /**
     * Uses 3 pages when hasShop is true and 2 otherwise; positions below WT_PAGES_COUNT get a
     * WTFragment, and any other position gets a ShopFragment for cfgType.
     */
    inner class SectionsPagerAdapter(
        fm: FragmentManager,
        private val cfgType: String,
        val hasShop: Boolean
    ) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return if (hasShop)
                WT_PAGES_COUNT + 1
            else
                WT_PAGES_COUNT
        }

        override fun getItem(position: Int): Fragment {
            return if (position < WT_PAGES_COUNT)
                WTFragment.newInstance(position)
            else
                ShopFragment.newInstance(cfgType, eventSource)
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the pager treat every page as changed, so it recreates the
            // fragments on notifyDataSetChanged.
            return PagerAdapter.POSITION_NONE
        }
    }

}
