/*
 * Hosts the sticker mask editor: onViewCreated binds the views, starts in erase mode and shows the
 * brush-size bar, and onClick handles the erase, restore and done buttons. Erase and restore clear
 * each other's selected state and switch the EraseRestoreView mode. The seek bar sets the brush
 * size and its label. Done copies the editor's mask into the RenderOld instance, derives the crop
 * rect from it, clears the shared view model's otherLayers and notifies the host activity. View
 * references are valid only between onViewCreated and onDestroyView.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import com.pellano.besticky.R
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.erase_restore_mask.EraseRestoreView
import com.pellano.besticky.ui.widgets.BottomBarButtonView
import com.pellano.besticky.utilities.BitmapUtils
import com.pellano.besticky.utilities.OnEraseRestoreCallback
import com.pellano.besticky.utilities.resetField
import com.pellano.besticky.utilities.vibrateShortPulse

/**
 * Duration in milliseconds of the seek bar slide-in run by showSeekBar.
 */
const val ANIMATION_DURATION = 500L

class EraseRestoreFragment : ModuleBaseFragment(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
    /**
     * Set in onAttach only when the host activity implements the interface, otherwise null, so
     * done then still updates the render state but notifies no one; cleared in onDetach.
     */
    var callback: OnEraseRestoreCallback? = null
    /**
     * Activity-scoped, so the otherLayers cleared on done is the same list other fragments of this
     * activity read.
     */
    val createStickerModel: CreateStickerViewModel by activityViewModels()
    lateinit var erView: EraseRestoreView
    lateinit var buttonErase: BottomBarButtonView
    lateinit var buttonRestore: BottomBarButtonView
    lateinit var seekBar: SeekBar
    lateinit var seekBarContainer: View
    lateinit var progressValueView: TextView
    /**
     * Stays null if the service lookup returns null; vibrateShortPulse is handed it as is.
     */
    var vibrator: Vibrator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as? OnEraseRestoreCallback
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_done -> {
                val renderInstance = RenderOld.getInstance()
                // The mask must be assigned first, because the next line reads it back from the
                // instance to find the border.
                renderInstance.maskBitmap = erView.maskBitmap
                renderInstance.manualCropRect = BitmapUtils.findBorder(renderInstance.maskBitmap)
                createStickerModel.otherLayers.clear()
                callback?.onFinishEraseRestore()
            }
            R.id.button_erase -> {
                // Returning on a repeated tap skips resetting the mode and replaying the slide-in.
                if (buttonErase.isSelected)
                    return
                buttonErase.isSelected = true
                buttonRestore.isSelected = false
                erView.setMode(EditMode.ERASE)
                AnalyticHelper.usedAdjust = "erase"
                // onViewCreated leaves the container visible, so the slide-in and brush preview
                // run only after it has stopped being visible.
                if (seekBarContainer.visibility != View.VISIBLE) {
                    showSeekBar()
                    erView.showBrush()
                }
            }
            R.id.button_restore -> {
                if (buttonRestore.isSelected)
                    return
                buttonRestore.isSelected = true
                buttonErase.isSelected = false
                erView.setMode(EditMode.RESTORE)
                AnalyticHelper.usedAdjust = "restore"
                if (seekBarContainer.visibility != View.VISIBLE) {
                    showSeekBar()
                    erView.showBrush()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_erace_restore, container, false)
    }

    override fun onDestroyView() {
        // Dropping the vibrator and view references keeps a fragment that outlives its view from
        // holding the old view hierarchy.
        vibrator = null
        // Views are cleared by field name
        resetField(this, "erView")
        resetField(this, "buttonErase")
        resetField(this, "buttonRestore")
        resetField(this, "seekBar")
        resetField(this, "seekBarContainer")
        resetField(this, "progressValueView")
        super.onDestroyView()
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress starts at 0, so adding 1 keeps the brush size at least 1: progress 0 gives size
        // 1 and label "1", and progress 49 gives 50.
        erView.brushSize = (progress + 1).toFloat()
        progressValueView.text = (progress + 1).toString()
        // fromUser is false for programmatic changes, so only drags vibrate.
        if (fromUser) {
            vibrateShortPulse(vibrator)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        view.findViewById<View>(R.id.button_done).setOnClickListener(this)
        erView = view.findViewById(R.id.erase_restore_view)
        buttonErase = view.findViewById(R.id.button_erase)
        buttonErase.setOnClickListener(this)
        buttonRestore = view.findViewById(R.id.button_restore)
        buttonRestore.setOnClickListener(this)
        seekBarContainer = view.findViewById(R.id.seek_bar_container)
        progressValueView = view.findViewById(R.id.progress_value_view)
        seekBar = view.findViewById(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(this)
        // The nullable cast leaves vibrator null instead of throwing if the service is absent.
        vibrator = view.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        buttonErase.isSelected = true
        // Initial state is erase mode, with the bar shown at translationY 0 so it starts in its
        // final position without animating.
        buttonRestore.isSelected = false
        seekBarContainer.translationY = 0f
        seekBarContainer.visibility = View.VISIBLE
        AnalyticHelper.usedAdjust = "erase"
    }

    fun showSeekBar() {
        // Slides the container from one own height below into place; if it has not been laid out
        // yet, height is 0 and nothing visibly moves.
        val translatePercent = ObjectAnimator.ofFloat(
            seekBarContainer,
            "translationY",
            seekBarContainer.height.toFloat(),
            0f
        )
        translatePercent.duration = ANIMATION_DURATION
        translatePercent.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            // Visibility is set at start, so the container appears already offset by its full
            // height and then moves up.
            override fun onAnimationStart(animator: Animator) {
                seekBarContainer.visibility = View.VISIBLE
            }
        })
        translatePercent.start()
    }
}
