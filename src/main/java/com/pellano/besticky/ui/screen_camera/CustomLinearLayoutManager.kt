/*
 * Layout manager for the horizontal camera sticker strip. setChildOffsetsHorizontal resizes each
 * attached child by its distance from a given point and moves its top down by the amount it
 * shrank. Smooth scrolling is handed to ShiftToCenterViewScroller.
 */
package com.pellano.besticky.ui.screen_camera

import android.content.Context
import android.graphics.Point
import android.util.Log
import androidx.annotation.Px
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.utilities.distance
import com.pellano.besticky.utilities.center
import com.pellano.besticky.utilities.dip
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Horizontal LinearLayoutManager that scales camera items by their distance from a center point
 * and scrolls the target item to the center.
 */
class CustomLinearLayoutManager(context: Context, private val fameSize: Int) :
    LinearLayoutManager(context, HORIZONTAL, /*reverseLayout =*/false) {

    @Px
    private val topPadding = dip(context, 12F).toInt()

    private val center: Point = Point()

    /**
     * The parameter hides the unused center field. Inside apply, width and paddingTop would
     * resolve to the child view, so the layout manager's values are qualified explicitly. At
     * distance 0 the ratio is 1.5, its root is about 1.22, and size becomes about 1.11 × fameSize.
     * dx is then negative and the child is raised above the padding line.
     */
    fun setChildOffsetsHorizontal(
        center: Point
    ) {
        Log.i("_TAG_", "width: $width, height: $height, center: $center")
        for (i in 0 until childCount) {
            getChildAt(i)?.apply {
                val childCenter = this.center()
                val currentX = childCenter.distance(center)
                val cubeExp = 1.5
                val sizeCoef = 0.5
                val maxSize = fameSize
                val sizePower = 4
                val sizeRatio =
                    cubeExp * ((1 - currentX / this@CustomLinearLayoutManager.width / 2).toDouble()
                        .pow(sizePower.toDouble()))
                val size =
                    ((1 - (1 - sqrt(sizeRatio)) * sizeCoef) * maxSize).toInt()
                val dx = maxSize - size
                setTop(dx + this@CustomLinearLayoutManager.paddingTop + topPadding)
                layoutParams.height = size
                layoutParams.width = size
            }
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        // targetPosition has to be set before startSmoothScroll hands the scroller to
        // RecyclerView.
        val smoothScroller: RecyclerView.SmoothScroller = ShiftToCenterViewScroller(recyclerView.context)
        smoothScroller.targetPosition = position

        startSmoothScroll(smoothScroller)
    }
}
