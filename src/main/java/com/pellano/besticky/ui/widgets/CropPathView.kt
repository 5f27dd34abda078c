/*
 * Keeps the crop frame in photo pixels (cropRect) and works out everything on screen from it
 * through the fit-and-centre matrix, so the frame survives a view resize. setImage resets the
 * frame to the centred square. Drags shift the frame by the finger's travel divided by the
 * on-screen scale. onDraw maps the frame into view coordinates to dim the area around it and
 * outline it. croppedImage cuts the same square out of the photo, and reading it before setImage
 * throws IllegalStateException.
 */
package com.pellano.besticky.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a photo fitted into the view with a square frame over it, as tall or as wide as its shorter
 * side. Dragging moves the frame along the longer side; outside the frame the photo is dimmed.
 * croppedImage is the part of the photo inside the frame.
 */
class CropPathView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var image: Bitmap? = null
    private val imageMatrix = Matrix()
    /**
     * After updateMatrix this holds the photo's box on screen, which is the outer edge of the
     * dimmed area.
     */
    private val imageRect = RectF()
    /** The frame in the photo's pixels. */
    private val cropRect = RectF()
    /**
     * This scratch rect is refilled on each draw with cropRect mapped into view coordinates.
     */
    private val viewCropRect = RectF()
    private val path = Path()
    /**
     * This is the last touch position in view pixels, so each move applies only the change since
     * the previous event.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val paintImage = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val paintDim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB2000000.toInt()
        style = Paint.Style.FILL
    }
    private val paintFrame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }

    val croppedImage: Bitmap
        get() {
            val bitmap = image ?: throw IllegalStateException("no image to crop")
            val side = min(bitmap.width, bitmap.height)
            // The position is clamped so the square always fits. A 1200x800 photo gives a side of
            // 800, x within 0..400 and y fixed at 0.
            val x = cropRect.left.roundToInt().coerceIn(0, bitmap.width - side)
            val y = cropRect.top.roundToInt().coerceIn(0, bitmap.height - side)
            return Bitmap.createBitmap(bitmap, x, y, side, side)
        }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
        val side = min(bitmap.width, bitmap.height).toFloat()
        // the frame starts centred
        cropRect.set(0f, 0f, side, side)
        // For a 1200x800 photo, the 800 square is shifted by (200, 0).
        cropRect.offset((bitmap.width - side) / 2f, (bitmap.height - side) / 2f)
        updateMatrix()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        // With no photo there is nothing to fit, and setImage calls this again once a photo
        // arrives.
        val bitmap = image ?: return
        imageRect.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        imageMatrix.setRectToRect(imageRect, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        // From here on, imageRect holds the photo's box on screen instead of its pixel size.
        imageMatrix.mapRect(imageRect)
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = image ?: return
        canvas.drawBitmap(bitmap, imageMatrix, paintImage)
        imageMatrix.mapRect(viewCropRect, cropRect)
        path.reset()
        path.addRect(imageRect, Path.Direction.CW)
        // The opposite winding turns the inner rect into a hole under the default non-zero fill,
        // so only the area outside the frame is dimmed.
        path.addRect(viewCropRect, Path.Direction.CCW)
        canvas.drawPath(path, paintDim)
        canvas.drawRect(viewCropRect, paintFrame)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a photo the touch is not consumed.
        val bitmap = image ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // This is on-screen pixels per photo pixel. Dividing by it turns finger travel
                // into photo pixels, so at scale 0.5 a 10 px drag moves the frame 20 photo pixels.
                val scale = imageMatrix.mapRadius(1f)
                val dx = (event.x - lastX) / scale
                val dy = (event.y - lastY) / scale
                lastX = event.x
                lastY = event.y
                // The frame's side equals the photo's shorter side, so along that axis the range
                // is 0 and the frame stays put.
                val left = (cropRect.left + dx).coerceIn(0f, max(0f, bitmap.width - cropRect.width()))
                val top = (cropRect.top + dy).coerceIn(0f, max(0f, bitmap.height - cropRect.height()))
                cropRect.offsetTo(left, top)
                invalidate()
            }
        }
        return true
    }
}
