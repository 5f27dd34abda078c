/*
 * Geometry helpers for the spline builders, plus curve_intensity, the factor that scales the cubic
 * control offsets.
 */
@file:JvmName("PolyLineKt")

package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.graphics.PointF

const val curve_intensity = 0.16f

fun midPointForPointsTo(p1: PointF, p2: PointF): PointF {
    val point = PointF()
    point.x = (p1.x + p2.x) / 2.0f
    point.y = (p1.y + p2.y) / 2.0f
    return point
}

/**
 * The result sits halfway along x, but its y always ends up equal to p2.y; for example, (0,0) and
 * (4,8) give (2,8).
 */
fun controlPointToPoint(p1: PointF, p2: PointF): PointF {
    val point = midPointForPointsTo(p1, p2)
    val bottomHeight = Math.abs(p2.y - point.y)

    if (p1.y < p2.y)
        point.y = point.y + bottomHeight
    else if (p1.y > p2.y)
        point.y = point.y - bottomHeight

    return point
}
