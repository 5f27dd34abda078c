/*
 * Switches a set of views to hardware layers for the length of an animation and then puts back the
 * layer types they had. Views are keyed in a HashMap, so a view passed twice is stored once.
 */
package com.pellano.besticky.ui.widgets

import android.animation.Animator
import android.view.View

class SetHardwareAnimatedViews(
    mainView: View,
    viewList: List<View> = emptyList(),
    vararg views: View
) : Animator.AnimatorListener {
    private val viewsHash = hashMapOf<View, Int>()

    init {
        viewsHash[mainView] = mainView.layerType

        viewList.forEach {
            viewsHash[it] = it.layerType
        }

        views.forEach {
            viewsHash[it] = it.layerType
        }
    }

    /**
     * Current layer types are recorded again here, so changes made after construction are
     * restored.
     */
    override fun onAnimationStart(animator: Animator) {
        viewsHash.entries.forEach {
            it.key.apply {
                it.setValue(layerType)
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
        }
    }

    override fun onAnimationEnd(animator: Animator) {
        viewsHash.forEach { it.key.setLayerType(it.value, null) }
    }

    /**
     * A cancelled Animator still calls onAnimationEnd afterwards, which does the restore.
     */
    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationRepeat(animator: Animator) {}
}
