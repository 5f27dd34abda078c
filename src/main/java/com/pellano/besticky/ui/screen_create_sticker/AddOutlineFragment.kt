/*
 * Lets the user pick a border color and width for a sticker, shows the result, and saves it.
 * Toolbar callbacks write the choice into the activity-scoped CreateStickerViewModel and call
 * updatePreview, passing this fragment as the preview callback. onPreviewUpdated then copies
 * previewBitmap into the ImageView. Views are bound in onViewCreated, filled in onStart and
 * released in onDestroyView. The save button logs analytics, deletes the animated temp files,
 * writes the preview as static files and asks the activity to save and exit.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.analytic.sendEventCutBackground
import com.pellano.besticky.borderColors
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.outline.OnOutlineToolbarListener
import com.pellano.besticky.ui.screen_create_sticker.outline.OutlineToolbarView
import com.pellano.besticky.utilities.OnSaveStickerListener
import com.pellano.besticky.utilities.resetField
import java.io.File

class AddOutlineFragment : ModuleBaseFragment(),
    OnOutlineToolbarListener,
    RenderOld.OnPreviewCallback,
    View.OnClickListener {

    lateinit var outlineToolbar: OutlineToolbarView
    lateinit var preView: ImageView
    /**
     * Scoped to the activity, so the chosen color and size are shared with the other screens of
     * the same activity.
     */
    val createStickerModel: CreateStickerViewModel by activityViewModels()
    /**
     * Stays null when the host activity does not implement OnSaveStickerListener, and is cleared
     * again in onDetach.
     */
    var callback: OnSaveStickerListener? = null

    lateinit var navController: NavController
    var onBackCallback: OnBackPressedCallback? = null

    fun manualClose() {
        navController.popBackStack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as? OnSaveStickerListener
    }

    override fun onChangeColor(colorInd: Int) {
        // colorInd is a position in borderColors, so an index outside its range throws.
        createStickerModel.borderColor = borderColors[colorInd]
        createStickerModel.updatePreview(this)
        // Logged as hex without leading zeros, so 0xFF00FF00 becomes "ff00ff00".
        AnalyticHelper.patternColor = Integer.toHexString(createStickerModel.borderColor)
        AnalyticHelper.patternValues.add("color")
        Analytic.EventBuilder("pattern_tap")
            .set("patternAll", "color")
            .set("width", createStickerModel.borderSize)
            .set("color", AnalyticHelper.patternColor)
            .send()
    }

    override fun onChangeSize(size: Int) {
        createStickerModel.borderSize = size
        createStickerModel.updatePreview(this)
        // A width change only records "width"; no event is sent until the sticker is saved.
        AnalyticHelper.patternValues.add("width")
    }

    override fun onClick(v: View?) {
        if (isNotPossibleClick()) return
        // Each item gets a leading comma, which is cut off below: ["color","width"] gives
        // ",color,width", which is sent as "color,width". An empty list is sent as "null".
        var patternAll = ""
        for (item in AnalyticHelper.patternValues) {
            patternAll += ",$item"
        }
        Analytic.EventBuilder("pattern_use")
            .set("patternAll", if (patternAll.length > 1) patternAll.substring(1) else "null")
            .set("width", createStickerModel.borderSize)
            .set("color", Integer.toHexString(createStickerModel.borderColor))
            .send()
        sendEventCutBackground()
        // Drop any animated temp results so only the static sticker is saved
        RenderOld.deleteFile(File(BsApplication.instance.filesDir, "sticker_tmp.gif"))
        RenderOld.deleteFile(File(BsApplication.instance.filesDir, "sticker_tmp_animation.webp"))
        RenderOld.deleteFile(File(BsApplication.instance.filesDir, "sticker_tmp_full_animation.webp"))
        // The same preview bitmap is written under both temp names.
        RenderOld.saveSticker(
            createStickerModel.previewBitmap,
            "sticker_tmp.webp",
            "sticker_tmp.png"
        )
        (activity as? CreateStickerActivity)?.saveAndExit() ?: return
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_outline, container, false)
    }

    override fun onDestroyView() {
        // Removing the back callback keeps the dispatcher from calling manualClose on a fragment
        // whose view is gone.
        onBackCallback?.remove()
        onBackCallback = null

        // Clears the view-bound lateinit fields so they hold no references after the view is
        // destroyed.
        resetField(this, "navController")
        resetField(this, "outlineToolbar")
        resetField(this, "preView")
        super.onDestroyView()
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    override fun onPreviewUpdated() {
        setPreview()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onViewCreated, so outlineToolbar is already bound. The toolbar shows
        // the stored values before the model is initialised and the preview is drawn.
        outlineToolbar.initValues(
            createStickerModel.borderColor,
            createStickerModel.borderSize
        )
        createStickerModel.init()
        setPreview()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = findNavController()
        val myToolbar = view.findViewById<Toolbar>(R.id.toolbar)
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        myToolbar.setNavigationOnClickListener { manualClose() }

        // Back presses pop the navigation stack, the same as the toolbar arrow.
        onBackCallback = requireActivity().onBackPressedDispatcher.addCallback {
            manualClose()
        }

        outlineToolbar = view.findViewById(R.id.outline_toolbar)
        outlineToolbar.onOutlineToolbarListener = this
        view.findViewById<View>(R.id.button_getcode).setOnClickListener(this)
        preView = view.findViewById(R.id.preView)
    }

    fun setPreview() {
        preView.setImageBitmap(createStickerModel.previewBitmap)
    }
}
