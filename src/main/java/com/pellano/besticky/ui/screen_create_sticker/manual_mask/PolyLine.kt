/*
 * Builds smooth Path curves through an ordered list of points, in one of two ways. The cubic
 * builder derives both control points of each segment from the neighbouring points, scaled by
 * curve_intensity. The quadratic builder draws two quadratic segments per step that meet at the
 * midpoint between points. Both start with moveTo at the first point and return an empty Path for
 * an empty list.
 */
package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.graphics.Path
import android.graphics.PointF

class PolyLine {
    companion object {
        fun createCubicSplinePath(points: List<PointF>): Path {
            // NaN marks an unfilled slot; only the first iteration finds them NaN, after which the
            // shift at the loop end keeps all three set.
            var curr = PointF(Float.NaN, Float.NaN)
            var prev = PointF(Float.NaN, Float.NaN)
            var ctrl1 = PointF(Float.NaN, Float.NaN)
            var next: PointF

            val result = Path()
            val s = points.size

            for (i in 0..<s) {
                if (curr.x.isNaN()) {
                    curr = points[i]
                }

                if (prev.x.isNaN()) {
                    prev = if (i > 0) points[i - 1] else curr
                }

                if (ctrl1.x.isNaN()) {
                    ctrl1 = if (i > 1) points[i - 2] else prev
                }

                // At the last point next is curr itself, so the closing tangent depends only on
                // curr and prev.
                next = if (i < s - 1) points[i + 1] else curr

                // Example with (0,0),(10,0),(20,0) at i=1: first control x = 0+(10-0)*0.16 = 1.6
                // and second control x = 10-(20-0)*0.16 = 6.8, with the segment ending at x 10.
                val ctrlX = prev.x + (curr.x - ctrl1.x) * curve_intensity
                val ctrlY = prev.y + (curr.y - ctrl1.y) * curve_intensity
                val ctrl2X = curr.x - (next.x - prev.x) * curve_intensity
                val ctrl2Y = curr.y - (next.y - prev.y) * curve_intensity

                if (i == 0) {
                    result.moveTo(curr.x, curr.y)
                } else {
                    result.cubicTo(ctrlX, ctrlY, ctrl2X, ctrl2Y, curr.x, curr.y)
                }

                ctrl1 = prev
                prev = curr
                curr = next
            }
            return result
        }

        fun createQuadSplinePath(points: List<PointF>): Path {
            val result = Path()
            var prevPoint: PointF? = null
            for ((i, point) in points.withIndex()) {
                if (i == 0) {
                    result.moveTo(point.x, point.y)
                } else {
                    if (i == 1) {
                        // Zero-length line back to the first point, added once before the first
                        // curve.
                        result.lineTo(points[0].x, points[0].y)
                    }

                    if (prevPoint != null) {
                        // Each step curves to the midpoint and then on to the point, with control
                        // points from controlPointToPoint.
                        val midPoint = midPointForPointsTo(prevPoint, point)
                        var p1 = controlPointToPoint(midPoint, prevPoint)
                        result.quadTo(p1.x, p1.y, midPoint.x, midPoint.y)

                        p1 = controlPointToPoint(midPoint, point)
                        result.quadTo(p1.x, p1.y, point.x, point.y)
                    }
                }
                prevPoint = point
            }
            return result
        }
    }
}
