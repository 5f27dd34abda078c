/*
 * Provides the bottom toolbar for editing a text layer. The four tab buttons swap one shared
 * RecyclerView between the color, font, background color and alignment adapters, and mark the
 * chosen button as selected. A pick inside any adapter is sent on through onTextToolbarListener.
 * The view starts invisible. showWithAnim fades it in and resets it to the color panel, and
 * hideWithAnim fades it out and reports that the toolbar closed. initWithTextLayer stores the
 * layer's current choices, so call it before showing for the panels to scroll to them.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.bgColors
import com.pellano.besticky.colors
import com.pellano.besticky.fonts
import com.pellano.besticky.render.layers.TextLayer
import com.pellano.besticky.textAligns
import com.pellano.besticky.ui.widgets.BottomBarButtonView

/**
 * The three constructors do identical setup, so any change to wiring or adapters must be repeated
 * in each one.
 */
class TextToolbarView : ConstraintLayout, View.OnClickListener {
    private val recyclerView: RecyclerView
    private val buttonColor: BottomBarButtonView
    private val buttonFont: BottomBarButtonView
    private val buttonBg: BottomBarButtonView
    private val buttonAlign: BottomBarButtonView

    private val colorAdapter: ColorAdapter
    private val bgAdapter: ColorAdapter
    private val fontAdapter: FontAdapter
    private val alignAdapter: AlignAdapter

    /**
     * Every callback goes through a safe call, so picks and open or close events are dropped while
     * this is null.
     */
    var onTextToolbarListener: OnTextToolbarListener? = null
    /**
     * Holds the last fade-out so that showWithAnim can cancel it. It is never cleared, so
     * cancelling an animation that has already finished does nothing.
     */
    private var hideAnim: Animator? = null

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_text_tool_bar, this)
        recyclerView = findViewById(R.id.recycler_view)
        findViewById<View>(R.id.close_button).setOnClickListener(this)
        buttonColor = findViewById(R.id.button_color)
        buttonColor.setOnClickListener(this)
        buttonFont = findViewById(R.id.button_font)
        buttonFont.setOnClickListener(this)
        buttonBg = findViewById(R.id.button_background)
        buttonBg.setOnClickListener(this)
        buttonAlign = findViewById(R.id.button_align)
        buttonAlign.setOnClickListener(this)

        // Each lambda reads the listener at click time, not at construction, so the listener may
        // be assigned after the view is built.
        colorAdapter = ColorAdapter(colors) { onTextToolbarListener?.onChangeColor(it) }
        fontAdapter = FontAdapter(fonts) { onTextToolbarListener?.onChangeFont(it) }
        bgAdapter = ColorAdapter(bgColors) { onTextToolbarListener?.onChangeBackgroundColor(it) }
        // Splits the screen width, minus padding on both sides, evenly across the alignment items.
        // For example, a 1080 px screen with 24 px padding and three alignments gives (1080 - 48)
        // / 3 = 344 px per item.
        val itemMaxWidth = (context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.text_toolbar_list_padding) * 2) / textAligns.size
        alignAdapter = AlignAdapter(textAligns, 1, itemMaxWidth) { onTextToolbarListener?.onChangeAlign(it) }

        // Starting invisible lets the visibility check in showWithAnim pass on the first show.
        // showColorPanel picks the initial tab.
        visibility = View.INVISIBLE
        showColorPanel()
    }

    /**
     * Same setup as the single-argument constructor, used when the view is inflated from XML.
     */
    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        View.inflate(context, R.layout.view_text_tool_bar, this)
        recyclerView = findViewById(R.id.recycler_view)
        findViewById<View>(R.id.close_button).setOnClickListener(this)

        buttonColor = findViewById(R.id.button_color)
        buttonColor.setOnClickListener(this)
        buttonFont = findViewById(R.id.button_font)
        buttonFont.setOnClickListener(this)
        buttonBg = findViewById(R.id.button_background)
        buttonBg.setOnClickListener(this)
        buttonAlign = findViewById(R.id.button_align)
        buttonAlign.setOnClickListener(this)

        colorAdapter = ColorAdapter(colors) { onTextToolbarListener?.onChangeColor(it) }
        fontAdapter = FontAdapter(fonts) { onTextToolbarListener?.onChangeFont(it) }
        bgAdapter = ColorAdapter(bgColors) { onTextToolbarListener?.onChangeBackgroundColor(it) }
        val itemMaxWidth = (context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.text_toolbar_list_padding) * 2) / textAligns.size
        alignAdapter = AlignAdapter(textAligns, 1, itemMaxWidth) { onTextToolbarListener?.onChangeAlign(it) }

        visibility = View.INVISIBLE
        showColorPanel()
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int): super(context, attributeSet, defStyle) {
        View.inflate(context, R.layout.view_text_tool_bar, this)
        recyclerView = findViewById(R.id.recycler_view)
        findViewById<View>(R.id.close_button).setOnClickListener(this)

        buttonColor = findViewById(R.id.button_color)
        buttonColor.setOnClickListener(this)
        buttonFont = findViewById(R.id.button_font)
        buttonFont.setOnClickListener(this)
        buttonBg = findViewById(R.id.button_background)
        buttonBg.setOnClickListener(this)
        buttonAlign = findViewById(R.id.button_align)
        buttonAlign.setOnClickListener(this)

        colorAdapter = ColorAdapter(colors) { onTextToolbarListener?.onChangeColor(it) }
        fontAdapter = FontAdapter(fonts) { onTextToolbarListener?.onChangeFont(it) }
        bgAdapter = ColorAdapter(bgColors) { onTextToolbarListener?.onChangeBackgroundColor(it) }
        val itemMaxWidth = (context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.text_toolbar_list_padding) * 2) / textAligns.size
        alignAdapter = AlignAdapter(textAligns, 1, itemMaxWidth) { onTextToolbarListener?.onChangeAlign(it) }

        visibility = View.INVISIBLE
        showColorPanel()
    }

    fun hideWithAnim() {
        // Skips the fade when the view is already invisible or gone. While a fade-out runs,
        // visibility is still VISIBLE, so this check does not stop a second fade.
        if (visibility != View.VISIBLE) return
        val anim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
        anim.duration = 500
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            // On Android this also runs after cancel(), which lets showWithAnim rely on the view
            // being invisible right after it cancels the fade.
            override fun onAnimationEnd(animator: Animator) {
                visibility = View.INVISIBLE
                // Restores full opacity so the next time the view becomes visible it is not left
                // transparent.
                alpha = 1f
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        anim.start()
        hideAnim = anim
        // The listener is told at the start of the fade, not when it ends.
        onTextToolbarListener?.onToolbarClosed()
    }

    fun initWithTextLayer(textLayer: TextLayer) {
        // Only stores the selections. The list scrolls to them the next time a tab is opened or
        // showColorPanel runs.
        colorAdapter.selectedPosition = textLayer.textColorIndex
        fontAdapter.setSelectedPosition(textLayer.fontIndex)
        bgAdapter.selectedPosition = textLayer.backgroundColorIndex
        alignAdapter.selectedPosition = textLayer.getTextAlignIndex()
    }

    /**
     * Each tab branch installs its adapter, scrolls to that adapter's stored selection, and leaves
     * exactly one tab button selected.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.close_button -> {
                hideWithAnim()
            }
            R.id.button_background -> {
                recyclerView.adapter = bgAdapter
                recyclerView.scrollToPosition(bgAdapter.selectedPosition)
                buttonColor.isSelected = false
                buttonFont.isSelected = false
                buttonAlign.isSelected = false
                buttonBg.isSelected = true
            }
            R.id.button_color -> {
                showColorPanel()
            }
            R.id.button_font -> {
                recyclerView.adapter = fontAdapter
                recyclerView.scrollToPosition(fontAdapter.getSelectedPosition())
                buttonColor.isSelected = false
                buttonFont.isSelected = true
                buttonBg.isSelected = false
                buttonAlign.isSelected = false
            }
            R.id.button_align -> {
                recyclerView.adapter = alignAdapter
                recyclerView.scrollToPosition(alignAdapter.selectedPosition)
                buttonColor.isSelected = false
                buttonFont.isSelected = false
                buttonBg.isSelected = false
                buttonAlign.isSelected = true
            }
        }
    }

    /**
     * Called from the constructors and from showWithAnim, so every show opens on the color tab
     * whichever tab was last used.
     */
    fun showColorPanel() {
        recyclerView.adapter = colorAdapter
        recyclerView.scrollToPosition(colorAdapter.selectedPosition)
        buttonColor.isSelected = true
        buttonFont.isSelected = false
        buttonBg.isSelected = false
        buttonAlign.isSelected = false
    }

    fun showWithAnim() {
        // Cancelling first lets the end callback of the fade-out set the view invisible, so the
        // check below does not return early while a hide is still running.
        hideAnim?.cancel()
        if (visibility == View.VISIBLE) return
        // Alpha is set to zero before the view becomes visible, so it never draws a frame at full
        // opacity before the fade starts.
        alpha = 0f
        visibility = View.VISIBLE
        showColorPanel()
        val anim = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
        anim.duration = 500
        anim.start()
        // Like the close event, the open event fires as soon as the fade starts.
        onTextToolbarListener?.onToolbarOpened()
    }
}
