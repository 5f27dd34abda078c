/*
 * Point-reduction steps for PolyLineSimplifier, all on squared distances so no square roots are
 * taken. The radial pass drops points near the last kept one. Douglas-Peucker then keeps only
 * points that stray from the chord between kept ends.
 */
@file:JvmName("PolyLineSimplifierKt")

package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.graphics.PointF

/**
 * Returns squared distance, compared directly with sqTolerance.
 */
fun distanceFrom(from: PointF, otherPoint: PointF): Float {
    val dx = from.x - otherPoint.x
    val dy = from.y - otherPoint.y
    return dx * dx + dy * dy
}

/**
 * Squared distance to the nearest point of segment p1-p2, with the projection factor t clamped to
 * the ends; a zero-length segment measures to p1.
 */
fun distanceToSegment(point: PointF, p1: PointF, p2: PointF): Float {
    var x = p1.x
    var y = p1.y
    var dx = p2.x - x
    var dy = p2.y - y
    if (dx != 0.0f || dy != 0.0f) {
        val t = ((point.x - x) * dx + (point.y - y) * dy) / (dx * dx + dy * dy)
        if (t > 1.0f) {
            x = p2.x
            y = p2.y
        } else if (t > 0.0f) {
            x += dx * t
            y += dy * t
        }
    }
    dx = point.x - x
    dy = point.y - y
    return dx * dx + dy * dy
}

/**
 * Appends, in order, the farthest interior point beyond sqTolerance from the first-last chord,
 * recursing on the left part first and the right part after; the caller adds the outer ends.
 */
fun simplifyDPStep(points: List<PointF>, first: Int, last: Int, sqTolerance: Float, simplified: MutableList<PointF>) {
    if (first > last) return
    var maxSqDist = sqTolerance
    val maxIndex: Int
    var index = first + 1
    var maxIndex1 = 0
    while (index < last) {
        val sqDist = distanceToSegment(points[index], points[first], points[last])
        if (sqDist > maxSqDist) {
            maxSqDist = sqDist
            maxIndex1 = index
        }
        ++index
    }

    if (maxSqDist > sqTolerance) {
        maxIndex = maxIndex1
        if (maxIndex - first > 1) simplifyDPStep(points, first, maxIndex, sqTolerance, simplified)
        simplified.add(points[maxIndex])
        if (last - maxIndex > 1) simplifyDPStep(points, maxIndex, last, sqTolerance, simplified)
    }

}

fun simplifyDouglasPeucker(points: List<PointF>, sqTolerance: Float): List<PointF> {
    // Fewer than two points, even a single one, yield an empty list.
    if (points.size < 2) return emptyList()

    val last = points.size - 1
    val simplified = mutableListOf(points.first())
    simplifyDPStep(points, 0, last, sqTolerance, simplified)
    simplified.add(points.get(last))
    return simplified
}

fun simplifyRadialDistance(points: List<PointF>, sqTolerance: Float): List<PointF> {
    // Short lists come back unchanged. With sqTolerance 25, a point 4 units from the last kept one
    // (16) is dropped; the final input point is appended if it was not kept.
    if (points.size < 3) return points
    var prevPt = points[0]
    val newPoints = mutableListOf(prevPt)
    var point = points[0]
    for (pt in 1 until points.size) {
        point = points[pt]
        if (distanceFrom(point, prevPt) > sqTolerance) {
            newPoints.add(point)
            prevPt = point
        }
    }

    if (prevPt != point) {
        newPoints.add(point)
    }
    return newPoints
}
