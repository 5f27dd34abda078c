/*
 * Lets the user pick a shape, previews it as a mask over the image, and on Done turns that shape
 * into the sticker mask before moving to the text screen. The adapter callback updates
 * currentIndex and selectedShape, and onClick reads them later. Tapping Done first checks the
 * shape's payment type against premium state and may send the user to the shop or an unlock dialog
 * instead. Otherwise it renders a 512x512 alpha mask and writes it, with its crop rect and the
 * preview matrix, into the RenderOld singleton. The premium listener is added in onViewCreated and
 * removed in onDestroyView, bracketing the views it touches.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.makeShapesList
import com.pellano.besticky.PaymentType
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.render.Render
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.manual_mask.createScaledBitmapFromVectorDrawable
import com.pellano.besticky.ui.screen_create_sticker.shape_mask.ShapeImageView
import com.pellano.besticky.ui.screen_create_sticker.shape_mask.ShapesAdapter
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.utilities.BitmapUtils
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.ShapeInfo
import com.pellano.besticky.utilities.resetField
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShapesMaskFragment : ModuleBaseFragment(), OnPremiumStateListener, View.OnClickListener {

    private val createStickerModel: CreateStickerViewModel by activityViewModels()
    private lateinit var navController: NavController
    private lateinit var shapeView: ShapeImageView
    private lateinit var buttonPremium: View
    private lateinit var recyclerView: RecyclerView

    /**
     * selectedShape is read from shapes[0] while the fragment is constructed, so makeShapesList
     * must return a non-empty list or construction throws.
     */
    private val shapes: LinkedList<ShapeInfo> = makeShapesList()
    private var currentIndex = 0
    /**
     * Read once per fragment instance, so remote config changes made later are not seen by this
     * screen.
     */
    private val unlockContent = RConfigManager.getUnlockContent()
    private var selectedShape: ShapeInfo = shapes[currentIndex]

    /**
     * The same padding goes to both the on-screen preview and the 512px export, so the exported
     * mask keeps the proportions of the preview.
     */
    private var padding: Float = 0.0243f

    /**
     * Kept so that a newer selection can cancel a render that is still running.
     */
    private var maskJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shapes, container, false)
    }

    override fun onDestroyView() {
        // Removed before the view fields are reset, because onPremiumStateChanged uses
        // recyclerView and buttonPremium.
        BillingManager.removePremiumStateListener(this)

        resetField(this, "navController")
        resetField(this, "maskImage")
        resetField(this, "shapeView")
        resetField(this, "recyclerView")
        resetField(this, "buttonPremium")

        super.onDestroyView()
    }

    /**
     * Only MONEY changes toggle the premium button, but any payment change rebinds the list so
     * each item is drawn for the new state.
     */
    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        if (paymentType == PaymentType.MONEY) {
            showButtonPremium(value)
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        // Rebinding here refreshes the list when the fragment becomes visible again, for example
        // after the shop. The button is only hidden here, never shown.
        recyclerView.adapter?.notifyDataSetChanged()
        if (BillingManager.isPremium) {
            buttonPremium.visibility = View.INVISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticHelper.shapeName = getString(selectedShape.nameResId)
        this.navController = findNavController()

        shapeView = view.findViewById(R.id.image)
        buttonPremium = view.findViewById(R.id.button_premium)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        toolbar.findViewById<View>(R.id.button_premium).setOnClickListener(this)
        toolbar.findViewById<Button>(R.id.button_done).setOnClickListener(this)

        // The preview is a square as wide as the screen, e.g. 1080x1080 on a 1080px-wide display.
        val screenWidthPx = resources.displayMetrics.widthPixels
        val outWidth = screenWidthPx
        val lp = shapeView.layoutParams
        lp.height = outWidth
        lp.width = outWidth

        setMask(selectedShape.formResId)

        recyclerView = view.findViewById(R.id.recycler_view)
        // The premium button is shown only for shapes that are not FREE, TIK_TOK or INSTAGRAM, and
        // showButtonPremium still hides it for premium users.
        recyclerView.adapter = ShapesAdapter(shapes, currentIndex) { position ->
            currentIndex = position
            selectedShape = shapes[position]
            AnalyticHelper.shapeName = getString(selectedShape.nameResId)
            setMask(selectedShape.formResId)
            val shapePayType = selectedShape.paymentType
            showButtonPremium(!(
                    shapePayType == PaymentType.FREE ||
                    shapePayType == PaymentType.TIK_TOK ||
                    shapePayType == PaymentType.INSTAGRAM
            ))
        }

        BillingManager.addPremiumStateListener(this)
    }

    override fun onClick(v: View?) {
        // Clicks are ignored outside CreateStickerActivity and whenever isNotPossibleClick returns
        // true.
        val mainActivity = activity as? CreateStickerActivity ?: return
        if (isNotPossibleClick()) return
        when (v?.id) {
            R.id.button_premium -> ShopActivity.start(mainActivity, "android_ss_internal", "shapeLablePremium")
            R.id.button_done -> {
                // Premium users and FREE shapes skip this gate. A MONEY shape always opens the
                // shop. A TIK_TOK or INSTAGRAM shape stops here only when hasNoContent is true: it
                // opens the matching dialog if its unlockContent flag is true, otherwise the shop.
                // When hasNoContent is false, it falls through to the export.
                if (!BillingManager.isPremium && selectedShape.paymentType != PaymentType.FREE) {
                    val isNoSocNetContentEnabled = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")
                    when (selectedShape.paymentType) {
                        PaymentType.MONEY -> {
                            ShopActivity.start(mainActivity, "android_ss_internal", getString(selectedShape.nameResId))
                            return
                        }
                        PaymentType.TIK_TOK -> {
                            if (isNoSocNetContentEnabled) {
                                if (unlockContent["tik_tok"] == true) {
                                    TikTokDialogActivity.start(mainActivity, "shape")
                                } else {
                                    ShopActivity.start(mainActivity, "android_ss_internal", getString(selectedShape.nameResId))
                                }
                                return
                            }
                        }
                        PaymentType.INSTAGRAM -> {
                            if (isNoSocNetContentEnabled) {
                                if (unlockContent["instagram"] == true) {
                                    InstagramDialogActivity.start(mainActivity, "shape")
                                } else {
                                    ShopActivity.start(mainActivity, "android_ss_internal", getString(selectedShape.nameResId))
                                }
                                return
                            }
                        }
                        else -> {}
                    }
                }

                // The exported mask is always 512x512 whatever the screen size, and a null result
                // aborts Done with no navigation.
                val maskSaverBitmap = createScaledBitmapFromVectorDrawable(
                    BsApplication.context(),
                    512,
                    512,
                    selectedShape.formResId,
                    padding
                ) ?: return
                val scaledBitmapWithAlphaOnly = maskSaverBitmap.extractAlpha()
                if (scaledBitmapWithAlphaOnly != maskSaverBitmap) {
                    Render.cleanBitmap(maskSaverBitmap)
                }
                // The mask, its border rect from findBorder, and the preview's current transform
                // are stored for the later render steps. The transform is written into the
                // existing matrix with set rather than replacing the object.
                RenderOld.getInstance().let {
                    it.maskBitmap = scaledBitmapWithAlphaOnly
                    it.manualCropRect = BitmapUtils.findBorder(it.maskBitmap)
                    it.sourceBitmapMatrix.set(shapeView.getBitmapMatrix())
                }
                // Clearing the layers means the text step starts with no layers left from an
                // earlier pass.
                createStickerModel.otherLayers.clear()
                // isManual false tells the destination that the mask came from a shape rather than
                // manual drawing.
                navController.navigate(R.id.add_text_fragment, bundleOf("isManual" to false))
            }
        }
    }

    private fun setMask(maskRid: Int) {
        // The mask is rendered off the main thread; the view is updated on the main thread.
        maskJob?.cancel()
        // The width is read on the main thread before the IO work starts, so the preview mask
        // matches the square set in onViewCreated.
        val screenWidth = resources.displayMetrics.widthPixels
        // Running in the view lifecycle scope cancels the job when the view is destroyed.
        // withContext checks for cancellation, so a cancelled render that finishes late never
        // reaches the view.
        maskJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val scaledWithAlphaOnly = createScaledBitmapFromVectorDrawable(
                BsApplication.context(),
                screenWidth,
                screenWidth,
                maskRid,
                padding
            ) ?: return@launch
            val maskSaverBitmap = scaledWithAlphaOnly.extractAlpha()
            if (maskSaverBitmap != scaledWithAlphaOnly) {
                Render.cleanBitmap(scaledWithAlphaOnly)
            }

            withContext(Dispatchers.Main) {
                // The view may be gone by the time the render finishes, in which case the result
                // is dropped.
                val imageMask = view?.findViewById<ImageView>(R.id.mask_view) ?: return@withContext
                imageMask.setImageBitmap(Render.invertMask(maskSaverBitmap, -1307435419))
            }
        }
    }

    private fun showButtonPremium(show: Boolean) {
        // Premium users never see the button, whatever show says.
        val shouldShow = show && !BillingManager.isPremium
        buttonPremium.visibility = if (shouldShow) View.VISIBLE else View.INVISIBLE
    }

}
