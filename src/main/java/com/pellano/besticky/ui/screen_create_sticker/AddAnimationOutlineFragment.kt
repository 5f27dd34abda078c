/*
 * Lets the user set a border colour and width for an animated sticker, loops a preview of it, and
 * exports the finished frames. Border values, the layer frames and the rendered previewBitmap live
 * in the activity-scoped CreateStickerViewModel. onStart loads the toolbar from the model and
 * rebuilds the frame loop. Toolbar changes write to the model and call updatePreview(this), which
 * reports back through onPreviewUpdated. The export button composes every layer over previewBitmap
 * on a worker thread, passes the frames to the RenderOld savers, then returns to the UI thread to
 * hide the wait dialog and ask the activity to save and exit.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.pellano.besticky.R
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.borderColors
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.animationsticker.AnimationOutlineStickerView
import com.pellano.besticky.ui.screen_create_sticker.outline.OnOutlineToolbarListener
import com.pellano.besticky.ui.screen_create_sticker.outline.OutlineToolbarView
import com.pellano.besticky.utilities.OnSaveStickerListener
import com.pellano.besticky.utilities.resetField

class AddAnimationOutlineFragment : ModuleBaseFragment(), OnOutlineToolbarListener,
    RenderOld.OnPreviewCallback, View.OnClickListener {

    /**
     * Scoped to the host activity, so border values and layers set here are shared with the
     * activity's other fragments.
     */
    private val createStickerModel: CreateStickerViewModel
            by activityViewModels()

    private lateinit var navController: NavController
    private var onBackCallback: OnBackPressedCallback? = null

    private lateinit var outlineToolbar: OutlineToolbarView
    private lateinit var preViewAnimation: AnimationOutlineStickerView
    var callback: OnSaveStickerListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null when the host activity does not implement OnSaveStickerListener.
        callback = activity as? OnSaveStickerListener
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_animation_add_outline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener {
            manualClose()
        }

        outlineToolbar = view.findViewById(R.id.outline_toolbar)
        outlineToolbar.onOutlineToolbarListener = this

        // No lifecycle owner is passed, so this callback lives beyond the view and must be removed
        // by hand in onDestroyView.
        onBackCallback = requireActivity().onBackPressedDispatcher.addCallback {
            manualClose()
        }

        preViewAnimation = view.findViewById(R.id.preViewAnimation)

        view
            .findViewById<View>(R.id.button_getcode)
            .setOnClickListener(this@AddAnimationOutlineFragment)
    }

    override fun onDestroyView() {
        onBackCallback?.remove()
        onBackCallback = null
        resetField(this, AddAnimationOutlineFragment::navController.name)
        resetField(this, AddAnimationOutlineFragment::outlineToolbar.name)
        // Given as a string literal, so it must be kept in step if the preViewAnimation property
        // is renamed.
        resetField(this, "preViewAnimation")
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the toolbar shows the model's current border colour and width
        // after returning to this screen.
        outlineToolbar.initValues(
            createStickerModel.borderColor,
            createStickerModel.borderSize
        )
        createStickerModel.init()
        setPreview();
    }

    private fun setPreview() {
        // Stopping the loop and clearing frames first keeps repeated onStart calls from adding the
        // same layers twice.
        preViewAnimation.stopcounddown()
        preViewAnimation.frames.clear()
        createStickerModel.multiLayerList.forEach {
            preViewAnimation.addFrame(it)
        }
        // The 900 ms cycle is split evenly with integer division; for example, 3 frames give 300
        // ms each and 7 frames give 128 ms each.
        preViewAnimation.countdown(900L / createStickerModel.multiLayerList.size)
        preViewAnimation.setPreviewBitmap(createStickerModel.previewBitmap)
    }

    override fun onPreviewUpdated() {
        // Only the background bitmap changes here, and the layer frames already added are kept.
        preViewAnimation.setPreviewBitmap(createStickerModel.previewBitmap)
        preViewAnimation.invalidate()
    }

    override fun onChangeColor(colorInd: Int) {
        // colorInd indexes borderColors, and an index outside that array throws.
        createStickerModel.borderColor = borderColors[colorInd]
        createStickerModel.updatePreview(this)
        // The ARGB int is sent as lowercase hex without leading zeros, so opaque red becomes
        // "ffff0000".
        AnalyticHelper.patternColor = Integer.toHexString(createStickerModel.borderColor)
        AnalyticHelper.patternValues.add("color")
        com.pellano.besticky.analytic.Analytic.EventBuilder("pattern_tap")
            .set("patternAll", "color")
            .set("width", createStickerModel.borderSize)
            .set("color", AnalyticHelper.patternColor)
            .send()
    }

    override fun onChangeSize(size: Int) {
        createStickerModel.borderSize = size
        createStickerModel.updatePreview(this)
        // Width changes are only recorded here. They are sent with the pattern_use event on
        // export, not as their own tap event.
        AnalyticHelper.patternValues.add("width")
    }

    override fun onClick(v: View?) {
        if (isNotPossibleClick())
            return;

        if (createStickerModel == null || createStickerModel.multiLayerList.isEmpty())
            return

        showWaitDialog()
        // Composing and encoding run off the UI thread so the wait dialog stays responsive.
        Thread {
            var patternAll = ""
            // For recorded values ["color","width"] this builds ",color,width". Below,
            // substring(1) trims that to "color,width", and an empty record sends "null".
            AnalyticHelper.patternValues.forEach {
                patternAll += ",$it"
            }
            com.pellano.besticky.analytic.Analytic.EventBuilder("pattern_use")
                .set("patternAll", if (patternAll.length>1) patternAll.substring(1).toString() else "null")
                .set("width", createStickerModel.borderSize)
                .set("color", Integer.toHexString(createStickerModel.borderColor))
                .send()
            com.pellano.besticky.analytic.sendEventCutBackground()

            val matrix = Matrix()

            val bmpList = arrayListOf<Bitmap>()

            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            val stayMultiLayerList = arrayListOf<Bitmap>()
            // Iterates over a copy of the layer references, so the loop does not walk the model's
            // own list.
            stayMultiLayerList.addAll(createStickerModel.multiLayerList)

            stayMultiLayerList.forEach {
                val bmpOneFrame = Bitmap.createBitmap(
                    createStickerModel.previewBitmap.width,
                    createStickerModel.previewBitmap.height, Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bmpOneFrame)
                // An identity matrix draws previewBitmap at the origin as the frame's backdrop.
                canvas.drawBitmap(createStickerModel.previewBitmap, matrix, paint)
                // The layer frame is placed like the static content, which makeBorder shrank by
                // 2 x 16 px and moved to (16, 16).
                val frameMatrix = Matrix().apply { setScale((bmpOneFrame.width - 32f) / it.width, (bmpOneFrame.height - 32f) / it.height); postTranslate(16f, 16f) }
                // For a 512×512 preview and a 256×256 layer, the scale is 480/256 = 1.875 on both
                // axes, so the layer spans 16 to 496.
                canvas.drawBitmap(it, frameMatrix, paint)

                // bmpList keeps the frames in layer order, and each animated format below is built
                // from it.
                bmpList.add(RenderOld.saveStickerFrame(bmpOneFrame))

                RenderOld.saveSticker(bmpOneFrame, "sticker_tmp.webp", "sticker_tmp.png")
            }

            // These shared RenderOld fields are cleared after the frames are built and before the
            // animated files are written.
            RenderOld.matrixStickerFrame = null
            RenderOld.cropRect = null

            // Сохранить анимированный стикер в формате gif
            RenderOld.saveStickerGifNew(bmpList, "sticker_tmp.gif")

            // Сохранить анимацию для WhatsApp
            RenderOld.saveStickerWhatsApp(bmpList, "sticker_tmp_animation.webp")
            // Сохранить анимацию для WhatsApp c большим рамером окна
            RenderOld.saveStickerWhatsAppFull(bmpList, "sticker_tmp_full_animation.webp")

            // When the fragment is no longer attached, activity is null, so the dialog is not
            // hidden and saveGif is not run.
            activity?.runOnUiThread { hideWaitDialog(); saveGif(); };
        }.start()

    }

    private fun manualClose() {
        // The toolbar arrow and the system back button both lead here.
        navController.popBackStack()
    }

    /**
     * Does nothing unless the host is a CreateStickerActivity.
     */
    private fun saveGif() {
        (activity as? CreateStickerActivity)?.saveAndExit()
    }

}
