/*
 * Lets the user place text, static image and animated add-on layers over a masked picture, then
 * flattens them into bitmaps for the next outline screen. onViewCreated builds the masked base
 * image from RenderOld and stores it in the activity-scoped CreateStickerViewModel. Every layer
 * lives both in createStickerModel.otherLayers and as a StickerLayerView child of layerContainer,
 * and onStart rebuilds the views from the list when the container is empty. Toolbar callbacks
 * apply edits to selectedSticker, and paid add-on choices are gated by BillingManager and
 * PrefUtils before a layer is added. On Done, a still sticker is drawn at once, while animated
 * layers are first sampled as frames by a one-second CountDownTimer.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toFile
import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.PaymentType
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.colors
import com.pellano.besticky.borderColors
import com.pellano.besticky.textAligns
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.render.maskOverlayBitmap
import com.pellano.besticky.render.layers.BitmapAnimationLayer
import com.pellano.besticky.render.layers.BitmapLayer
import com.pellano.besticky.render.layers.BitmapStaticWebLayer
import com.pellano.besticky.render.layers.ExtLayer
import com.pellano.besticky.render.layers.TextLayer
import com.pellano.besticky.ui.screen_create_sticker.addons.AddonPackInfo
import com.pellano.besticky.ui.screen_create_sticker.addons.AddonPackInfoWrapper
import com.pellano.besticky.ui.screen_create_sticker.addons.AddonsToolbarView
import com.pellano.besticky.ui.screen_create_sticker.addons.OnAddonsToolbarListener
import com.pellano.besticky.ui.screen_create_sticker.text.CreateTextDialog
import com.pellano.besticky.ui.screen_create_sticker.text.LayerContainerView
import com.pellano.besticky.ui.screen_create_sticker.text.OnStickerLayerListener
import com.pellano.besticky.ui.screen_create_sticker.text.OnTextToolbarListener
import com.pellano.besticky.ui.screen_create_sticker.text.StickerLayerView
import com.pellano.besticky.ui.screen_create_sticker.text.TextToolbarView
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.resetField
import com.github.penfeizhou.animation.webp.WebPDrawable

import java.io.File

import okhttp3.internal.toHexString

/**
 * One instance serves as the click handler and as the listener for both toolbars, every sticker
 * view, the layer container and premium-state changes, so all UI events from this screen end up in
 * the methods below.
 */
class AddTextFragment : ModuleBaseFragment(),
    View.OnClickListener,
    OnToolbarListener,
    OnTextToolbarListener,
    OnAddonsToolbarListener,
    OnStickerLayerListener,
    LayerContainerView.LayerContainerListener,
    OnPremiumStateListener {
    /**
     * These view and navigation references are assigned in onViewCreated and passed by name to
     * resetField in onDestroyView, so code should touch them only while the view exists.
     */
    lateinit var buttonDone: Button
    lateinit var textToolbar: TextToolbarView
    lateinit var addonsToolbar: AddonsToolbarView
    lateinit var buttonPremium: View
    lateinit var imageView: ImageView
    lateinit var layerContainer: LayerContainerView
    lateinit var navController: NavController
    /**
     * Read once when the fragment is constructed; the lookups below compare with == true, so a
     * missing key counts the same as false.
     */
    val unlockContent: Map<String, Boolean> = RConfigManager.getUnlockContent()
    /**
     * The sticker that text toolbar edits and edit results apply to; set only by an edit-mode
     * activation and cleared on toolbar close, removal of that sticker or leaving the screen.
     */
    private var selectedSticker: StickerLayerView? = null
    private var onBackCallback: OnBackPressedCallback? = null
    /**
     * Kept so onDestroyView can cancel frame recording before onFinish touches released views.
     */
    private var frameTimer: CountDownTimer? = null

    /**
     * Scoped to the activity, so the masked bitmap, the layer list and the rendered results
     * outlive this fragment's view and are shared with the other sticker screens.
     */
    val createStickerModel : CreateStickerViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener { manualClose() }
        view.findViewById<View>(R.id.button_text).setOnClickListener(this)
        view.findViewById<View>(R.id.button_addons).setOnClickListener(this)
        buttonDone = toolbar.findViewById(R.id.button_done)
        buttonDone.setOnClickListener(this)
        buttonPremium = view.findViewById(R.id.button_premium)
        buttonPremium.setOnClickListener(this)
        layerContainer = view.findViewById(R.id.layer_container)
        layerContainer.listener = this
        textToolbar = view.findViewById(R.id.text_toolbar)
        textToolbar.onTextToolbarListener = this
        addonsToolbar = view.findViewById(R.id.addons_toolbar)
        addonsToolbar.onAddonsToolbarListener = this
        // When the renderer holds no mask or source, a 1x1 bitmap stands in, so maskOverlayBitmap
        // is always called with non-null bitmaps.
        var maskBitmap: Bitmap? = RenderOld.getInstance().maskBitmap
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        var bitmapSource: Bitmap? = RenderOld.getInstance().sourceBitmap
        if (bitmapSource == null) {
            bitmapSource = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
        }
        val bitmapSourceMatrix = RenderOld.getInstance().sourceBitmapMatrix
        val bitmapSourceRect = RenderOld.getInstance().manualCropRect

        // The result is stored in the view model, shown in imageView, and later drawn as the
        // bottom layer of the exported bitmap on Done and in onFinish.
        val maskedBitmap = maskOverlayBitmap(
            maskBitmap,
            bitmapSource,
            bitmapSourceMatrix,
            bitmapSourceRect
        )
        createStickerModel.maskedBitmap = maskedBitmap


        imageView = view.findViewById(R.id.image)
        imageView.setImageBitmap(
            createStickerModel.maskedBitmap
        )

        // Back is handled in order: an open text toolbar closes first, then an open add-ons
        // toolbar, and only then does the screen close. The callback is added to the activity's
        // dispatcher, so onDestroyView removes it by hand.
        onBackCallback = requireActivity().onBackPressedDispatcher.addCallback {
            when {
                (textToolbar.visibility == View.VISIBLE) -> hideTextToolBar()
                (addonsToolbar.visibility == View.VISIBLE) -> hideAddonsToolBar()
                else -> manualClose()
            }
        }
    }

    private fun manualClose() {
        selectedSticker = null

        // Records for analytics which kinds of layers are discarded on leaving the screen
        val container = layerContainer
        // The loop is posted, so it runs after popBackStack below has returned; it reads the local
        // container captured above rather than the field that onDestroyView hands to resetField.
        Handler(Looper.getMainLooper()).post {
            for (i in 0 until (container.childCount)) {
                when (val view = container.getChildAt(i)) {
                    is StickerLayerView -> {
                        if (view.layer is TextLayer)
                            AnalyticHelper.textDelete = true
                        else if (view.layer is BitmapLayer)
                            AnalyticHelper.addOnsDelete = true
                    }
                }
            }
        }


        // Leaving by the toolbar arrow or back button does not clear
        // createStickerModel.otherLayers; only the selection is dropped.
        navController.popBackStack()

    }

    override fun onDestroyView() {
        // Without removing it, the activity-level callback would keep calling the toolbar methods
        // of this destroyed view.
        onBackCallback?.remove()
        onBackCallback = null
        // Cancelling stops onFinish from rendering and navigating after the views are gone.
        frameTimer?.cancel()
        frameTimer = null

        resetField(this, "buttonDone")
        resetField(this, "textToolbar")
        resetField(this, "addonsToolbar")
        resetField(this, "buttonPremium")
        resetField(this, "imageView")
        resetField(this, "navController")
        resetField(this, "layerContainer")
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // A fresh view has an empty container while the model may still hold layers, e.g. after
        // returning from the outline screen, so the views are recreated from the list; the
        // childCount check keeps a repeated onStart on the same view from adding duplicates.
        if (layerContainer.childCount == 0 &&
            createStickerModel.otherLayers.isNotEmpty()) {
            val context = activity ?: return
            createStickerModel.otherLayers.forEach { layer ->
                val stickerLayer = StickerLayerView(context, layer)
                // On API 28 and above the animation is restarted; the cast relies on drawableData
                // holding the AnimatedImageDrawable stored by the animated add-on handlers.
                if (layer is BitmapAnimationLayer) {
                    stickerLayer.isAnimationLayer = true
                    val animDrawable = layer.drawableData
                    if (animDrawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        (animDrawable as AnimatedImageDrawable).start()
                    }
                }
                stickerLayer.stickerLayerListener = this
                layerContainer.addLayerView(stickerLayer)
            }
            // At least one layer exists here, so the button reads Done rather than Skip.
            buttonDone.setText(R.string.Done)

        }
        // The listener is added here and removed in onStop, so premium changes are only delivered
        // while the fragment is started; the state at start is applied directly instead.
        if (BillingManager.isPremium) {
            if (buttonPremium.visibility == View.VISIBLE) {
                buttonPremium.visibility = View.INVISIBLE
            }
            addonsToolbar.notifyDataSetPremiumChanged()
        }
        BillingManager.addPremiumStateListener(this)
    }

    override fun onStop() {
        BillingManager.removePremiumStateListener(this)
        super.onStop()
    }

    /**
     * Only a change of the MONEY payment type shows or hides the premium button, but any change
     * refreshes the add-ons toolbar.
     */
    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        if (paymentType == PaymentType.MONEY) {
            showButtonPremium(value)
        }
        addonsToolbar.notifyDataSetPremiumChanged()
    }

    /**
     * Clicks are ignored unless the host is a CreateStickerActivity and isNotPossibleClick returns
     * false.
     */
    override fun onClick(v: View?) {
        val parent = activity as? CreateStickerActivity ?: return
        if (isNotPossibleClick()) {
            return
        }
        when (v?.id) {
            R.id.button_text -> {
                CreateTextDialog.showDialogWithResult(
                    this
                )
            }
            // Analytics counters are cleared and then refilled from the layers present now, and
            // the border defaults (first entry of borderColors, size 7) are written to both the
            // renderer and the view model.
            R.id.button_done -> {
                showWaitDialog()
                AnalyticHelper.textCount = 0
                AnalyticHelper.textColors.clear()
                AnalyticHelper.addOnsCount = 0
                AnalyticHelper.addOns.clear()
                AnalyticHelper.addOnsCategory.clear()

                RenderOld.getInstance().setBorderColor(borderColors[0])
                RenderOld.getInstance().setBorderSize(7)

                createStickerModel.borderColor = borderColors[0]
                createStickerModel.borderSize = 7

                // Subtracting the container's x and y from the image's bounds gives the image
                // rectangle in container coordinates when both share a parent; e.g. image left 40
                // and container x 10 give left 30.
                val leftRect = (imageView.left.toFloat() - layerContainer.x)
                val topRect = (imageView.top.toFloat() - layerContainer.y)
                val rightRect = (imageView.right.toFloat() - layerContainer.x)
                val bottomRect = (imageView.bottom.toFloat() - layerContainer.y)

                val targetRect = RectF(
                    leftRect,
                    topRect,
                    rightRect,
                    bottomRect
                )

                // The output has the container's size, so stickers drawn with zero offset and
                // scale 1 land where they appear on screen.
                val bitmap = Bitmap.createBitmap(
                    layerContainer.width,
                    layerContainer.height,
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)
                // A null source rectangle draws the whole masked bitmap scaled into targetRect,
                // with filtering for smoother scaling.
                canvas.drawBitmap(
                    createStickerModel.maskedBitmap,
                    null,
                    targetRect,
                    Paint(
                        Paint.ANTI_ALIAS_FLAG
                                or Paint.FILTER_BITMAP_FLAG
                    )
                )


                if (layerContainer.childCount > 0) {
                    var isAnimationLayer = false
                    for (i in 0 until (layerContainer.childCount)) {
                        when (val view = layerContainer.getChildAt(i)) {
                            is StickerLayerView -> {
                                when (view.layer) {
                                    is TextLayer -> {
                                        // textColorIndex indexes the colors table, and the hex
                                        // form of that color int is what gets recorded.
                                        AnalyticHelper.textCount++
                                        AnalyticHelper.textColors.add(
                                            colors[(view.layer as TextLayer).textColorIndex].toHexString()
                                        )
                                    }
                                    is BitmapLayer -> {
                                        AnalyticHelper.addOnsCount++
                                        AnalyticHelper.addOns.add((view.layer as BitmapLayer).addonName)
                                        AnalyticHelper.addOnsCategory.add((view.layer as BitmapLayer).packName)
                                    }
                                    is BitmapAnimationLayer -> {
                                        // Animation layers are counted as add-ons with fixed name
                                        // and category strings.
                                        AnalyticHelper.addOnsCount++
                                        AnalyticHelper.addOns.add("animationAddonStub")
                                        AnalyticHelper.addOnsCategory.add("animationpackNameStub")
                                        // A single animation layer is enough to send the whole
                                        // export down the frame-recording path.
                                        isAnimationLayer = true
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                    when {
                        isAnimationLayer -> {
                            // The wait dialog stays up until the timer's onFinish has built the
                            // preview.
                            startRecordingFrameTimer()
                        }
                        else -> {
                            for (i in 0 until (layerContainer.childCount)) {
                                when (val view = layerContainer.getChildAt(i)) {
                                    is StickerLayerView -> {
                                        // Children are drawn in index order, so later stickers
                                        // paint over earlier ones, matching the on-screen
                                        // stacking.
                                        view.drawWithTransformation(canvas, 0f, 0f, 1f)
                                    }
                                }
                            }
                            // The canvas is detached before the bitmap is handed to the view
                            // model.
                            canvas.setBitmap(null)
                            createStickerModel.multilayerBitmap = bitmap
                            // Navigation to the outline screen and hiding the wait dialog both
                            // wait for the createStickerPreview callback.
                            createStickerModel.createStickerPreview(bitmap) {
                                startOutLineFragment(R.id.add_outline_fragment)
                                hideWaitDialog()
                            }
                        }
                    }
                }
                else {
                    // With no layers the export is just the masked image; the button showed Skip
                    // in this state.
                    canvas.setBitmap(null)
                    createStickerModel.multilayerBitmap = bitmap
                    createStickerModel.createStickerPreview(bitmap) {
                        startOutLineFragment(R.id.add_outline_fragment)
                        hideWaitDialog()
                    }
                }

            }
            R.id.button_addons -> {
                showAddonsToolBar()
            }
            R.id.button_premium -> {
                ShopActivity.start(parent, "android_ss_internal", "addOnsLablePremium")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_text, container, false)
    }

    /**
     * The button is shown only when asked for and the user is not premium; in every other case it
     * becomes INVISIBLE, which keeps its layout space. Visibility is only written when it actually
     * changes.
     */
    fun showButtonPremium(show: Boolean) {
        when {
            show && !BillingManager.isPremium -> {
                if (buttonPremium.visibility != View.VISIBLE) {
                    buttonPremium.visibility = View.VISIBLE
                }
            }
            else -> {
                if (buttonPremium.visibility == View.VISIBLE) {
                    buttonPremium.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * The add-ons toolbar is hidden first, so at most one of the two toolbars is open.
     */
    fun showTextToolBar() {
        hideAddonsToolBar()
        // showWithAnim first stops a fade-out still running, then skips a toolbar already shown.
        textToolbar.showWithAnim()
    }

    /**
     * Checking visibility keeps hideWithAnim from being started on an already hidden toolbar.
     */
    private fun hideTextToolBar() {
        if (textToolbar.visibility == View.VISIBLE) {
            textToolbar.hideWithAnim()
        }
    }

    /**
     * checkExtraCurrentPanel runs even when the toolbar was already open.
     */
    fun showAddonsToolBar() {
        hideTextToolBar()
        if (addonsToolbar.visibility != View.VISIBLE) {
            addonsToolbar.showWithAnim()
        }
        addonsToolbar.checkExtraCurrentPanel()
    }

    /**
     * Closing the add-ons toolbar always hides the premium button as well.
     */
    private fun hideAddonsToolBar() {
        if (addonsToolbar.visibility == View.VISIBLE) {
            addonsToolbar.hideWithAnim()
        }
        buttonPremium.visibility = View.INVISIBLE
    }

    /**
     * This and the three handlers below change only the selected sticker and do nothing when none
     * is selected; each value is an index, not a raw style value.
     */
    override fun onChangeAlign(alignInd: Int) {
        if (selectedSticker != null) {
            selectedSticker!!.setTextAlignIndex(alignInd)
        }
    }

    override fun onChangeBackgroundColor(colorInd: Int) {
        if (selectedSticker != null) {
            selectedSticker!!.setBgColorIndex(colorInd)
        }
    }

    override fun onChangeColor(colorInd: Int) {
        if (selectedSticker != null) {
            selectedSticker!!.setTextColorIndex(colorInd)
        }
    }

    override fun onChangeFont(fontInd: Int) {
        if (selectedSticker != null) {
            selectedSticker!!.setTextFontIndex(fontInd)
        }
    }

    /**
     * Clearing the selection in the layer container closes both toolbars.
     */
    override fun onResetSelection() {
        hideTextToolBar()
        hideAddonsToolBar()
    }

    override fun onToolbarOpened() {}
    /**
     * Closing the toolbar takes the selected sticker out of edit mode and drops the selection,
     * then hides the premium button.
     */
    override fun onToolbarClosed() {
        if (selectedSticker != null) {
            selectedSticker!!.isEdit = false
            selectedSticker = null
        }
        buttonPremium.visibility = View.INVISIBLE
    }

    /**
     * Only activations in edit mode change the selection; a text layer loads its current style
     * into the text toolbar before showing it, and any other layer closes that toolbar.
     */
    override fun onActivateSticker(sticker: StickerLayerView, isEditMode: Boolean) {
        if (!isEditMode) {
            return
        }
        selectedSticker = sticker
        if (selectedSticker!!.layer !is TextLayer) {
            hideTextToolBar()
        } else {
            textToolbar.initWithTextLayer(selectedSticker!!.layer as TextLayer)
            showTextToolBar()
        }
    }

    /**
     * Removal keeps the model list and the container in step, compares selection by layer id, and
     * switches the button back to Skip once the list is empty.
     */
    override fun onRemoveSticker(sticker: StickerLayerView) {
        if (selectedSticker?.getLayerId() == sticker.getLayerId()) {
            selectedSticker = null
        }
        if (sticker.layer is TextLayer) {
            AnalyticHelper.textDelete = true
            textToolbar.hideWithAnim()
        }
        if (sticker.layer is BitmapLayer) {
            AnalyticHelper.addOnsDelete = true
        }
        createStickerModel.otherLayers.remove(sticker.layer as ExtLayer)
        layerContainer.removeLayerView(sticker)
        if (createStickerModel.otherLayers.isEmpty()) {
            buttonDone.setText(R.string.Skip)
        }
    }

    /**
     * Tapping a text sticker reopens the text dialog with that layer, whose result comes back
     * through onActivityResult.
     */
    override fun onClickSticker(sticker: StickerLayerView) {
        if (sticker.layer is TextLayer) CreateTextDialog.showDialogWithResult(
            this,
            sticker.layer as TextLayer
        )
    }

    /**
     * Results are used only with RESULT_OK, non-null data and an attached activity. A layer_id of
     * 0, which is also the default when the extra is absent, means a new text layer; any other
     * value edits the selected sticker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data == null) {
            return
        }
        val activity = activity ?: return
        if (data.getLongExtra("layer_id", 0) == 0L) {
            val textLayer = TextLayer()
            textLayer.text = data.getStringExtra("text") ?: ""
            textLayer.fontIndex = data.getIntExtra("font_index", 0)
            // The extras use the key tex_align; a missing value falls back to the second entry of
            // textAligns.
            textLayer.textAlign = data.getIntExtra("tex_align", textAligns[1])

            try {
                // If the result arrives before layerContainer is set, it is looked up from the
                // view; when no view exists, requireView throws, a failure toast is shown and the
                // new text is dropped.
                if (!::layerContainer.isInitialized) {
                    val view = requireView()
                    layerContainer = view.findViewById(R.id.layer_container)
                }
            }
            catch (e: Exception) {
                Toast.makeText(requireContext(), R.string.save_dialog_message_fail, Toast.LENGTH_SHORT)
                    .show()
                return
            }

            addLayer(activity, textLayer)
        }
        else {
            // The edit is applied to selectedSticker rather than to the layer with the returned
            // id; any missing extra keeps the layer's current value, and updatePicture redraws it.
            if (selectedSticker != null) {
                val layer = selectedSticker!!.layer
                if (layer is TextLayer) {
                    (selectedSticker!!.layer as TextLayer).text = (
                        data.getStringExtra("text") ?: (selectedSticker!!.layer as TextLayer).text
                    )
                    (selectedSticker!!.layer as TextLayer).fontIndex =
                        data.getIntExtra(
                            "font_index",
                            (selectedSticker!!.layer as TextLayer).fontIndex
                        )
                    (selectedSticker!!.layer as TextLayer).textAlign =
                        data.getIntExtra(
                            "tex_align",
                            (selectedSticker!!.layer as TextLayer).textAlign
                        )
                    selectedSticker!!.updatePicture()
                }
            }
        }
    }

    /**
     * The only argument forwarded to the next destination is the isManual flag, copied as false
     * when absent and left out when this fragment has no arguments.
     */
    fun startOutLineFragment(id: Int){
        val arguments =  this.arguments
        val bundle = Bundle()
        if (arguments != null) {
            val isManual = arguments.getBoolean("isManual")
            bundle.putBoolean("isManual", arguments.getBoolean("isManual"))
        }

        findNavController().navigate(id, bundle)
    }

    /**
     * FREE, TIK_TOK and INSTAGRAM packs hide the premium button; any other payment type asks for
     * it, and showButtonPremium still hides it for premium users.
     */
    override fun onSelectAddonPack(pack: AddonPackInfoWrapper) {
        val paidAddonsAllowed = when (pack.paymentType) {
            PaymentType.FREE -> false
            PaymentType.TIK_TOK -> false
            PaymentType.INSTAGRAM -> false
            else -> true
        }
        showButtonPremium(paidAddonsAllowed)
    }

    /**
     * Same mapping as the overload above, for the unwrapped pack type.
     */
    override fun onSelectAddonPack(pack: AddonPackInfo) {
        val paidAddonsAllowed = when (pack.paymentType) {
            PaymentType.FREE -> false
            PaymentType.TIK_TOK -> false
            PaymentType.INSTAGRAM -> false
            else -> true
        }
        showButtonPremium(paidAddonsAllowed)
    }

    /**
     * Paid add-ons for non-premium users are gated: MONEY always opens the shop and stops. TIK_TOK
     * and INSTAGRAM stop only when hasNoContent is true, opening the matching dialog if its remote
     * unlock flag is true and the shop otherwise. If hasNoContent is false, the add-on is added as
     * if free.
     */
    override fun onSelectAddon(path: String, paymentType: PaymentType) {
        val activity = activity ?: return

        val isLocked = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok",
            "instagram"
        )
        if (paymentType != PaymentType.FREE && !BillingManager.isPremium) {
            when (paymentType) {
                PaymentType.MONEY -> {
                    ShopActivity.start(activity, "android_ss_internal", "addOns")
                    return
                }
                PaymentType.TIK_TOK -> {
                    if (isLocked) {
                        if (unlockContent["tik_tok"] == true)
                            TikTokDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")
                        return
                    }
                }
                PaymentType.INSTAGRAM -> {
                    if (isLocked) {
                        if (unlockContent["instagram"] == true)
                            InstagramDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")

                        return
                    }
                }
                else -> {
                }
            }
        }

        // The layer is built from the activity's base context and the add-on path, and addLayer
        // puts it in edit mode.
        addLayer(
            activity,
            BitmapLayer(activity.baseContext, path)
        )
    }


    /**
     * Applies the same payment gate as onSelectAddon, then loads an animated add-on from a file
     * Uri. toFile accepts only file-scheme Uris, and a file that no longer exists only shows an
     * error toast.
     */
    override fun onSelectAnimatedAddon(path: Uri, paymentType: PaymentType) {
        val activity = activity ?: return
        val currentSubscriptionLevel = paymentType

        val contentLockedState = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok",
            "instagram"
        )
        if (currentSubscriptionLevel != PaymentType.FREE && !BillingManager.isPremium) {

            when (currentSubscriptionLevel) {
                PaymentType.MONEY -> {
                    ShopActivity.start(activity, "android_ss_internal", "addOns")
                    return
                }
                PaymentType.TIK_TOK -> {
                    if (contentLockedState) {
                        if (unlockContent["tik_tok"] == true)
                            TikTokDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")
                        return
                    }
                }
                PaymentType.INSTAGRAM -> {
                    if (contentLockedState) {
                        if (unlockContent["instagram"] == true)
                            InstagramDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")

                        return
                    }
                }
                else -> {
                }
            }
        }

        // Every other sticker leaves edit mode so that only the new one is editable; each child is
        // cast to StickerLayerView.
        layerContainer.children.forEach { stickerLayerView ->
            stickerLayerView as StickerLayerView
            stickerLayerView.isEdit = false
        }
        layerContainer.invalidate()

        val stickerFile: File = path.toFile()
        if (!stickerFile.exists()) {
            Toast.makeText(
                    requireActivity(),
                    R.string.dialog_message_error,
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        val drawableLayer = BitmapAnimationLayer()

        // API 28 and above decode through ImageDecoder and expect an AnimatedImageDrawable; older
        // versions use WebPDrawable, where any exception ends in an error toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(stickerFile)
            val drawableObject =
                    ImageDecoder.decodeDrawable(source)
            Log.w("TAG", "DECODE IS FINE...")

            val drawableObjectDrawable = drawableObject as AnimatedImageDrawable
            drawableLayer.drawableData = drawableObjectDrawable
            // The layer joins the model list before its view is added, matching the order used in
            // addLayer.
            createStickerModel.otherLayers.add(drawableLayer)

            val stickerLayerView = StickerLayerView(requireActivity(), drawableLayer)
            stickerLayerView.isAnimationLayer = true
            // The drawable is started before the view is added to the container.
            drawableObjectDrawable.start()
            stickerLayerView.stickerLayerListener = this
            stickerLayerView.isEdit = true

            layerContainer.addLayerView(stickerLayerView)
            buttonDone.setText(R.string.Done)
        }
         else {
            try {
                val webPDrawable = WebPDrawable.fromFile(stickerFile.absolutePath)
                 drawableLayer.drawableDataWebp = webPDrawable
                createStickerModel.otherLayers.add(drawableLayer)

                val stickerLayerView = StickerLayerView(requireActivity(), drawableLayer)
                stickerLayerView.isAnimationLayer = true
                webPDrawable.start()
                stickerLayerView.stickerLayerListener = this
                stickerLayerView.isEdit = true

                layerContainer.addLayerView(stickerLayerView)
                buttonDone.setText(R.string.Done)
            }
             catch (ex: RuntimeException) {
                ex.printStackTrace()
                Toast.makeText(
                        requireActivity(),
                        R.string.dialog_message_error,
                        Toast.LENGTH_SHORT
                ).show()
            }
             catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                        requireActivity(),
                        R.string.dialog_message_error,
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Same gate and flow as onSelectAnimatedAddon, except the animation is read from the app's
     * assets by file name and no existence check is made before decoding.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    override fun onSelectAnimatedAddonLocal(fileName: String, paymentType: PaymentType) {
        val activity = activity ?: return
        val currentSubscriptionLevel = paymentType

        val contentLockedState = PrefUtils.hasNoContent(
                BsApplication.context(),
                "tik_tok",
                "instagram"
        )
        if (currentSubscriptionLevel != PaymentType.FREE && !BillingManager.isPremium) {

            when (currentSubscriptionLevel) {
                PaymentType.MONEY -> {
                    ShopActivity.start(activity, "android_ss_internal", "addOns")
                    return
                }
                PaymentType.TIK_TOK -> {
                    if (contentLockedState) {
                        if (unlockContent["tik_tok"] == true)
                            TikTokDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")
                        return
                    }
                }
                PaymentType.INSTAGRAM -> {
                    if (contentLockedState) {
                        if (unlockContent["instagram"] == true)
                            InstagramDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")

                        return
                    }
                }
                else -> {
                }
            }
        }

        layerContainer.children.forEach { stickerLayerView ->
            stickerLayerView as StickerLayerView
            stickerLayerView.isEdit = false
        }
        layerContainer.invalidate()

        val drawableLayer = BitmapAnimationLayer()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source =
                    ImageDecoder.createSource(requireActivity().assets, fileName)
            val drawableObject =
                    ImageDecoder.decodeDrawable(source)
            Log.w("TAG", "DECODE IS FINE...")

            val drawableObjectDrawable = drawableObject as AnimatedImageDrawable
            drawableLayer.drawableData = drawableObjectDrawable
            createStickerModel.otherLayers.add(drawableLayer)

            val stickerLayerView = StickerLayerView(requireActivity(), drawableLayer)
            stickerLayerView.isAnimationLayer = true
            drawableObjectDrawable.start()
            stickerLayerView.stickerLayerListener = this
            stickerLayerView.isEdit = true

            layerContainer.addLayerView(stickerLayerView)
            buttonDone.setText(R.string.Done)
        } else {
            try {
                val webPDrawable = WebPDrawable.fromAsset(requireActivity(), fileName)
                drawableLayer.drawableDataWebp = webPDrawable
                createStickerModel.otherLayers.add(drawableLayer)

                val stickerLayerView = StickerLayerView(requireActivity(), drawableLayer)
                stickerLayerView.isAnimationLayer = true
                webPDrawable.start()
                stickerLayerView.stickerLayerListener = this
                stickerLayerView.isEdit = true

                layerContainer.addLayerView(stickerLayerView)
                buttonDone.setText(R.string.Done)
                Log.w("TAG", "WE LOAD ANIMATION LIBRARY SUCCESS")
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
                Toast.makeText(
                        requireActivity(),
                        R.string.dialog_message_error,
                        Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                        requireActivity(),
                        R.string.dialog_message_error,
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Applies the same payment gate, then loads a static add-on from a Uri through Glide.
     */
    override fun onSelectStaticAddon(path: Uri, paymentType: PaymentType) {
        val activity = activity ?: return
        val currentState = paymentType

        val contentLockedState = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok",
            "instagram"
        )
        if (currentState != PaymentType.FREE && !BillingManager.isPremium) {
            when (currentState) {
                PaymentType.MONEY -> {
                    ShopActivity.start(activity, "android_ss_internal", "addOns")
                    return
                }
                PaymentType.TIK_TOK -> {
                    if (contentLockedState) {
                        if (unlockContent["tik_tok"] == true)
                            TikTokDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")
                        return
                    }
                }
                PaymentType.INSTAGRAM -> {
                    if (contentLockedState) {
                        if (unlockContent["instagram"] == true)
                            InstagramDialogActivity.start(activity, "add ons")
                        else
                            ShopActivity.start(activity, "android_ss_internal", "addOns")

                        return
                    }
                }
                else -> {
                }
            }
        }

        // Both listener callbacks return true, so Glide hands nothing to a target. A failed load
        // shows an error toast, and a successful one is added only inside
        // onResourceReady.
        Glide.with(this).load(path)
            .listener(staticWebpListener).submit()
    }



    /**
     * Shared by every static add-on load; it reports failure with a toast and turns a successful
     * drawable into a BitmapStaticWebLayer.
     */
    val staticWebpListener: RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // runOnUiThread moves the toast to the main thread whichever thread calls back; a
                // detached fragment gives a null activity and no toast.
                val activity = activity
                activity?.runOnUiThread {
                    Toast.makeText(
                        activity,
                        R.string.dialog_message_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // The loaded drawable must be a BitmapDrawable, and its bitmap becomes the layer's
                // image on the main thread via addLayer; requireActivity throws when the fragment
                // has no activity.
                val drawable = resource as BitmapDrawable

                requireActivity().runOnUiThread {
                    val texture = BitmapStaticWebLayer()
                    texture.currentBitmap = drawable.bitmap
                    addLayer(requireActivity(), texture)
                }
                return true
            }
        }


    /**
     * Deselects all stickers, adds the layer to the model list, then shows it as a new sticker in
     * edit mode. childCount is never negative, so stickerCount is at least 1 and the button always
     * becomes Done.
     */
    fun addLayer(context: Context, layer: ExtLayer) {
        val stickerCount = layerContainer.childCount + 1
        layerContainer.children.forEach {
            (it as StickerLayerView).isEdit = false
        }
        layerContainer.invalidate()
        createStickerModel.otherLayers.add(layer)
        val stickerLayerView = StickerLayerView(context, layer)
        stickerLayerView.stickerLayerListener = this
        stickerLayerView.isEdit = true
        layerContainer.addLayerView(stickerLayerView)
        stickerCount.let {
            if (it > 0) {
                buttonDone.setText(R.string.Done)
            }
        }
    }

    // Captures the animated layers as frames for one second, then renders the static layers over the masked image
    fun startRecordingFrameTimer() {
        val canvasList = ArrayList<Bitmap>()
        // A 1000 ms timer ticking every 100 ms yields roughly ten frames; each tick draws only the
        // animation layers, at their current frame, into a new transparent bitmap the size of the
        // container.
        val timer = object : CountDownTimer(1000L, 100L) {
            override fun onTick(millisUntilFinished: Long) {
                val bitmapLayered = Bitmap.createBitmap(
                    layerContainer.width,
                    layerContainer.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvasLayered = Canvas(bitmapLayered)

                for (i in 0 until layerContainer.childCount) {
                    when (val view = layerContainer.getChildAt(i)) {
                        is StickerLayerView -> {
                            if (view.isAnimationLayer)
                                view.drawWithTransformation(canvasLayered, 0f, 0f, 1f)
                        }
                    }
                }

                canvasList.add(bitmapLayered)
            }

            // When recording ends, the masked image and the non-animated stickers are drawn into
            // one bitmap, in the same way as the still export in onClick.
            override fun onFinish() {
                val leftRect = (imageView.left.toFloat() - layerContainer.x)
                val topRect = (imageView.top.toFloat() - layerContainer.y)
                val rightRect = (imageView.right.toFloat() - layerContainer.x)
                val bottomRect = (imageView.bottom.toFloat() - layerContainer.y)

                val targetRect = RectF(
                    leftRect,
                    topRect,
                    rightRect,
                    bottomRect
                )

                val bitmap = Bitmap.createBitmap(
                    layerContainer.width,
                    layerContainer.height,
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)
                canvas.drawBitmap(
                    createStickerModel.maskedBitmap,
                    null,
                    targetRect,
                    Paint(
                        Paint.ANTI_ALIAS_FLAG
                                or Paint.FILTER_BITMAP_FLAG
                    )
                )

                for (i in 0 until layerContainer.childCount) {
                    when (val view = layerContainer.getChildAt(i)) {
                        is StickerLayerView -> {
                            if (!view.isAnimationLayer)
                                view.drawWithTransformation(canvas, 0f, 0f, 1f)
                        }

                    }
                }
                canvas.setBitmap(null)
                createStickerModel.multilayerBitmap = bitmap
                // The recorded frames replace any earlier ones in multiLayerList only once the
                // preview is ready, and then the animation outline screen opens.
                createStickerModel.createStickerPreview(bitmap) {
                    createStickerModel.multiLayerList.clear()
                    createStickerModel.multiLayerList.addAll(canvasList)
                    startOutLineFragment(R.id.add_animation_outline_fragment)
                    hideWaitDialog()
                }

            }
        }
        // start returns the same timer, which is kept so onDestroyView can cancel it.
        frameTimer = timer.start()
    }
}
