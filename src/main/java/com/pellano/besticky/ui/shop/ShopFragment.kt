/*
 * Shows a purchase screen whose layout and behavior depend on a config type string. onCreateView
 * resolves a ShopConfigEntity from remote JSON, falls back to the bundled defaults when the type
 * is unknown or has too few product IDs, and inflates the matching layout. onViewCreated then runs
 * initViewData to install list adapters, fonts and click listeners, and initShop fills prices and
 * button labels once BillingManager reports state 1 through onBillingStateChanged. selectedItemId
 * is the shared state: initViewData and onItemSelected write it, and the continue button reads it
 * to start the purchase flow. onStart registers the billing listener and starts the horizontal
 * auto-scroll, and onStop removes the listener and ends the animation.
 */
package com.pellano.besticky.ui.shop

import android.animation.ValueAnimator
import android.content.Context
import android.annotation.SuppressLint
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnStateChangeListener
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ss_5_scroll_content
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.shop.amplitude.ListInApps
import com.pellano.besticky.ui.shop.amplitude.SuperSaleEntity
import com.pellano.besticky.utilities.MoneyUtils
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.resetField
import com.pellano.besticky.utilities.showWebPage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Locale

class ShopFragment : Fragment(), OnItemSelectListener, View.OnClickListener, OnStateChangeListener {
    /**
     * Animator returned by makeAutoScrollAnimation. onStart ends the old one before creating a new
     * one, so only one animator scrolls the list at a time.
     */
    private var autoScrollAnimator: ValueAnimator? = null
    /**
     * Assigned only in the "fifth" branch of initViewData, so it stays null for other types and
     * onStart then starts no animation.
     */
    private var autoScrollView: RecyclerView? = null
    /**
     * Product id handed to BillingManager when continue is pressed. initViewData overwrites it
     * from the config's selected index before the listeners are set, and the list adapters change
     * it through onItemSelected.
     */
    private var selectedItemId: String = "1"
    /**
     * Bound by initVideoView. onResume checks isInitialized before playing, because only the
     * "fifth_video" path binds it.
     */
    lateinit var mVideoView: VideoView

    /**
     * One span object, reused whenever the yearly price is struck through in initShop.
     */
    private val STRIKE_THROUGH_SPAN: StrikethroughSpan = StrikethroughSpan()
    /**
     * Filled from the arguments in initViewData and sent as the "source" of the view events in
     * onResume.
     */
    var eventSource = ""

    companion object {
        const val TYPE = "type"
        const val EVENT_SOURCE = "event_source"

        @JvmStatic
        fun newInstance(configType: String, eventSource: String): ShopFragment {
            val args = Bundle()
            val fragment = ShopFragment()
            args.putString(TYPE, configType)
            args.putString(EVENT_SOURCE, eventSource)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in onCreateView before any other lifecycle method reads it. initShop may later swap
     * in a fetched config of the same type.
     */
    private lateinit var config: ShopConfigEntity
    @SuppressLint("StringFormatMatches")
    private fun initShop() {
        val root = view ?: return
        // Every reader of TYPE uses the same "android_ss_wt" default, so all of them resolve the
        // same config key.
        val type = arguments?.getString(TYPE, "android_ss_wt") ?: "android_ss_wt"

        // While the bundled default config is still in use, fetch the remote one and rebuild the view
        val remoteConfig = RConfigManager.createFromDefaultJson(type, ShopConfigEntity::class.java)
        if (remoteConfig != null && remoteConfig == config) {
            if (NetworkStateManager.isOnline) {
                FirebaseRemoteConfig.getInstance().fetch()
                val fetchType = type
                FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener {
                    val dynamicConfig =
                        RConfigManager.createFromJson(fetchType, ShopConfigEntity::class.java)
                    // The fetched config is kept only if its type matches the default's. The
                    // layout was already inflated for that type, so a different type would not
                    // match the views on screen. An unchanged config keeps the filled view.
                    if (NetworkStateManager.isOnline && dynamicConfig != null
                        && remoteConfig.type == dynamicConfig.type && dynamicConfig != config) {
                        val currentView = requireView()
                        config = dynamicConfig
                        // initViewData rebuilds the adapters for the new product list, then
                        // initShop fills the prices again. The new config differs from the
                        // default, so the nested initShop skips the fetch block and cannot loop.
                        initViewData(currentView)
                        initShop()
                    }
                }
            }
        }

        // The "none" type has nothing to fill. Each other type refreshes only the views its own
        // layout contains.
        when (config.type) {
            "none" -> { return }
            "first" -> {
                // The "first" layout offers a single product: the one chosen in initViewData.
                val productId = selectedItemId
                val product = BillingManager.getPurchase(productId)

                val button = root.findViewById<Button>(R.id.button_continue)
                val fontBold = Typeface.createFromAsset(root.context.assets, "fonts/AvenirNext-Bold.ttf")
                if (product != null) {
                    val fontProduct = Typeface.createFromAsset(root.context.assets, "fonts/AvenirNext-Medium.ttf")
                    // An id containing ".in_app." is a one-time purchase shown as "label: price".
                    // A subscription gets the trial wording when trialPeriod is above zero, and
                    // the plain per-period wording otherwise.
                    val textProduct = when {
                        product.id.contains(".in_app.") -> {
                            "${getString(R.string.ss_one_time_purchase)}: ${product.text_price}"
                        }
                        product.trialPeriod > 0 -> makeTextWithTrial(root.context, product)
                        else -> makeTextWithOutTrial(root.context, product)
                    }
                    val contUppercase = getString(R.string.Continue).uppercase(Locale.getDefault())
                    // The button shows two lines. The uppercase Continue label comes first and the
                    // product line follows after a newline, and every span offset is measured from
                    // that split.
                    val spannableString = SpannableString("$contUppercase\n$textProduct")
                    val boldFontStart = 0
                    // Example: if contUppercase is "CONTINUE", the bold 18dp spans cover 0..8, the
                    // newline sits at index 8, and the product spans run from 9 to the end.
                    val boldFontEnd = contUppercase.length
                    spannableString.setSpan(
                        CustomTypefaceSpan(fontBold),
                        boldFontStart,
                        boldFontEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        AbsoluteSizeSpan(18, true),
                        boldFontStart,
                        boldFontEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The +1 skips the newline, so the line break carries none of the small-text
                    // spans.
                    val smallFontStart = contUppercase.length + 1
                    val smallFontEnd = spannableString.length
                    spannableString.setSpan(
                        AbsoluteSizeSpan(13, true),
                        smallFontStart,
                        smallFontEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        ForegroundColorSpan(-2775296),
                        smallFontStart,
                        smallFontEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        CustomTypefaceSpan(fontProduct),
                        smallFontStart,
                        smallFontEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // All-caps is switched off so the product line keeps its case and spans. The
                    // loading branch below switches it back on.
                    button.isAllCaps = false
                    button.text = spannableString
                } else {
                    // No billing details for the product yet, so the button shows the loading text
                    // in bold until a later state change calls initShop again.
                    button.text = getText(R.string.ss_loading)
                    button.typeface = fontBold
                    button.isAllCaps = true
                }
            }
            "fifth_video" -> {
                // The discount button goes to the getDiscount case of onClick, which buys the
                // super sale's primary product.
                root.findViewById<View>(R.id.getDiscount).setOnClickListener(this)
                // When no "super_sale" JSON is available, a default SuperSaleEntity supplies the
                // product ids.
                val superSale = RConfigManager.createFromJson("super_sale", SuperSaleEntity::class.java)
                    ?: SuperSaleEntity()
                val monthProduct = BillingManager.getPurchase(superSale.productId)
                if (monthProduct != null) {
                    val trialPeriod = monthProduct.trialInDays
                    val periodName = MoneyUtils.getPeriodName(requireActivity(), monthProduct)
                    val textEnjoyTV: TextView = root.findViewById(R.id.textEnjoy)
                    val currencyCode = monthProduct.currency_code
                    // Micros are millionths of the currency unit. Example: 4990000 / 1e6 = 4.99.
                    val price = monthProduct.amount_micros / 1e6
                    val priceTxt = MoneyUtils.formatMicros(currencyCode, price, getString(R.string.ss_loading))
                    // A non-zero trial length selects the free-days sentence. With no trial, the
                    // plain unlock sentence is used.
                    if (trialPeriod != 0) {
                        textEnjoyTV.text = getString(
                            R.string.enjoy_days_for_free,
                            trialPeriod,
                            priceTxt,
                            periodName
                        )
                    } else {
                        textEnjoyTV.text = getString(
                            R.string.unlock_premium_for,
                            priceTxt,
                            periodName
                        )
                    }
                    // When the formatted price equals the loading text passed as its fallback, the
                    // sentence would embed that text, so the whole label shows just the loading
                    // text.
                    if (priceTxt == getString(R.string.ss_loading)) textEnjoyTV.setText(R.string.ss_loading)

                    val tvGoldPrice: TextView = root.findViewById(R.id.goldPrice)
                    tvGoldPrice.text = priceTxt
                    val yearProduct = BillingManager.getPurchase(superSale.secondaryProductId)
                    if (yearProduct != null) {
                        val periodYearly = MoneyUtils.getPeriodName(requireContext(), yearProduct)
                        val currencyCodeYear = yearProduct.currency_code
                        val priceYear = yearProduct.amount_micros / 1e6
                        // The yearly price is the formatted amount followed by "/" and the period
                        // name. The full string is struck through below.
                        val priceTxtYear = MoneyUtils.formatMicros(currencyCodeYear, priceYear, getString(R.string.ss_loading)) + "/" + periodYearly
                        val tvYearPrice = root.findViewById<TextView>(R.id.yearPrice)
                        // BufferType.SPANNABLE makes the stored text a Spannable, so the cast on
                        // the next line holds and the strike-through can be attached in place.
                        tvYearPrice.setText(priceTxtYear, TextView.BufferType.SPANNABLE)
                        (tvYearPrice.text as Spannable).setSpan(
                            STRIKE_THROUGH_SPAN, 0, priceTxtYear.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
            "fifth" -> {
                // Products whose details are not loaded come back as null entries. filterNotNull
                // drops them before they reach the adapter.
                val purchases = BillingManager.getPurchases(config.availableProductIDs)
                // The safe cast gives null when the list's adapter is not an ItemAdapter, and the
                // update is then skipped.
                val itemAdapter = root.findViewById<RecyclerView>(R.id.recycler_view).adapter as? ItemAdapter
                val product = BillingManager.getPurchase(selectedItemId)
                if (product != null) {
                    // Products without a trial get the subscribe label. Products with a trial get
                    // the free-trial label, matching onItemSelected.
                    if (product.trialPeriod == 0) {
                        view?.findViewById<Button>(R.id.button_continue)?.text =
                            getString(R.string.agree_and_subscribe)
                    } else {
                        view?.findViewById<Button>(R.id.button_continue)?.text =
                            getString(R.string.agree_and_free_trial)
                    }
                }
                itemAdapter?.setPurchases(purchases.filterNotNull())
            }
            else -> {
                val purchases = BillingManager.getPurchases(config.availableProductIDs)
                val itemAdapter = root.findViewById<RecyclerView>(R.id.recycler_view).adapter as? ItemAdapter
                itemAdapter?.setPurchases(purchases.filterNotNull())
            }
        }
    }
    /**
     * The video comes from a raw resource through an android.resource URI. Looping is set on the
     * MediaPlayer once it is prepared, because it does not exist before then.
     */
    private fun initVideoView(){
        mVideoView = requireView().findViewById(R.id.videoPlayer)
        val uri: Uri = Uri.parse("android.resource://" + requireActivity().packageName.toString() +"/" + R.raw.besticky)
        mVideoView.setVideoURI(uri)
        mVideoView.setOnPreparedListener{mp: MediaPlayer ->
            mp.isLooping = true
        }
    }

    /**
     * Picks the starting product, replaces short product lists with the bundled defaults, installs
     * the adapter for the config type, and wires listeners and fonts. It runs from onViewCreated,
     * and again when a fetched config arrives.
     */
    private fun initViewData(view: View) {
        val titleFont = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Heavy.ttf")
        val contentFont = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")
        val descFont = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Medium.ttf")

        val bundle = arguments ?: Bundle.EMPTY
        eventSource = bundle.getString(EVENT_SOURCE, "")

        // A missing or out-of-range selectedProductIndex falls back to 0. Example: index 3 with
        // two product IDs gives 0.
        var selectIndex =
            (config.screenSettings["selectedProductIndex"] ?: 0).let {
                if (it in config.availableProductIDs.indices) it else 0
            }
        if(config.type != "first") {
            // Every type except "first" needs at least two products. A shorter list is replaced by
            // the default config's list.
            if(config.availableProductIDs.size < 2) {
                val type = bundle.getString(TYPE, "android_ss_wt")!!
                val remoteConfig =
                    RConfigManager.createFromDefaultJson(type, ShopConfigEntity::class.java)
                if (remoteConfig != null) {
                    config.availableProductIDs = remoteConfig.availableProductIDs
                    // Products were replaced by the defaults, so start from the first one
                    selectIndex = 0
                }
            }
        }
        selectedItemId = config.availableProductIDs[selectIndex]

        // Each list type gets its own adapter class with this fragment as the selection listener.
        // Taps therefore come back through onItemSelected.
        when(config.type) {
           "fifth_video" ->{
               initVideoView()
           }
            "fifth" -> {
                val textDescription: TextView = view.findViewById(R.id.text_description)
                textDescription.typeface = contentFont
                val text = getString(R.string.ss_5_description_text)
                // Looks for "97%" in the localized text. If it is missing, the range runs from
                // "97" up to, not including, the first "%", so translations that split the two
                // still get a highlight.
                var highlightStart = text.indexOf("97%")
                var highlightEnd = 0
                if (highlightStart < 0) {
                    highlightStart = text.indexOf("97")
                    highlightEnd = text.indexOf("%")
                } else {
                    // Example: "97%" found at index 10 gives the range 10..13, which covers all
                    // three characters.
                    highlightEnd = highlightStart + 3

                }
                val titleHighlight = SpannableString(text)
                titleHighlight.setSpan(
                    ForegroundColorSpan(-51827),
                    highlightStart,
                    highlightEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                textDescription.text = titleHighlight
                // Kept in a field so that onStart can start the auto-scroll on this second list.
                autoScrollView = view.findViewById(R.id.recycler_view_2)
                autoScrollView?.let {
                    it.adapter = SS5ScrollAdapter(ss_5_scroll_content)
                }
                val itemAdapter = ShopItemAdapter5(config.availableProductIDs, this)
                itemAdapter.setSelectedIndex(selectIndex)
                view.findViewById<RecyclerView>(R.id.recycler_view).adapter = itemAdapter

                // The initial label uses the product at index 1, whatever selectIndex is.
                // onItemSelected updates it on the first tap.
                if (config.availableProductIDs.size >= 2) {
                    val product = BillingManager.getPurchase(config.availableProductIDs[1])
                    if (product != null) {
                        val button = view.findViewById<Button>(R.id.button_continue)
                        button?.let {
                            it.text =
                                if (product.trialPeriod == 0) getString(R.string.agree_and_subscribe) else getString(
                                    R.string.agree_and_free_trial
                                )
                        }
                    }
                }
            }
            "fourth" -> {
                // Locales other than English move the guideline to 25% of the layout.
                if (Locale.getDefault().language != Locale.ENGLISH.language) {
                    view.findViewById<Guideline>(R.id.guideline).setGuidelinePercent(0.25f)
                }
                // This local config shadows the property inside the branch and holds only the ID
                // list. The same pattern repeats in the next branches.
                val config = config.availableProductIDs
                val itemAdapter = ShopItemAdapter4New(config, this)
                itemAdapter.setSelectedIndex(selectIndex)
                view.findViewById<RecyclerView>(R.id.recycler_view).adapter = itemAdapter
            }
            "third" -> {
                // Tablets hide the background view of the "third" layout.
                if (resources.getBoolean(R.bool.is_tablet)) {
                    view.findViewById<View>(R.id.st_bg_view).visibility = View.GONE
                }
                val config = config.availableProductIDs
                val itemAdapter = ShopItemAdapter3New(config, this)
                itemAdapter.setSelectedIndex(selectIndex)
                view.findViewById<RecyclerView>(R.id.recycler_view).adapter = itemAdapter
            }
            "second" -> {
                val config = config.availableProductIDs
                val itemAdapter = ShopItemAdapter(config, this)
                itemAdapter.setSelectedIndex(selectIndex)
                view.findViewById<RecyclerView>(R.id.recycler_view).adapter = itemAdapter
            }
        }
        // Devices without a navigation bar hide fake_view. Layouts without that view are skipped
        // by the safe call, and a RuntimeException here is only logged.
        if (!Utilities.hasNavBar(resources)) {
            try {
                view.findViewById<View?>(R.id.fake_view)?.let {
                    it.visibility = View.GONE
                }
            } catch (e: RuntimeException) {e.printStackTrace()}
        }

        // The safe calls let one method serve every layout, because no layout holds all of these
        // views. All the clicks go to onClick.
        view.findViewById<View>(R.id.button_close)?.setOnClickListener(this)
        view.findViewById<View>(R.id.button_tou)?.setOnClickListener(this)
        view.findViewById<View>(R.id.button_pp)?.setOnClickListener(this)

        view.findViewById<Button>(R.id.button_continue)?.let {
            it.setOnClickListener(this)
            it.typeface = contentFont
        }
        view.findViewById<TextView>(R.id.title)?.let {
            // The "second" layout uses the bold font for its title. The others use the heavy font.
            it.typeface = if (config.type == "second") contentFont else titleFont
        }
        view.findViewById<TextView>(R.id.description)?.typeface = descFont
        view.findViewById<TextView>(R.id.button_tou)?.typeface = descFont
        view.findViewById<TextView>(R.id.button_pp)?.typeface = descFont

        view.findViewById<TextView>(R.id.ss_1_feature_1)?.typeface = descFont
        view.findViewById<TextView>(R.id.ss_1_feature_2)?.typeface = descFont
        view.findViewById<TextView>(R.id.ss_1_feature_3)?.typeface = descFont
    }

    /**
     * State 1 fills prices through initShop. States 0 and 3 show an error, and any other state is
     * ignored.
     */
    override fun onBillingStateChanged(state: Int) {
        when(state) {
            1 -> initShop()
            0,
            3 -> showError()
        }
    }

    /**
     * A detached fragment has no activity, and every branch needs one, so the click is dropped.
     */
    override fun onClick(v: View?) {
        val activity = activity ?: return
        when (v?.id) {
            R.id.button_close -> {
                // Closing the "fifth" screen reloads its config. If that config lists
                // addProductID, the gift dialog activity starts before the back press leaves this
                // screen.
                if (config.type == "fifth") {
                    val type = arguments?.getString(TYPE, "android_ss_wt") ?: "android_ss_wt"
                    val config =
                        (RConfigManager.createFromJson(type, ShopConfigEntity::class.java)
                            ?: RConfigManager.createFromDefaultJson(
                                type,
                                ShopConfigEntity::class.java
                            ) ?: ShopConfigEntity())
                    if (!config.addProductID.isNullOrEmpty()) {
                        ShopGiftDialogActivity.start(activity, type)
                    }
                }
                activity.onBackPressed()
            }
            // The terms and privacy buttons both open a fixed web page through showWebPage.
            R.id.button_tou -> {
                showWebPage(activity, "https://shop-vendor.example/app/android/terms")
            }
            R.id.button_pp -> {
                showWebPage(activity, "https://shop-vendor.example/app/android/privacy")
            }
            R.id.button_continue -> {
                // Purchases start only while NetworkStateManager reports online. Otherwise the
                // no-internet dialog appears.
                if (NetworkStateManager.isOnline) {
                    BillingManager.initiatePurchaseFlow(activity, selectedItemId)
                } else {
                    showOffLineError(activity)
                }
            }
            R.id.getDiscount -> {
                // Buys the super sale's primary product. Any exception thrown while starting the
                // flow also ends in the no-internet dialog.
                val superSale = RConfigManager.createFromJson("super_sale", SuperSaleEntity::class.java)
                    ?: SuperSaleEntity()
                try {
                    if (NetworkStateManager.isOnline) {
                        BillingManager.initiatePurchaseFlow(activity, superSale.productId)
                    } else showOffLineError(activity)
                } catch (e: RuntimeException) {
                    showOffLineError(activity)
                    e.printStackTrace()
                } catch (e: Exception) {
                    showOffLineError(activity)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Resolves the config in three steps: remote JSON, then the bundled default, then an empty
     * entity. An unknown type, or a list shorter than the type needs (2 products, or 3 for
     * "fourth"), switches to the default. Example: "fourth" with two IDs loads the default.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val type = arguments?.getString(TYPE, "android_ss_wt") ?: "android_ss_wt"
        config = (RConfigManager.createFromJson(type, ShopConfigEntity::class.java)
            ?: RConfigManager.createFromDefaultJson(type, ShopConfigEntity::class.java) ?: ShopConfigEntity())

        val superSale = RConfigManager.createFromJson("super_sale", SuperSaleEntity::class.java)
            ?: SuperSaleEntity()


        val typeArray =  arrayListOf("first","second","third","fourth","fifth","fifth_video")
        if (config.type !in typeArray) {
            config = RConfigManager.createFromDefaultJson(type, ShopConfigEntity::class.java)
                ?: ShopConfigEntity()
        }
        if (config.availableProductIDs.isNullOrEmpty()
            || ((config.type == "second" && config.availableProductIDs.size < 2)
                    || (config.type == "third" && config.availableProductIDs.size < 2)
                    || (config.type == "fourth" && config.availableProductIDs.size < 3)
                    || (config.type == "fifth" && config.availableProductIDs.size < 2)
                    || (config.type == "fifth_video" && config.availableProductIDs.size < 2))
        ) {
            config = RConfigManager.createFromDefaultJson(type, ShopConfigEntity::class.java)
                ?: ShopConfigEntity()
        }
        // When the super sale is enabled and the type is not "android_ss_wt", the video layout is
        // forced by rewriting config.type, whatever type the config named.
        if(type != "android_ss_wt" && superSale.enabled){
            config.type = "fifth_video"
            return inflater.inflate(R.layout.fragment_shop_5_video,container, false)
        }
        // A type without a layout, such as "none", returns a null view. onViewCreated and
        // initViewData then never run, and initShop returns at once.
        return when (config.type) {
            "first" -> inflater.inflate(R.layout.fragment_shop_1, container, false)
            "second" -> inflater.inflate(R.layout.fragment_shop_2, container, false)
            "third" -> inflater.inflate(R.layout.fragment_shop_3, container, false)
            "fourth" -> inflater.inflate(R.layout.fragment_shop_4, container, false)
            "fifth" -> inflater.inflate(R.layout.fragment_shop_5, container, false)
            "fifth_video" -> inflater.inflate(R.layout.fragment_shop_5_video, container, false)
            else -> null
        }
    }

    override fun onDestroyView() {
        resetField(this, "config")
        super.onDestroyView()
    }

    /**
     * Called by the list adapters when a row is tapped. Besides storing the id, it relabels the
     * continue button for the two "fifth" layouts.
     */
    override fun onItemSelected(item_id: String) {
        selectedItemId = item_id
        // On "fifth", a product without loaded details falls into the free-trial label, because
        // only a loaded product with no trial gets the subscribe label.
        val flag = config.type == "fifth"
        if (flag) {
            val product = BillingManager.getPurchase(item_id)
            view?.findViewById<Button>(R.id.button_continue)?.text =
                if (product != null && product.trialPeriod == 0) getString(R.string.agree_and_subscribe)
                else getString(R.string.agree_and_free_trial)
        }
        if(config.type == "fifth_video") {
            val product = BillingManager.getPurchase(item_id)
            // On "fifth_video", a missing product counts as trial 0 and gets GET_NOW. Only a
            // positive trial gets TRY_FOR_FREE.
            view?.findViewById<Button>(R.id.button_continue)?.setText(if ((product?.trialPeriod?: 0) > 0) R.string.TRY_FOR_FREE else R.string.GET_NOW)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewData(view)
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered before updateState is requested, so a state callback that the
        // update produces reaches this fragment and fills the prices.
        BillingManager.addStateListener(this)
        BillingManager.updateState()

        val type =  config.type ?: "first"
        if (type == "fifth" && autoScrollView != null) {
            // The previous animator is ended first, so returning to the screen never stacks two
            // scrolling animators.
            autoScrollAnimator?.end()
            autoScrollAnimator = makeAutoScrollAnimation(autoScrollView)
        }
        if (type == "fifth_video" && autoScrollView != null) {
            autoScrollAnimator?.end()
            autoScrollAnimator = makeAutoScrollAnimation(autoScrollView)
        }
    }

    override fun onResume() {
        super.onResume()
        val superSale = RConfigManager.createFromJson("super_sale", SuperSaleEntity::class.java)
            ?: SuperSaleEntity()
        // When the super sale is enabled and the source is not "wt", so_ss_view is sent with both
        // super-sale product ids. In every other case ss_view is sent with the config type.
        if(superSale.enabled){
            if(eventSource=="wt"){
                Analytic.EventBuilder("ss_view")
                    .set("source", eventSource)
                    .set("ssType", config.type ?: "first")
                    .send()
            } else {
                val listInApps = ListInApps()
                listInApps.list.add(superSale.productId)
                listInApps.list.add(superSale.secondaryProductId)
                Analytic.EventBuilder("so_ss_view")
                    .set("source", eventSource)
                    .set("listInApps", listInApps.toJson())
                    .send()
            }
        }else {
            Analytic.EventBuilder("ss_view")
                .set("source", eventSource)
                .set("ssType", config.type ?: "first")
                .send()
        }
        if(config.type == "fifth_video"){
            // The video view is bound here if initViewData has not bound it, then playback starts
            // each time the fragment resumes.
            if (!::mVideoView.isInitialized) {
                initVideoView()
            }
            mVideoView.start()
        }
    }

    override fun onStop() {
        // Removing the listener stops billing callbacks from touching views while the fragment is
        // stopped. Ending the animator stops the scrolling.
        BillingManager.removeStateListener(this)
        autoScrollAnimator?.end()
        super.onStop()
    }

    /**
     * Online, a generic error dialog is shown with id 0. Offline, the no-internet dialog is shown
     * with id -1.
     */
    private fun showError() {
        val activity = activity ?: return
        if (NetworkStateManager.isOnline) {
            MessageFragment.showDialog(
                activity.supportFragmentManager, 0,
                getString(R.string.Oops), getString(R.string.dialog_message_error)
            )
        } else {
            showOffLineError(activity)
        }
    }

    private fun showOffLineError(activity: FragmentActivity? = null) {
        // Uses the given activity, or the fragment's own. When neither exists, no dialog is shown.
        val fragmentActivity = activity ?: this.activity ?: return
        MessageFragment.showDialog(
            fragmentActivity.supportFragmentManager, -1, getString(R.string.dialog_title_no_internet),
            getString(R.string.dialog_message_no_internet)
        )
    }
}

/**
 * Scrolls the list sideways by 5 px on every animation frame. The animated 0..1440 value is never
 * read. Each cycle lasts 4000 ms and repeats 10000 times, about 11 hours in all, and the caller
 * must end it. A null view gives null.
 */
private fun makeAutoScrollAnimation(listTypePremRecyclerView: RecyclerView?): ValueAnimator? {
    listTypePremRecyclerView ?: return null

    val validScrollerBackup: ValueAnimator? = ValueAnimator.ofInt(0, 1440)
        .apply {
            duration = 80 * 50L
            repeatCount = 10000
            addUpdateListener {
                // The scroll speed depends on the frame rate: at 60 frames a second, 5 px per
                // frame is about 300 px per second.
                listTypePremRecyclerView.scrollBy(5, 0)
            }
            start()
        }

    return validScrollerBackup
}

/**
 * Joins three parts as "A: B/C". A is the period length from the plural resource for the billing
 * unit, B is the price text and C is the per-unit label. Example: a 1-month product gives the
 * ss_months plural for 1, the price, then ss_per_month.
 */
private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    return when (purchase.periodType) {
        SkuFullDetails.PeriodType.DAY -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_day))
        SkuFullDetails.PeriodType.WEEK -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_week))
        SkuFullDetails.PeriodType.MONTH -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_month))
        SkuFullDetails.PeriodType.YEAR -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_year))
    }
}

/**
 * Requires a non-null trialPeriodType, so it is called only for products with a positive
 * trialPeriod. The trial unit picks the plural and the billing unit picks the per-period label.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    return when (purchase.trialPeriodType!!) {
        // Example: a 7-day trial on a monthly plan passes the ss_days plural for 7, the price and
        // ss_per_month into ss_subscription_format.
        SkuFullDetails.PeriodType.DAY -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_days, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
                SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
                SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
                SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
                SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
        SkuFullDetails.PeriodType.WEEK -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_weeks, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
        SkuFullDetails.PeriodType.MONTH -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_months, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
        SkuFullDetails.PeriodType.YEAR -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_years, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
    }
}
