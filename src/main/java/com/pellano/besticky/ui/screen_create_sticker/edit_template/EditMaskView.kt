/*
 * Lets the user edit a sticker's mask on a canvas by moving, scaling, rotating and flipping the
 * sticker and by painting or clearing a translucent overlay that is inverted back into the mask.
 * drawMatrix maps bitmap pixels to view space, and its inverse, pathMatrix, is set on maskCanvas
 * so strokes given in view coordinates land on mask pixels. onProcessTouchEvent maps raw events
 * through transformMatrix and turns them into onTouch, onOffset, onScale, onRotate and onEndTouch
 * calls, while setMode switches between painting and composing. initData must run before any other
 * call because it fills the lateinit sticker and history, and saveData writes the results back to
 * the sticker.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent

import com.pellano.besticky.render.EditableSticker
import com.pellano.besticky.render.Render
import com.pellano.besticky.render.simpleApplyMask
import com.pellano.besticky.render.layers.postFlip
import com.pellano.besticky.ui.screen_create_sticker.EditMode
import com.pellano.besticky.ui.screen_create_sticker.widgets.Brush
import com.pellano.besticky.utilities.calcRotationAngleInDegrees
import com.pellano.besticky.utilities.dip
import com.pellano.besticky.utilities.distance

class EditMaskView(context: Context) {

    /**
     * Maps raw touch coordinates into the space of drawMatrix before every hit test and gesture;
     * it starts as identity and is only read here.
     */
    val transformMatrix: Matrix = Matrix()

    /**
     * Bitmap corners p0..p3 in view space, interleaved as x,y; originTestPoints holds the same
     * corners in bitmap pixels, (0,0),(w,0),(w,h),(0,h), once initData fills them.
     */
    private val testPoints = FloatArray(8)
    private val originTestPoints = FloatArray(8)

    private var currentMode = EditMode.NONE

    private val defBrushSize = dip(context, 5f)
    /**
     * Assignments take a multiplier of defBrushSize clamped to 1..10, while the field and getter
     * hold pixels, so assigning 3 stores 3 * defBrushSize. The initial value bypasses the setter.
     * The setter shifts pathMatrix vertically by the change in pixels and pushes the new size to
     * brush and paintPath.
     */
    var brushSize = 5 * defBrushSize
        set(value) {
            val size = defBrushSize * value.coerceIn(1f, 10f)
            pathMatrix.postTranslate(0f, -(size - field))
            field = size
            brush.size = size
            paintPath.strokeWidth = field
        }

    private lateinit var editableSticker: EditableSticker
    private lateinit var historyOfEdit: HistoryOfEdit
    private var globalOffsetX = 0f
    private var globalOffsetY = 0f

    private var isActive = false
    private var touchX = 0f
    private var touchY = 0f

    private val path: Path = Path()
    private val maskCanvas = Canvas()
    private val drawMatrix = Matrix()
    private val pathMatrix = Matrix()

    private val centerPoint = PointF(0f, 0f)

    private var rotationAngle = 0f
    private var viewScale = 1f
    private var lastDistance = 1f
    private var lastAngle = 0f

    private val brush = Brush(brushSize, dip(context, 1f))

    private var isFlipped = false

    private val paintBitmap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val paintPath = Paint().apply {
        color = 0
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = brushSize
        strokeCap = Paint.Cap.ROUND
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    }

    /**
     * Each replacement passes the previous bitmap to Render.cleanBitmap unless the same instance
     * is assigned again, so whatever is stored here is owned by this view; resultBitmap and
     * maskBitmap follow the same rule.
     */
    private var srcBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        set(value) {
            if (field !== value) Render.cleanBitmap(field)
            field = value
        }

    private var resultBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        set(value) {
            if (field !== value) Render.cleanBitmap(field)
            field = value
        }

    private var maskBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        set(value) {
            if (field !== value) Render.cleanBitmap(field)
            field = value
            // Rebinding maskCanvas resets its matrix, so pathMatrix is recomputed as the inverse
            // of drawMatrix to keep strokes aligned with the bitmap.
            maskCanvas.setBitmap(value)
            drawMatrix.invert(pathMatrix)
            maskCanvas.matrix = pathMatrix
        }

    fun initData(
        sticker: EditableSticker,
        tracker: HistoryOfEdit,
        dx: Float,
        dy: Float,
    ) {
        editableSticker = sticker
        historyOfEdit = tracker
        globalOffsetX = dx
        globalOffsetY = dy

        drawMatrix.reset()
        // current sticker transform
        drawMatrix.postConcat(sticker.matrix)
        // saveData subtracts this same global offset again.
        drawMatrix.postTranslate(dx, dy)

        // The photo is copied so cleaning or flipping srcBitmap acts on this view's own bitmap; a
        // null photo falls back to 1x1.
        srcBitmap = sticker.photo?.copy(Bitmap.Config.ARGB_8888, true)
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Only the nonzero corner coordinates are written; indices 0, 1, 3 and 6 stay 0.
        originTestPoints[2] = srcBitmap.width.toFloat()
        originTestPoints[4] = srcBitmap.width.toFloat()

        originTestPoints[5] = srcBitmap.height.toFloat()
        originTestPoints[7] = srcBitmap.height.toFloat()
        updateTestPoints()

        // sticker.mask must be non-null or !! throws. maskBitmap is set after drawMatrix so its
        // setter derives the correct pathMatrix.
        resultBitmap = simpleApplyMask(sticker.mask!!, srcBitmap)
        maskBitmap = Render.invertMask(sticker.mask!!, 0xB21D1A1E.toInt())

        // The brush starts at the sticker centre computed by updateTestPoints, and the untouched
        // overlay becomes the first history state.
        brush.cx = centerPoint.x
        brush.cy = centerPoint.y
        historyOfEdit.addNewState(maskBitmap)
    }

    fun onEndTouch(x: Float, y: Float) {
        // A stroke is committed when it has length or when the finger lifts inside the sticker, as
        // on a tap. While flipped, the mask is flipped back before storing, so history holds the
        // unflipped orientation that setState re-flips.
        if (currentMode == EditMode.ERASE || currentMode == EditMode.RESTORE) {
            val pathMeasure = PathMeasure(path, false)
            if (pathMeasure.length > 0 || inArea(testPoints, x, y)) {
                if (isFlipped) {
                    val flipMask = flipBitmap(maskBitmap)
                    historyOfEdit.addNewState(flipMask)
                    Render.cleanBitmap(flipMask)
                } else {
                    historyOfEdit.addNewState(maskBitmap)
                }
            }
        }
    }

    fun onTouch(x: Float, y: Float) {
        // Each stroke starts a fresh path at the touch point, which onOffset extends with relative
        // segments.
        path.reset()
        path.moveTo(x, y)
        brush.cx = x
        brush.cy = y
    }

    fun onOffset(dx: Float, dy: Float) {
        when (currentMode) {
            EditMode.MOVE -> {
                drawMatrix.postTranslate(dx, dy)
                updateTestPoints()
            }

            EditMode.ERASE,
            EditMode.RESTORE -> {
                // The path is not reset during a stroke, so each move redraws the whole stroke;
                // under PorterDuff SRC repeated pixels are replaced rather than blended, so
                // overlaps do not darken the translucent color.
                path.rLineTo(dx, dy)
                maskCanvas.drawPath(path, paintPath)
                brush.rMoveTo(dx, dy)
            }

            else -> {}
        }
    }

    private fun onRotate(angle: Float, point: PointF) {
        if (currentMode != EditMode.MOVE) return

        // Rotation and scaling only apply in MOVE, pivoting around the two-finger midpoint.
        rotationAngle += angle
        drawMatrix.postRotate(angle, point.x, point.y)
        updateTestPoints()
    }

    private fun onScale(scale: Float, point: PointF) {
        if (currentMode != EditMode.MOVE) return

        val oldViewScale = viewScale
        viewScale *= scale

        // viewScale is the running product of steps and must stay within 0.5..6; a step leaving
        // that range is dropped whole, e.g. 5.8 * 1.05 = 6.09 is rejected and drawMatrix is
        // untouched.
        if (viewScale !in 0.5f..6f) {
            viewScale = oldViewScale
            return
        }
        drawMatrix.postScale(scale, scale, point.x, point.y)
        updateTestPoints()
    }

    fun pointInMaskArea(x: Float, y: Float): Boolean {
        // Takes raw coordinates, mapped like touch events, and tests them against the sticker's
        // current corners.
        val pts = floatArrayOf(x, y)
        transformMatrix.mapPoints(pts)
        return inArea(testPoints, pts[0], pts[1])
    }

    fun onDraw(canvas: Canvas) {
        // Painting modes show the original photo under the overlay plus the brush; other modes
        // show the composed result.
        when (currentMode) {
            EditMode.ERASE,
            EditMode.RESTORE -> {
                canvas.drawBitmap(srcBitmap, drawMatrix, paintBitmap)
                canvas.drawBitmap(maskBitmap, drawMatrix, paintBitmap)
                brush.onDraw(canvas)
            }

            else -> {
                canvas.drawBitmap(resultBitmap, drawMatrix, paintBitmap)
            }
        }
    }

    fun setMode(mode: EditMode) {
        when (mode) {
            EditMode.ERASE -> {
                // In RESTORE the color is 0, which under SRC writes transparent pixels and clears
                // the overlay instead of adding to it.
                paintPath.color = 0xB271053F.toInt()
                Render.recolorMask(maskBitmap, 0xB24F032C.toInt())
            }

            EditMode.RESTORE -> {
                paintPath.color = 0
                Render.recolorMask(maskBitmap, 0xB2121E65.toInt())
            }

            EditMode.MOVE,
            EditMode.FLIP -> {
                // currentMode is only updated at the end, so this sees the previous mode; leaving
                // a painting mode inverts the overlay back into a mask and rebuilds resultBitmap.
                if (currentMode == EditMode.ERASE || currentMode == EditMode.RESTORE) {
                    val invMask = Render.revertMask(maskBitmap)
                    resultBitmap = simpleApplyMask(invMask, srcBitmap)
                    Render.cleanBitmap(invMask)
                }
            }

            else -> {}
        }
        currentMode = mode
    }

    /**
     * Replaces the mask with a state from the edit history, recolored for the current mode
     */
    fun setState(bitmap: Bitmap) {
        // The passed bitmap is recolored in place and, unless flipped, becomes maskBitmap, so it
        // is cleaned when the mask is next replaced.
        var state = bitmap
        Render.recolorMask(
            state,
            when (currentMode) {
                EditMode.ERASE -> 0xB24F032C.toInt()
                EditMode.RESTORE -> 0xB2121E65.toInt()
                else -> 0xB21D1A1E.toInt()
            }
        )
        if (isFlipped) {
            val flipped = flipBitmap(state)
            if (flipped !== state) Render.cleanBitmap(state)
            state = flipped
        }
        maskBitmap = state
        if (currentMode == EditMode.MOVE || currentMode == EditMode.FLIP) {
            val invMask = Render.revertMask(maskBitmap)
            resultBitmap = simpleApplyMask(invMask, srcBitmap)
            Render.cleanBitmap(invMask)
        }
    }

    fun flip() {
        // All three bitmaps are replaced by mirrored copies, and the setters clean the old ones;
        // the anchor fix then keeps the sticker in place on screen.
        isFlipped = !isFlipped

        resultBitmap = flipBitmap(resultBitmap)
        srcBitmap = flipBitmap(srcBitmap)
        maskBitmap = flipBitmap(maskBitmap)

        fixFlipByAnchorPoint()
    }

    /**
     * Returns a new bitmap of the same size mirrored by postFlip(true, false) about its centre;
     * the input is left for the caller to clean.
     */
    private fun flipBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postFlip(true, false, bitmap.width / 2f, bitmap.height / 2f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    private fun updateTestPoints() {
        // Any change to drawMatrix must be followed by this call so that maskCanvas strokes, hit
        // tests and centerPoint stay in step. The centre is the midpoint of the p0–p2 diagonal,
        // e.g. (w/2, h/2) under identity.
        drawMatrix.invert(pathMatrix)
        maskCanvas.matrix = pathMatrix
        drawMatrix.mapPoints(testPoints, originTestPoints)
        centerPoint.set(
            (testPoints[0] + testPoints[4]) / 2,
            (testPoints[1] + testPoints[5]) / 2
        )
    }

    /**
     * Обрабатывает все жесты
     */
    fun onProcessTouchEvent(event: MotionEvent) {
        // Only the first and last pointers are read, so with three fingers the middle one is
        // ignored.
        val pointerCount = event.pointerCount
        val action = event.actionMasked
        val lastIndex = pointerCount - 1
        val ptsIn = floatArrayOf(
            event.getX(0), event.getY(0),
            event.getX(lastIndex), event.getY(lastIndex),
        )
        transformMatrix.mapPoints(ptsIn)

        val ptX1: Float = ptsIn[0]
        val ptY1: Float = ptsIn[1]
        val ptX2: Float = ptsIn[2]
        val ptY2: Float = ptsIn[3]
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                touchX = ptX1
                touchY = ptY1
                // A gesture starting outside the sticker leaves isActive false, and every later
                // event of that gesture is then ignored.
                isActive = inArea(testPoints, touchX, touchY)
                if (!isActive) return
                onTouch(touchX, touchY)
            }

            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> {
                if (!isActive) return
                // When a pointer goes down or up, the baselines are reset so the next move
                // measures from this state and does not jump; touchX/Y follows the pointer that is
                // not at index 0 when index 0 changes.
                val idx1: Int = event.actionIndex
                if (idx1 == 0) {
                    touchX = ptX2
                    touchY = ptY2
                } else {
                    touchX = ptX1
                    touchY = ptY1
                }
                lastAngle = calcRotationAngleInDegrees(ptX1, ptY1, ptX2, ptY2)
                lastDistance = distance(ptX1, ptY1, ptX2, ptY2).let {
                    // A near-zero distance is replaced by 1 so the scale ratio in ACTION_MOVE
                    // never divides by zero.
                    if (it in -0.0001f..0.0001f) 1f else it
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Committing the stroke happens before isActive is cleared, since onEndTouch has
                // no check of its own.
                if (isActive) onEndTouch(ptX1, ptY1)
                isActive = false
            }

            MotionEvent.ACTION_MOVE -> {
                if (!isActive) return
                if (pointerCount < 2) {
                    onOffset(ptX1 - touchX, ptY1 - touchY)
                    touchX = ptX1
                    touchY = ptY1
                } else {
                    val pt = PointF((ptX1 + ptX2) / 2, (ptY1 + ptY2) / 2)
                    val distance = distance(ptX1, ptY1, ptX2, ptY2)

                    // Ratios within 0.999..1.001 snap to 1 to damp jitter, e.g. 100.05 / 100 =
                    // 1.0005 gives no scaling.
                    onScale(
                        scale = (distance / lastDistance).let { if (it in 0.999f..1.001f) 1f else it },
                        point = pt
                    )
                    lastDistance = if (distance in -0.0001f..0.0001f) 1f else distance

                    val angle = calcRotationAngleInDegrees(ptX1, ptY1, ptX2, ptY2)
                    onRotate(angle - lastAngle, pt)
                    lastAngle = angle
                }

            }
        }
    }

    private fun fixFlipByAnchorPoint() {
        // The anchor is in bitmap pixels and is mirrored about the bitmap centre like the bitmaps;
        // when x is the flipped axis on a 200-pixel-wide bitmap, x = 50 becomes 150.
        val srcPoint = floatArrayOf(
            editableSticker.anchorPoint[0],
            editableSticker.anchorPoint[1]
        )
        val dstPoint = floatArrayOf(0f, 0f)

        val flipMatrix = Matrix()
        flipMatrix.postFlip(
            true,
            false,
            srcBitmap.width / 2f,  /* Center of the bitmap for flipping */
            srcBitmap.height / 2f
        )

        flipMatrix.mapPoints(dstPoint, srcPoint)

        editableSticker.anchorPoint[0] = dstPoint[0]
        editableSticker.anchorPoint[1] = dstPoint[1]

        // Both positions are mapped to the screen, and drawMatrix is shifted by their difference
        // so the mirrored anchor lands where the old one was.
        drawMatrix.mapPoints(srcPoint)
        drawMatrix.mapPoints(dstPoint)

        val diffX = dstPoint[0] - srcPoint[0]
        val diffY = dstPoint[1] - srcPoint[1]

        drawMatrix.postTranslate(-diffX, -diffY)

        updateTestPoints()
    }

    fun reset() {
        // srcBitmap is not cleaned, and both fields keep referring to the cleaned bitmaps.
        Render.cleanBitmap(resultBitmap)
        Render.cleanBitmap(maskBitmap)
    }

    fun saveData() {
        // The stored mask is the overlay inverted back, and the matrix is drawMatrix minus the
        // offset added in initData; while flipped, the photo and mask are saved in flipped form.
        editableSticker.photo = srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
        editableSticker.mask = Render.revertMask(maskBitmap)
        editableSticker.matrix.set(drawMatrix)
        editableSticker.matrix.postTranslate(-globalOffsetX, -globalOffsetY)
    }
}

/**
 * 4 points
 *    p0--------p1
 *    |          |
 *    p3--------p2
 */
internal fun FloatArray.getPtX(i: Int) = this[i * 2]
internal fun FloatArray.getPtY(i: Int) = this[i * 2 + 1]


/**
 * Even-odd ray casting test of a point against the polygon given by [points]
 */
private fun inArea(
    points: FloatArray,
    px: Float,
    py: Float
): Boolean {
    // Edges run from vertex j to vertex i, with j starting at the last vertex so the polygon
    // closes.
    var result = false
    val size = points.size / 2
    var j = size - 1
    for (i in 0 until size) {
        // The half-open comparison counts a vertex on the ray once and skips horizontal edges,
        // which also keeps the division below nonzero.
        if ((points.getPtY(i) <= py && py < points.getPtY(j))
            || (points.getPtY(j) <= py && py < points.getPtY(i))
        ) {
            // Toggles when the point lies right of the edge's crossing at height py. For the
            // square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the x=0 edge is left of it,
            // giving one toggle and a result of inside.
            if (px > (points.getPtX(i) + (py - points.getPtY(i)) * (points.getPtX(j) - points.getPtX(i)) / (points.getPtY(
                    j
                ) - points.getPtY(i)))
            ) {
                result = !result
            }
        }
        j = i
    }
    return result
}
