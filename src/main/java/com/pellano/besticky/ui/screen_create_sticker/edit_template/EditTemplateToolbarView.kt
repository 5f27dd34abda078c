/*
 * A bottom toolbar for editing a sticker template, with move, flip, erase and restore buttons and
 * a brush-size seek bar. A click first passes a 400 ms debounce. It then runs the matching
 * show*Panel method, which selects exactly one button, slides the seek bar container in for erase
 * and restore or out for move and flip, and reports the chosen EditMode to the listener. Seek bar
 * drags are reported as sizes one above the raw progress, between start and end callbacks. Events
 * are dropped while no listener is set.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_create_sticker.EditMode
import com.pellano.besticky.ui.widgets.BottomBarButtonView
import com.pellano.besticky.utilities.vibrateShortPulse

class EditTemplateToolbarView : ConstraintLayout, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    val seekBarContainer: ConstraintLayout
    val progressValueView: TextView
    val seekBar: SeekBar
    val buttonMove: BottomBarButtonView
    val buttonFlip: BottomBarButtonView
    val buttonErase: BottomBarButtonView
    val buttonRestore: BottomBarButtonView

    /**
     * Time in ms of the last click accepted by isNotPossibleClick; starting at 0 means the first
     * click always passes.
     */
    var lastClickTime: Long = 0

    /**
     * May be null; it is passed unchanged to vibrateShortPulse.
     */
    val vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    var onEditTemplateToolbarListener: OnEditTemplateToolbarListener? = null

    /**
     * Runs before every secondary constructor body, so each constructor gets the inflated layout
     * and wired listeners. Move starts selected without firing onActivateTool.
     */
    init {
        val rootView = inflate(context, R.layout.view_edit_template_tool_bar, this)
        seekBarContainer = rootView.findViewById(R.id.seek_bar_container)
        progressValueView =
            seekBarContainer.findViewById(R.id.progress_value_view)
        seekBar = seekBarContainer.findViewById(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(this)

        buttonMove = rootView.findViewById(R.id.button_move)
        buttonMove.setOnClickListener(this)

        buttonFlip = rootView.findViewById(R.id.button_flip)
        buttonFlip.setOnClickListener(this)

        buttonErase = rootView.findViewById(R.id.button_erase)
        buttonErase.setOnClickListener(this)

        buttonRestore = rootView.findViewById(R.id.button_restore)
        buttonRestore.setOnClickListener(this)

        buttonMove.isSelected = true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Slides the container down by its own height and sets it INVISIBLE only at the end. INVISIBLE
     * keeps it in layout, so showSeekBar can still read its height.
     */
    fun hideSeekBar() {
        val transactionAnimator = ObjectAnimator.ofFloat(
            seekBarContainer,
            "translationY",
            0f,
            seekBarContainer.height.toFloat()
        ).apply {
            duration = ANIMATION_DURATION
        }
        transactionAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                seekBarContainer.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
        transactionAnimator.start()
    }

    // Ignores clicks that come within 400 ms of the last accepted one
    fun isNotPossibleClick(): Boolean {
        // Example: with the last click accepted at 10000, a click at 10250 is rejected (10250 <
        // 10400). A click at 10400 is accepted and becomes the new mark.
        return if (System.currentTimeMillis() < lastClickTime + 400) {
            true
        } else {
            lastClickTime = System.currentTimeMillis()
            false
        }
    }

    override fun onClick(view: View?) {
        if (isNotPossibleClick()) return

        // An unknown id or null view does nothing, but it has already used up the debounce window.
        when (view?.id) {
            R.id.button_move -> showMovePanel()
            R.id.button_flip -> showFlipPanel()
            R.id.button_erase -> showErasePanel()
            R.id.button_restore -> showRestorePanel()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, isFromUser: Boolean) {
        // Progress 0..max is shown and reported as 1..max+1, so progress 0 gives size 1 and the
        // brush size is never zero. The label also updates for programmatic changes, but vibration
        // and the listener fire only for user drags.
        progressValueView.text = (progress + 1).toString()
        if (!isFromUser) return

        vibrateShortPulse(vibrator)
        onEditTemplateToolbarListener?.onChangeBrushSize(progress + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        onEditTemplateToolbarListener?.onChangeBrushSizeStart()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onEditTemplateToolbarListener?.onChangeBrushSizeEnd()
    }

    fun showErasePanel() {
        buttonMove.isSelected = false
        buttonFlip.isSelected = false
        buttonErase.isSelected = true
        buttonRestore.isSelected = false

        // Skips the slide-in when switching between erase and restore, which both keep the seek
        // bar.
        if (seekBarContainer.visibility != View.VISIBLE) {
            showSeekBar()
        }

        onEditTemplateToolbarListener?.onActivateTool(EditMode.ERASE)
    }

    fun showFlipPanel() {
        buttonMove.isSelected = false
        buttonFlip.isSelected = true
        buttonErase.isSelected = false
        buttonRestore.isSelected = false

        // Only move and flip hide the bar; the check avoids animating a bar that is already
        // hidden.
        if (seekBarContainer.visibility == View.VISIBLE) {
            hideSeekBar()
        }

        onEditTemplateToolbarListener?.onActivateTool(EditMode.FLIP)
    }

    fun showMovePanel() {
        buttonMove.isSelected = true
        buttonFlip.isSelected = false
        buttonErase.isSelected = false
        buttonRestore.isSelected = false

        if (seekBarContainer.visibility == View.VISIBLE) {
            hideSeekBar()
        }
        onEditTemplateToolbarListener?.onActivateTool(EditMode.MOVE)
    }

    fun showRestorePanel() {
        buttonMove.isSelected = false
        buttonFlip.isSelected = false
        buttonErase.isSelected = false
        buttonRestore.isSelected = true

        if (seekBarContainer.visibility != View.VISIBLE) {
            showSeekBar()
        }

        onEditTemplateToolbarListener?.onActivateTool(EditMode.RESTORE)
    }

    /**
     * Starts one container height below its resting place and slides up to 0. It becomes VISIBLE
     * as the animation starts, so it is seen entering.
     */
    fun showSeekBar() {
        val transactionAnimator = ObjectAnimator.ofFloat(
            seekBarContainer,
            "translationY",
            seekBarContainer.height.toFloat(),
            0f
        ).apply {
            duration = ANIMATION_DURATION
        }

        transactionAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                seekBarContainer.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
        transactionAnimator.start()
    }

    /**
     * Goes through performClick so the debounce in onClick applies; a call within 400 ms of the
     * last accepted click does nothing.
     */
    fun tryshowMovePanel() {
        buttonMove.performClick()
    }

}
