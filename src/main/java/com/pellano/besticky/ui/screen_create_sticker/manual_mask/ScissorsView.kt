/*
 * Marker at the cutting end of a manual trace. It draws two bitmaps through one shared matrix,
 * rotating that matrix as the marker moves so they turn toward the direction of travel. Its size
 * comes from the first bitmap.
 */
package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.view.View

import com.pellano.besticky.R
import com.pellano.besticky.utilities.calcRotationAngleInDegrees

internal class ScissorsView(context: Context) : PointView() {
    private var lastAngle = 0f
    private val sc1: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.ic_cut_scissors_2)
    private val sc2: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.ic_cut_scissors_1)

    override fun getHeight(): Float {
        return sc1?.height?.toFloat() ?: 0.0f
    }

    override fun getWidth(): Float {
        return sc1?.width?.toFloat() ?: 0.0f
    }

    override fun moveTo(x: Float, y: Float) {
        // The center is read before super.moveTo, so the angle runs from the old position to the
        // new one.
        val center = center()
        super.moveTo(x, y)
        val angle = center.calcRotationAngleInDegrees(PointF(x, y)) - 90

        val deltaAngle = angle - lastAngle
        lastAngle = angle
        // The matrix rotation accumulates, so only the change since lastAngle is applied, pivoting
        // on the new position.
        matrix.postRotate(deltaAngle, x, y)
    }

    override fun onDraw(canvas: Canvas) {
        if (this.visibility != View.VISIBLE) return
        // Nothing is drawn unless both bitmaps decoded.
        sc1?.let { b ->
            sc2?.let{ c ->
                canvas.drawBitmap(b, matrix, paint)
                canvas.drawBitmap(c, matrix, paint)
            }
        }
    }
}
