/*
 * Draws one circle centered in the view. The circle is filled with the assigned color, or outlined
 * in grey when the color is 0. A size change recomputes the center and radius, and a color change
 * restyles the shared paint. Both then invalidate, so onDraw repaints.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.pellano.besticky.utilities.dip
import kotlin.math.min

@Suppress("unused")
class ColorView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs, defStyle, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    // A color of 0 draws only a grey outline instead of a filled circle
    var color: Int = 0
        set(value) {
            field = value
            if (value == 0) {
                paint.color = 0xFFDDDDE4.toInt()
                paint.style = Paint.Style.STROKE
            } else {
                paint.color = value
                paint.style = Paint.Style.FILL_AND_STROKE
            }
            invalidate()
        }

    private val strokeSize = dip(context,2.3f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFDDDDE4.toInt()
        style = Paint.Style.STROKE
        strokeWidth = strokeSize
    }

    private var cx = 0f
    private var cy = 0f
    private var radius = 0f

    override fun onDraw(canvas: Canvas?) {
        canvas?.apply {
            drawCircle(cx, cy, radius, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cx = w.toFloat()/2
        cy = h.toFloat()/2
        // The stroke is drawn centered on the circle's edge, so pulling the radius in by the full
        // stroke width keeps the circle inside the bounds. For a 48×40 view, cx is 24, cy is 20
        // and radius is 20 minus strokeSize.
        radius = min(cx, cy)-strokeSize
        invalidate()
    }
}
