/*
 * A RecyclerView smooth scroller that brings the target item to the horizontal centre instead of
 * the start. It asks the base class for the start-aligned distance and then shifts that distance
 * by half the list width, minus half the item width and the left padding. Speed is set per screen
 * density from MILLISECONDS_PER_INCH.
 */
package com.pellano.besticky.ui.screen_camera

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller

class ShiftToCenterViewScroller(context: Context) : LinearSmoothScroller(context) {

    // Shifts the snap-to-start distance so the target view ends up centred
    override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
        val layoutManager = layoutManager ?: return super.calculateDxToMakeVisible(view, snapPreference)
        val left: Int = layoutManager.paddingLeft
        val right: Int = layoutManager.width / 2
        val base = super.calculateDxToMakeVisible(view, snapPreference)
        // Example: list width 1000, paddingLeft 20, item width 200, item left at 600. Then base =
        // 20 - 600 = -580, and the result is -580 + 500 - 100 - 20 = -200, moving the item to
        // 400..600, centred at 500.
        return base + right - view.width / 2 - left
    }

    override fun getHorizontalSnapPreference(): Int {
        return SNAP_TO_START
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // At 420 dpi this gives 100 / 420, about 0.24 ms per pixel.
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        if (childCount == 0) {
            return null
        }
        val layoutManager = layoutManager ?: return PointF()
        val firstChildPos = layoutManager.getPosition(layoutManager.getChildAt(0) ?: return null)
        // Only the sign is returned: -1 when the target lies before the first attached child,
        // otherwise +1, with no vertical part.
        val direction = if (targetPosition < firstChildPos) -1 else 1
        return PointF(direction.toFloat(), 0f)
    }
}
