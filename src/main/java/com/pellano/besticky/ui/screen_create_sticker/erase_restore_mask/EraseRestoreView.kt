/*
 * Shows a source image with a mask overlay that the user paints in or clears with a brush, and
 * lets them pan and zoom the view. onSizeChanged loads the source and mask from the render
 * singleton, fits the image to the view width and gives the mask a canvas whose matrix is the
 * inverse of the display matrix, so strokes given in view coordinates land on bitmap pixels.
 * Touches go through onProcessTouchEvent to onTouch, onOffset and onScale: one finger strokes the
 * mask while the brush is shown and pans otherwise, and two fingers zoom. onSizeChanged must run
 * before drawing, setMode or stroking, since they use the lateinit bitmaps and canvas.
 */
package com.pellano.besticky.ui.screen_create_sticker.erase_restore_mask

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.pellano.besticky.BsApplication
import com.pellano.besticky.render.Render
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.EditMode
import com.pellano.besticky.ui.screen_create_sticker.widgets.Brush
import com.pellano.besticky.utilities.calcRotationAngleInDegrees
import com.pellano.besticky.utilities.distance
import com.pellano.besticky.utilities.dip

class EraseRestoreView : View {
    private lateinit var srcBitmap: Bitmap
    lateinit var maskBitmap: Bitmap
    /**
     * Maps bitmap pixels to view coordinates, shared by the source and the mask so the two stay
     * aligned.
     */
    private val drawMatrix = Matrix()
    /**
     * Inverse of drawMatrix, mapping view coordinates back to bitmap pixels for the mask canvas.
     */
    private val pathMatrix = Matrix()
    private val path = Path()
    private var touchX = 0f
    private var touchY = 0f
    /**
     * The view-width square the image fills, in view coordinates, moved and scaled with every pan
     * and zoom.
     */
    private val sizeRect = RectF()
    /**
     * Image bounds in view coordinates at layout time; never changed afterwards, so it is the area
     * sizeRect must keep covering.
     */
    private val srcImgRect = RectF(0f, 0f, 0f, 0f)

    private val defBrushSize = dip(context, 5f)
    /**
     * The setter takes a multiplier, coerced to 1..10 and multiplied by defBrushSize, so 3 gives
     * 15 dip, while the getter returns pixels; the 25 dip default is assigned without running the
     * setter.
     */
    var brushSize: Float = defBrushSize * 5f
        set(value) {
            val newBrushSize = defBrushSize * value.coerceIn(1f, 10f)
            val diff = newBrushSize - field
            pathMatrix.postTranslate(0f, -diff)
            field = newBrushSize
            brush.size = field
            paintPath.strokeWidth = field
            invalidate()
        }
    private val brush = Brush(brushSize, dip(context, 1f))
    private var lastAngle = 0f
    private var lastDistance = 1f
    /**
     * Product of all accepted zoom steps, kept within 1..4 by onScale.
     */
    private var currentScale = 1f

    private val paintPath = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = 0xb271053f.toInt()
        it.style = Paint.Style.STROKE
        it.strokeWidth = brushSize
        it.strokeCap = Paint.Cap.ROUND
        // SRC writes the stroke colour straight into the mask instead of blending, so a
        // transparent colour clears pixels.
        it.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.SRC)
    }

    private val paintBitmap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private lateinit var maskCanvas: Canvas
    var modeErase = EditMode.ERASE

    private var isActive = false


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs, defStyle, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val render = RenderOld.getInstance()
        srcBitmap = render.getSourceBitmap()
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        drawMatrix.reset()
        // Uniform scale to the view width; a 500 px wide image in a 1000 px view gets factor 2.
        if(srcBitmap.width != w) {
            drawMatrix.setScale(w.toFloat()/srcBitmap.width, w.toFloat()/srcBitmap.width)
        }

        // Centres vertically as if the scaled image were a square of side w; a 1000x1400 view
        // gives dy 200.
        val dy = (h-w)/2f
        drawMatrix.postTranslate(0f, dy)

        drawMatrix.invert(pathMatrix)
        var mask: Bitmap? = render.getMaskBitmap()
        if (mask == null) {
            val cache = BsApplication.instance.cacheMasks
            // Mask falls back from the render mask to the cached one, then to an alpha copy of the
            // source.
            mask = cache.get("nnMaskBitmap") ?:
                    srcBitmap.copy(Bitmap.Config.ALPHA_8, true)
        }

        val color = if(modeErase == EditMode.RESTORE) 0xb2121e65.toInt() else 0xb24f032c.toInt()
        val invertedMask = Render.invertMask(mask, color)
        // Scaled to the source size so mask pixels match source pixels one to one under the same
        // drawMatrix.
        maskBitmap = Bitmap.createScaledBitmap(invertedMask, srcBitmap.width, srcBitmap.height, true)
        maskCanvas = Canvas(maskBitmap)
        // Lets paths recorded in view coordinates draw at the matching bitmap pixels.
        maskCanvas.matrix = pathMatrix


        srcImgRect.set(0f, 0f, srcBitmap.width.toFloat(), srcBitmap.height.toFloat())
        drawMatrix.mapRect(srcImgRect)
        brush.cx = w.toFloat() / 2f
        brush.cy = h.toFloat() / 2f
        brush.isVisible = true

        sizeRect.set(0f, 0f, w.toFloat(), w.toFloat())
        sizeRect.offset(0f, dy)
    }

    /**
     * Erase strokes with the overlay colour; restore strokes with transparent, which SRC turns
     * into clearing. Other modes leave the paint as it is and only record the mode.
     */
    fun setMode(mode: EditMode) {
        when(mode) {
            EditMode.ERASE -> {
                paintPath.color = 0xb271053f.toInt()
                Render.recolorMask(maskBitmap, 0xb24f032c.toInt())
            }

            EditMode.RESTORE -> {
                paintPath.color = Color.TRANSPARENT
                Render.recolorMask(maskBitmap, 0xb2121e65.toInt())
            }
            else -> {}
        }
        modeErase = mode
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?: return
        // The overlay is drawn after the source with the same matrix, so it sits exactly over it.
        canvas.drawBitmap(srcBitmap, drawMatrix, paintBitmap)
        canvas.drawBitmap(maskBitmap, drawMatrix, paintBitmap)
        if(brush.isVisible) brush.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?: return false
        onProcessTouchEvent(event)
        invalidate()
        return true
    }

    fun onOffset(dx: Float, dy: Float) {
        if(brush.isVisible) {
            // The whole accumulated path is redrawn on each move; with SRC and a single colour,
            // overdrawn segments come out unchanged.
            path.rLineTo(dx, dy)
            maskCanvas.drawPath(path, paintPath)
            brush.rMoveTo(dx, dy)
        } else {
            // With the brush hidden, one-finger motion pans the image instead of painting.
            drawMatrix.postTranslate(dx, dy)
            sizeRect.offset(dx, dy)
            setCorrectionOffset()
        }
    }

    fun onScale(scale: Float, center: PointF) {
        // A step that would take the total zoom out of 1..4 is dropped entirely; at 3.8 a step of
        // 1.1 would give 4.18 and is ignored.
        if(currentScale*scale in 1f..4f) {
            currentScale *= scale
        } else return

        var realScale = scale
        // Stops a zoom-out from shrinking the image below its start width; with both rects 1000
        // wide and a step of 0.9, realScale becomes 1.0.
        if(sizeRect.width()*scale < srcImgRect.width()) {
            realScale = srcImgRect.width()/sizeRect.width()
        }

        drawMatrix.postScale(realScale, realScale, center.x, center.y)
        // A separate matrix applies only this step to sizeRect, since drawMatrix holds the
        // cumulative transform.
        val paintScaleMatrix = Matrix()
        paintScaleMatrix.setScale(realScale, realScale, center.x, center.y)
        paintScaleMatrix.mapRect(sizeRect)
        setCorrectionOffset()
    }

    fun onTouch(x: Float, y: Float) {
        path.reset()
        path.moveTo(x, y)
        brush.cx = x
        brush.cy = y
    }

    fun onEndTouch(x: Float, y: Float) {
    }

    fun onRotate(dAngle: Float, center: PointF) {

    }

    // One finger draws or pans, two fingers zoom around their midpoint
    fun onProcessTouchEvent(event: MotionEvent) {
        val touchCount = event.pointerCount
        val action = event.actionMasked
        // Index of the last pointer, used as the second point of a pinch.
        val touchIndex0 = touchCount - 1

        val x1 = event.getX(0)
        val y1 = event.getY(0)
        val x2 = event.getX(touchIndex0)
        val y2 = event.getY(touchIndex0)

        when (action) {
            MotionEvent.ACTION_DOWN  -> {
                touchX = x1
                touchY = y1
                isActive = true
                onTouch(x1, y1)
            }
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> {
                // Pointer changes that arrive without a preceding ACTION_DOWN are ignored.
                if (!isActive) return
                // The anchor moves to a pointer that is not the one changing, so the next
                // one-finger move measures from a finger still down and does not jump.
                if(event.actionIndex == 0) {
                    touchX = x2
                    touchY = y2
                } else {
                    touchX = x1
                    touchY = y1
                }
                lastAngle = calcRotationAngleInDegrees(x1, y1, x2, y2)
                lastDistance = distance(x1, y1, x2, y2)
                // Near-zero spans are replaced by 1 so the division in ACTION_MOVE never divides
                // by zero.
                if (lastDistance in -0.0001f..0.0001f) lastDistance = 1f
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isActive) return
                if (touchCount < 2) {
                    onOffset(x1 - touchX, y1 - touchY)
                    touchX = x1
                    touchY = y1
                } else {
                    val center = PointF((x1 + x2) / 2, (y1 + y2) / 2)

                    var currentDistance = distance(x1, y1, x2, y2)
                    var scale = currentDistance / lastDistance
                    lastDistance = currentDistance
                    if (lastDistance in -0.0001f..0.0001f) lastDistance = 1f

                    // Ratios within 0.1 percent of 1 count as no zoom, so fingers held still leave
                    // the scale unchanged.
                    if(scale in 0.999f..1.001f) scale = 1f
                    onScale(scale, center)

                    val currentAngle = calcRotationAngleInDegrees(x1, y1, x2, y2)
                    lastAngle = currentAngle
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Later moves are ignored until the next ACTION_DOWN.
                isActive = false
            }
        }
    }

    fun showBrush(): Unit {
        brush.isVisible = true
        invalidate()
    }

    fun hideBrush(): Unit {
        brush.isVisible = false
        invalidate()
    }

    // Keeps the visible area inside the image bounds
    fun setCorrectionOffset() {
        var dx = 0f
        var dy = 0f
        // Pulls the square back when both edges overshoot on one side; with srcImgRect 0..1000 and
        // sizeRect -300..900, dx is 100, giving -200..1000.
        if (sizeRect.left < srcImgRect.left && sizeRect.right < srcImgRect.right) {
            dx = srcImgRect.right - sizeRect.right
        }
        if (sizeRect.left > srcImgRect.left && sizeRect.right > srcImgRect.right) {
            dx = srcImgRect.left - sizeRect.left
        }
        if (sizeRect.top < srcImgRect.top && sizeRect.bottom < srcImgRect.bottom) {
            dy = srcImgRect.bottom - sizeRect.bottom
        }
        if (sizeRect.top > srcImgRect.top && sizeRect.bottom > srcImgRect.bottom) {
            dy = srcImgRect.top - sizeRect.top
        }

        sizeRect.offset(dx, dy)
        drawMatrix.postTranslate(dx, dy)

        // The mask canvas must follow the new drawMatrix, or strokes would land where the image
        // used to be.
        drawMatrix.invert(pathMatrix)
        maskCanvas.matrix = pathMatrix
        // The stroke restarts at the brush so earlier offsets are not redrawn under the new matrix.
        path.reset()
        path.moveTo(brush.cx, brush.cy)
    }

}
