/*
 * Displays a photo scaled to fit and centred in the view. Single-finger touches go to a TraceView
 * that records the user's outline in view coordinates, and its trace events are passed on to an
 * outside listener while isTracing tracks whether a trace is running. The mask getter maps the
 * outline back into photo pixels by inverting the fit matrix. Until setImage is called, the photo
 * is a 1x1 placeholder, so the mask is 1x1 too.
 */
package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Shows the photo fitted into the view and lets the user trace an outline over it with one finger
 * (TraceView, in view coordinates). mask is the traced area as a keep-mask of the photo's size.
 */
class ManualMaskView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * This placeholder lets drawing and the matrix work before any photo is set.
     */
    private var image: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private val imageMatrix = Matrix()
    private val paintImage = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * This is not a child view: onDraw draws it and onTouchEvent feeds it touches by hand.
     */
    private val traceView = TraceView(context)
    private var listener: OnManualTraceListener? = null
    /**
     * It is set by a trace start and cleared by an end or a cancel. A stop, where the finger is
     * released away from the start point, leaves it set.
     */
    private var isTracing = false

    init {
        traceView.setOnEndManualTraceListener(object : OnManualTraceListener {
            override fun onStartManualTrace() {
                isTracing = true
                listener?.onStartManualTrace()
            }

            override fun onStopManualTrace() {
                listener?.onStopManualTrace()
            }

            override fun onEndManualTrace() {
                isTracing = false
                listener?.onEndManualTrace()
            }

            override fun onCancelManualTrace() {
                isTracing = false
                listener?.onCancelManualTrace()
            }
        })
    }

    /**
     * The traced outline filled into an ALPHA_8 bitmap of the photo's size: 255 inside, 0 outside.
     */
    val mask: Bitmap
        get() {
            val mask = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ALPHA_8)
            val points = traceView.points
            // Fewer than three points cannot enclose an area, so the mask stays all 0 and nothing
            // is kept.
            if (points.size >= 3) {
                // The points go through PolyLineSimplifier.simplify and
                // PolyLine.createCubicSplinePath, and the path is then closed so it can be filled.
                val path = PolyLine.createCubicSplinePath(PolyLineSimplifier.simplify(points, 1f))
                path.close()
                val viewToImage = Matrix()
                // The inverse of the fit matrix maps view coordinates to photo pixels. For
                // example, a 2000x1000 photo in a 1000x1000 view is scaled by 0.5 and shifted down
                // 250, so view point (500, 500) maps to photo point (1000, 500).
                imageMatrix.invert(viewToImage)
                path.transform(viewToImage)
                Canvas(mask).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    // ALPHA_8 stores only alpha, so an opaque fill writes 255 inside the outline.
                    color = 0xFF000000.toInt()
                })
            }
            return mask
        }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
        // A new photo discards any trace made over the old one.
        reset()
        // The fit is recomputed for the new photo's size, and onSizeChanged does the same when the
        // view's size changes.
        updateImageMatrix()
        invalidate()
    }

    fun setManualTraceListener(listener: OnManualTraceListener?) {
        this.listener = listener
    }

    fun reset() {
        isTracing = false
        traceView.reset()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateImageMatrix()
    }

    private fun updateImageMatrix() {
        imageMatrix.setRectToRect(
            RectF(0f, 0f, image.width.toFloat(), image.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        val bounds = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
        imageMatrix.mapRect(bounds)
        // TraceView is given the photo's on-screen box, rounded to whole pixels.
        bounds.round(traceView.boundsRect)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(image, imageMatrix, paintImage)
        traceView.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A second finger abandons the trace in progress.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // The listener is told of a cancel only while a trace is running, so a repeated second
            // finger reports it just once.
            if (isTracing) {
                isTracing = false
                listener?.onCancelManualTrace()
            }
        } else if (event.pointerCount == 1) {
            // Events that carry more than one pointer never reach traceView, including the first
            // finger's moves while a second finger is down.
            traceView.onProcessTouchEvent(event)
        }
        invalidate()
        // The event is always claimed, so the rest of the gesture keeps arriving here.
        return true
    }
}

/**
 * Renders the vector drawable into a width x height ARGB bitmap, inset on each side by padding times
 * the size. Returns null if the drawable can't be had.
 */
fun createScaledBitmapFromVectorDrawable(
    context: Context,
    width: Int,
    height: Int,
    @DrawableRes resId: Int,
    padding: Float
): Bitmap? {
    // Both a failing lookup and a missing drawable make the function return null.
    val drawable = try {
        ContextCompat.getDrawable(context, resId)
    } catch (e: Exception) {
        null
    } ?: return null
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The inset is applied on each side. For example, a width of 200 with padding 0.1 gives dx 20,
    // so the drawable spans x 20..180.
    val dx = (width * padding).toInt()
    val dy = (height * padding).toInt()
    drawable.setBounds(dx, dy, width - dx, height - dy)
    drawable.draw(Canvas(bitmap))
    return bitmap
}
