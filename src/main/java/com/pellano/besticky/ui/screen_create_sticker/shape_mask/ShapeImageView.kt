/*
 * A custom view draws the RenderOld source bitmap through one Matrix that the user pans, rotates
 * and pinch-scales. Touch events go to the utility GestureDetector, which calls back
 * onGestureCenter, onOffset, onRotate and onScale. Each transform callback post-multiplies
 * bitmapMatrix and then calls correctingOffset, so the bitmap stays across the view's centre
 * lines. onSizeChanged loads the bitmap, records its corners and fits its width to the view, and
 * it must run before onDraw. getBitmapMatrix returns the transform with that fit scale taken out.
 */
package com.pellano.besticky.ui.screen_create_sticker.shape_mask

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.utilities.GestureDetector

@SuppressLint("ViewConstructor")
class ShapeImageView : View, GestureDetector.OnGestureListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs, defStyle, 0)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyle, defStyleRes)

    private var currentScale = 1f
    private var srcBitmapScale = 1f
    private var rotationAngle = 0f
    private lateinit var srcBitmap: Bitmap

    private var originSceneSize = 1
    private var defaultOffsetY = 0f

    private var testXLine = 0f
    private var testYLine = 0f

    private val bitmapMatrix = Matrix()
    /**
     * These are the bitmap corners in its own pixels, as x,y pairs: (0,0), (width,0), (0,height),
     * (width,height). onSizeChanged fills them in.
     */
    private val srcPoints = FloatArray(8) { 0f }

    private val gestureCenter = PointF(0f, 0f)
    private var gestureDetector = GestureDetector(context, { _, _ -> true }, this)
    private var offsetX = 0f
    private var offsetY = 0f

    // Shifts the bitmap back so that it never leaves the view centre lines completely.
    fun correctingOffset() {
        // The four corners are mapped through the current matrix. Then, for each axis, the code
        // checks whether every corner lies on one side of the centre line, and if so it moves the
        // nearest corner onto the line. Example: a view width of 1000 gives testXLine 500, and if
        // the corners span x 100..420 they are all on the left, so offX is 80.
        val dstPts = FloatArray(8) { 0f }

        bitmapMatrix.mapPoints(dstPts, srcPoints)

        var maxX = dstPts[0]
        var maxY = dstPts[1]
        var offX = 0f
        var offY = 0f

        if (dstPts[0] < testXLine && dstPts[2] < testXLine && dstPts[4] < testXLine && dstPts[6] < testXLine) {
            var i = 0
            while (i < 8) {
                if (dstPts[i] > maxX) maxX = dstPts[i]
                i+=2
            }
            offX = testXLine - maxX
        }

        var minX = dstPts[0]
        if (dstPts[0] > testXLine && dstPts[2] > testXLine && dstPts[4] > testXLine && dstPts[6] > testXLine) {
            var i = 0
            while (i < 8) {
                if (dstPts[i] < minX) minX = dstPts[i]
                i += 2
            }
            offX = testXLine - minX
        }

        if (dstPts[1] < testYLine && dstPts[3] < testYLine && dstPts[5] < testYLine && dstPts[7] < testYLine) {
            for (i in 1..7 step 2)
                if (dstPts[i] > maxY) maxY = dstPts[i]
            offY = testYLine - maxY
        }

        var minY = dstPts[1]
        if (dstPts[1] > testYLine && dstPts[3] > testYLine && dstPts[5] > testYLine && dstPts[7] > testYLine) {
            for (i in 1..7 step 2)
                if (dstPts[i] < minY) minY = dstPts[i]
            offY = testYLine - minY
        }
        bitmapMatrix.postTranslate(offX, offY)
    }

    fun getBitmapMatrix(): Matrix {
        // The fit scale from onSizeChanged is divided out, so the result describes a scene as wide
        // as the bitmap rather than the view. For example, a 540-wide bitmap in a 1080-wide view
        // has srcBitmapScale 2, so the matrix is post-scaled by 0.5. A copy is returned, so
        // bitmapMatrix itself is left unchanged.
        val scale = 1f / srcBitmapScale
        val matrix = Matrix(bitmapMatrix)
        matrix.postScale(scale, scale)
        return matrix
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        canvas.drawBitmap(srcBitmap, bitmapMatrix, null)
    }

    override fun onGestureCenter(center: Point?) {
        center ?: return
        gestureCenter.set(center.x.toFloat(), center.y.toFloat())
    }

    override fun onOffset(dx: Int, dy: Int) {
        offsetX += -dx.toFloat()
        offsetY += -dy.toFloat()
        bitmapMatrix.postTranslate(-dx.toFloat(), -dy.toFloat())
        correctingOffset()
    }

    override fun onRotate(dAngle: Float) {
        rotationAngle += dAngle
        bitmapMatrix.postRotate(dAngle, gestureCenter.x, gestureCenter.y)
        correctingOffset()
    }

    override fun onScale(scale: Float) {
        val lastScale = currentScale
        currentScale *= scale
        // currentScale is the product of all accepted steps. A step that takes it outside 0.75..4
        // is dropped entirely: 3.5 times 1.2 gives 4.2, so currentScale reverts to 3.5 and the
        // matrix is not touched.
        val reject = currentScale !in 0.75f..4f
        if (reject) {
            currentScale = lastScale
        } else {
            bitmapMatrix.postScale(scale, scale, gestureCenter.x, gestureCenter.y)
            correctingOffset()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        originSceneSize = w
        defaultOffsetY = (h - w) / 2f

        testXLine = w.toFloat() / 2f
        testYLine = h.toFloat() / 2f

        srcBitmap = RenderOld.getInstance().sourceBitmap ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        srcPoints[2] = srcBitmap.width.toFloat()
        srcPoints[5] = srcBitmap.height.toFloat()
        srcPoints[6] = srcBitmap.width.toFloat()
        srcPoints[7] = srcBitmap.height.toFloat()
        // When the widths already match, the matrix is left as it was. Otherwise setScale replaces
        // any earlier transform with a uniform fit to the view width.
        if (srcBitmap.width != w) {
            srcBitmapScale = w.toFloat() / srcBitmap.width
            bitmapMatrix.setScale(srcBitmapScale, srcBitmapScale)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        gestureDetector.processMultiGesture(event)
        invalidate()
        // Returning true consumes every non-null event, so later move and up events in the gesture
        // keep arriving here.
        return true
    }
}
