package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.pellano.besticky.utilities.dip

/**
 * The marker on the start point of a trace: a white dot ringed in the trace's blue. Releasing the
 * finger on it closes the outline.
 */
internal class EndPointView(context: Context) : PointView() {
    private val size = dip(context, 20f)
    private val strokeWidth = dip(context, 3f)

    override fun getWidth(): Float = size

    override fun getHeight(): Float = size

    override fun onDraw(canvas: Canvas) {
        if (this.visibility != View.VISIBLE) return
        val center = center()
        val radius = (size - strokeWidth) / 2f
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(center.x, center.y, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = 0xFF304FFE.toInt()
        canvas.drawCircle(center.x, center.y, radius, paint)
    }
}
