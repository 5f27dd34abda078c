/*
 * Stacks StickerLayerView children at full size, fading and scaling them in and out over 500 ms.
 * On a touch-down it scans the children from the top, marks the first layer containing the point
 * as editing, and clears editing on the rest. If the touch arrived through that layer, the layer
 * is moved to the top; if no layer contains the point, the listener's onResetSelection runs. Later
 * events of a gesture go to the layer that received them.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class LayerContainerView : FrameLayout, View.OnTouchListener {
    interface LayerContainerListener {
        fun onResetSelection()
    }

    var listener: LayerContainerListener? = null

    constructor(context: Context) : super(context) {
        setOnTouchListener(this)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setOnTouchListener(this)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setOnTouchListener(this)
    }

    /**
     * Removing and re-adding puts the view last, so it draws above the others and is checked first
     * in onTouch. A single child is already on top.
     */
    private fun setActiveView(v: View) {
        if (childCount < 2) return

        removeView(v)
        addView(v)
    }

    fun addLayerView(view: StickerLayerView) {
        // The container handles this layer's touches itself, so hit-testing across all layers
        // happens in onTouch.
        view.setOnTouchListener(this)
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f),
        )
        addView(view, FrameLayout.LayoutParams(-1, -1))
        set.duration = 500
        set.start()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
         // The result is true only when the event was delivered through the hit layer itself. A
         // touch delivered to the container or to a layer that does not contain the point returns
         // false, so that view does not take the gesture.
         return if (event.action == MotionEvent.ACTION_DOWN) {
             val x = event.getX(0)
             val y = event.getY(0)
             var findView: StickerLayerView? = null
             var returnValue = false
             for (i in childCount-1 downTo 0) {
                 val childView = getChildAt(i) as? StickerLayerView ?: continue
                 if (findView==null && childView.containPoint(x,y)) {
                     childView.isEdit = true
                     childView.onTouch(event)
                     findView = childView
                     returnValue = v == findView
                 }
                 else if (childView.isEdit) childView.isEdit = false
             }

             if (findView!=null) {
                 if (returnValue) setActiveView(findView)
             } else {
                 listener?.onResetSelection()
             }

             returnValue
         } else {
             // Move and up events are forwarded to the layer that got the down. Returning true
             // keeps the rest of the gesture coming to it.
             if (v is StickerLayerView) {
                 v.onTouch(event)
                 return true
             }
             else return false
         }
    }

    fun removeLayerView(view: StickerLayerView) {
        // The touch listener is cleared first so the fading view takes no new touches. The view is
        // removed only when the animation ends, so it stays visible while it shrinks from its
        // current alpha and scale.
        view.setOnTouchListener(null)
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0f),
            ObjectAnimator.ofFloat(view, "scaleX", view.scaleX, 0f),
            ObjectAnimator.ofFloat(view, "scaleY", view.scaleY, 0f),
        )
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                removeView(view)
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        set.duration = 500
        set.start()
    }
}
