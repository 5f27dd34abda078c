package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import com.pellano.besticky.utilities.distance
import kotlin.math.max

/**
 * A marker drawn by TraceView on its canvas. matrix places the marker's own box (getWidth() x
 * getHeight(), from the origin); moving keeps whatever rotation the matrix has.
 */
internal abstract class PointView {
    var visibility = View.VISIBLE
    val matrix = Matrix()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    open fun getWidth(): Float = 0f

    open fun getHeight(): Float = 0f

    /**
     * Centres the marker on (x, y).
     */
    open fun moveTo(x: Float, y: Float) {
        val center = center()
        matrix.postTranslate(x - center.x, y - center.y)
    }

    fun moveTo(point: PointF) {
        moveTo(point.x, point.y)
    }

    fun center(): PointF {
        val pt = floatArrayOf(getWidth() / 2f, getHeight() / 2f)
        matrix.mapPoints(pt)
        return PointF(pt[0], pt[1])
    }

    /**
     * Touch hit test: within one marker size of its centre.
     */
    fun inArea(x: Float, y: Float): Boolean {
        val center = center()
        return distance(center.x, center.y, x, y) <= max(getWidth(), getHeight())
    }

    abstract fun onDraw(canvas: Canvas)
}
