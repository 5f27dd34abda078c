/*
 * Paints a solid color over the whole view except for a square window whose side equals the
 * shorter dimension. offSet places that window along the longer axis as a fraction of its length.
 * The window is kept in cropRect and copied into path by onSizeChanged or reCalcOffset. onDraw
 * cuts it out of the fill, so a new offSet shows only after one of those rebuilds the path.
 */
package com.pellano.besticky.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View

import kotlin.math.max
import kotlin.math.min

class CropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    private val paintBG: Paint
    private val bgRect: Rect
    private val path: Path
    private val cropRect: RectF

    /**
     * Example: w 1000 and h 600 give (1000 - 600) / 2 / 1000 = 0.2, so the window spans x 200 to
     * 800 and is centered; with both sizes zero the result is NaN, which the offSet setter
     * rejects.
     */
    fun calcOffset(w: Int, h: Int): Float {
        val maxSize = max(w, h)
        return (max(w, h) - min(w, h)) / 2f / maxSize
    }

    var color: Int = Color.BLACK
        set(value) {
            field = value
            paintBG.color = color
        }

    var offSet = 0f
        set(value) {
            // Values outside 0 to 1 are ignored, and cropRect changes only once the view has a
            // nonzero width and height.
            if (value in 0f..1f) {
                field = value
                val w = width
                val h = height
                if (w != 0 && h != 0) {
                    if (w > h) {
                        cropRect.set(w * value, 0f, w * value + h, h.toFloat())
                    } else {
                        cropRect.set(0f, h * value, w.toFloat(), h * value + w)
                    }
                }
            }
        }

    init {
        paintBG = Paint(ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }

        bgRect = Rect()
        path = Path()
        cropRect = RectF()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipRect(bgRect)
        // Before API 26 the path is excluded with Region.Op.DIFFERENCE; later versions use
        // clipOutPath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            canvas.clipPath(path, Region.Op.DIFFERENCE)
        } else {
            canvas.clipOutPath(path)
        }
        canvas.drawRect(bgRect, paintBG)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        bgRect.set(0, 0, w, h)
        offSet = calcOffset(w, h)

        path.reset()
        path.addRect(cropRect, Path.Direction.CW)
    }

    fun reCalcOffset() {
        offSet = calcOffset(width, height)
        Log.i("_TAG", "\nview: $bgRect\ncrop: $cropRect\noffset: $offSet")
        path.reset()
        path.addRect(cropRect, Path.Direction.CW)
        invalidate()
    }
}
