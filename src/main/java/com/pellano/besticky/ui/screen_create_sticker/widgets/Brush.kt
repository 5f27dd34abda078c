/*
 * Holds a circle's centre and size and paints it as a translucent white disc with a white outline;
 * assigning size keeps radius at half of it, and callers move the circle with moveTo or rMoveTo
 * before each onDraw.
 */
package com.pellano.besticky.ui.screen_create_sticker.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class Brush(initialSize: Float, strokeSize: Float) {

    var cx: Float = 0f
    var cy: Float = 0f

    private var radius: Float = 0f
        var size: Float = 0f
        set(value) {
            field = value
            radius = size / 2
        }

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintStroke: Paint

    var isVisible: Boolean = false


    init {
        size = initialSize
        radius = initialSize / 2
        // With an initial size of 40 the radius is 20 and the centre starts at (120, 120), leaving
        // 100 units between the edge and the canvas top and left.
        cx = radius + 100
        cy = radius + 100
        paint.color = 0x66FFFFFF
        paint.style = Paint.Style.FILL

        paintStroke = Paint(Paint.ANTI_ALIAS_FLAG)
        paintStroke.color = Color.WHITE
        paintStroke.strokeWidth = strokeSize
        paintStroke.style = Paint.Style.STROKE
    }

    fun rMoveTo(dx: Float, dy: Float) {
        cx += dx
        cy += dy
    }

    fun moveTo(x: Float, y: Float) {
        cx = x
        cy = y
    }

    fun onDraw(canvas: Canvas) {
        canvas.drawCircle(cx, cy, radius, paint)
        canvas.drawCircle(cx, cy, radius, paintStroke)
    }

}
