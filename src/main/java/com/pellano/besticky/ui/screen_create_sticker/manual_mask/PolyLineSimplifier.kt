/*
 * Reduces a polyline with a radial-distance pass, then Douglas-Peucker, both using the squared
 * tolerance; a negative tolerance falls back to 1.
 */
package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.graphics.PointF

class PolyLineSimplifier {
    companion object {
        fun simplify(points: List<PointF>, tolerance: Float): List<PointF> {
            val sqTolerance = if (tolerance < 0) 1f else tolerance * tolerance
            return simplifyDouglasPeucker(simplifyRadialDistance(points, sqTolerance), sqTolerance)
        }
    }
}
