/*
 * A custom View that shows one sticker layer as a recorded Picture, placed by the layer's
 * canvasMatrix, and lets the user drag, pinch-scale, rotate, flip and delete it. makePicture
 * records the layer and rebuilds pictureMatrix; updateDrawables maps the picture bounds through
 * pictureMatrix into the background, frame and icon rects; updateTestPoints maps those rects
 * through canvasMatrix into view-space corner arrays used for hit testing. Touch events pass from
 * onTouch to processMultiGesture, which changes both matrices through onOffset, onScale and
 * onRotate and posts click, remove and activation callbacks to the listener on the main looper.
 * After a content change the steps must run in the order makePicture, updateDrawables,
 * updateTestPoints, because each reads rects the previous one wrote.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.pellano.besticky.R
import com.pellano.besticky.bgColors
import com.pellano.besticky.textAligns
import com.pellano.besticky.render.layers.BitmapAnimationLayer
import com.pellano.besticky.render.layers.BitmapLayer
import com.pellano.besticky.render.layers.BitmapStaticWebLayer
import com.pellano.besticky.render.layers.ExtLayer
import com.pellano.besticky.render.layers.TextLayer
import com.pellano.besticky.utilities.calcRotationAngleInDegrees
import com.pellano.besticky.utilities.dip
import com.pellano.besticky.utilities.dipPixelSize
import com.pellano.besticky.utilities.distance

import kotlin.math.roundToInt

class StickerLayerView(context: Context, val layer: ExtLayer) :
    View(context) {

    /**
     * Fills the rounded rectangle behind the picture. Transparent means no background, and
     * updateTestPoints uses this color to choose which hit area to build.
     */
    private val paintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        isFilterBitmap = true
        style = Paint.Style.FILL_AND_STROKE
        color = Color.TRANSPARENT
    }

    /**
     * Scratch matrix that holds canvasMatrix concatenated with pictureMatrix, used only in
     * updateTestPoints.
     */
    private val testMatrix = Matrix()
    /**
     * Moves the picture's own coordinates so its centre sits at the origin, then applies initScale
     * and scale. canvasMatrix then places that frame in the view.
     */
    private val pictureMatrix = Matrix()
    var picture = Picture()
        private set
    /**
     * Unscaled bounds of the recorded picture. pictureRect is its image through pictureMatrix, and
     * pictureBgRect grows that by picturePadding.
     */
    private val originPictureRect = RectF(0f, 0f, 0f, 0f)
    private val pictureRect = RectF(0f, 0f, 0f, 0f)
    private val pictureBgRect = RectF(0f, 0f, 0f, 0f)
    /**
     * Icons are iconSize square and strokePadding is half of that, so an icon moved strokePadding
     * up and left of a frame corner is centred on that corner.
     */
    private final val iconSize = dipPixelSize(context, 24f)
    private final val strokePadding = dip(context, 12f)
    private final val pictureBgPadding = dip(context, 8f)
    private final val picturePadding = dip(context, 8f)
    private final val strokeExtraPadding = dip(context, 18f)
    private val bgCornerSize = dip(context, 20f)

    var isAnimationLayer = false

    /**
     * The icon rects start at the origin; updateDrawables only moves them with offsetTo, so they
     * keep the iconSize size.
     */
    private val trashRect = Rect(0, 0, iconSize, iconSize)
    private val resizeRect = Rect(0, 0, iconSize, iconSize)
    private val flipRect = Rect(0, 0, iconSize, iconSize)
    private val strokeRect = Rect(0, 0, 0, 0)

    // Corners of the sticker in view coordinates: left-top, right-top, right-bottom, left-bottom
    val testPoints = FloatArray(8)
    /**
     * Same corner order as testPoints, but for strokeRect, the outer edit frame; used for hit
     * testing while isEdit is true.
     */
    private val testPointsEdit = FloatArray(8)
    /**
     * Corners of the unscaled picture. Indexes 0, 1, 3 and 6 stay zero, giving (0,0), (w,0),
     * (w,h), (0,h).
     */
    private val originTestPoints = FloatArray(8)

    /**
     * Largest finger travel between down and up that still counts as a tap.
     */
    private val MAX_CLICK_DISTANCE = dipPixelSize(context, 8f)

    /**
     * Repeated values are ignored. Resetting isClickPossible means the first tap after a toggle
     * only arms the click. The listener call is posted to the main looper, so it runs after the
     * current event has been handled.
     */
    var isEdit: Boolean = false
        set(value) {
            if (field == value) return
            isClickPossible = false
            field = value
            invalidate()
            if (stickerLayerListener != null) {
                Handler(Looper.getMainLooper()).post {
                    stickerLayerListener?.onActivateSticker(
                        this,
                        isEdit
                    )
                }
            }
        }

    /**
     * Set when a gesture starts on the resize icon; moves then scale and rotate around centerPoint
     * with one finger.
     */
    private var isOneFingerMode = false
    private var isFlipMode = false
    private var isRemoveMode = false
    /**
     * True while the current gesture started on this sticker or one of its icons; move and pointer
     * events are ignored otherwise.
     */
    private var isActive = false
    private var touchX: Float = 0f
    private var touchY: Float = 0f
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    private var rotationAngle: Float = 0f
    /**
     * Centre of the sticker in view coordinates, recomputed by updateTestPoints.
     */
    private val centerPoint = PointF(0f, 0f)
    /**
     * Only bitmap-type layers show and accept the flip icon.
     */
    private val isFlipPossible: Boolean
    private var lastAngle: Float = 0f

    private var trashDrawable: Drawable? = null
    private var resizeDrawable: Drawable? = null
    private var flipDrawable: Drawable? = null
    private var strokeDrawable: Drawable? = null

    init {

        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setWillNotDraw(false)

        isFlipPossible =
            (layer is BitmapLayer || layer is BitmapAnimationLayer || layer is BitmapStaticWebLayer)

        // The picture is recorded here, but the rects and hit points are first computed in
        // onSizeChanged.
        makePicture()

        trashDrawable = ContextCompat.getDrawable(context, R.drawable.ic_text_delete)
        resizeDrawable = context.getDrawable(R.drawable.ic_text_scale_rotate)
        flipDrawable = context.getDrawable(R.drawable.ic_text_flip)
        strokeDrawable = context.getDrawable(R.drawable.create_text_stroke)
    }

    /**
     * Previous distance between fingers, or from finger to centre in one-finger mode. It starts at
     * 1 so the first division cannot divide by zero.
     */
    private var lastDistance = 1f

    /**
     * In edit mode the icon circles count as hits even where they stick out past the frame
     * corners.
     */
    fun containPoint(x: Float, y: Float): Boolean {
        if (isEdit) {
            if (inTrashIcon(x, y)) return true
            if (isFlipPossible && inFlipIcon(x, y)) return true
            if (inResizeIcon(x, y)) return true
            return inArea(testPointsEdit, x, y)
        } else {
            return inArea(testPoints, x, y)
        }
    }

    /**
     * Draws the background and picture into another canvas with an extra translate and scale after
     * canvasMatrix, without frame or icons. setMatrix replaces the canvas matrix and it is not
     * restored here.
     */
    fun drawWithTransformation(
        canvas: Canvas,
        dx: Float,
        dy: Float,
        scale: Float
    ) {
        val matrix = Matrix(layer.canvasMatrix)
        matrix.postTranslate(dx, dy)
        matrix.postScale(scale, scale)
        canvas.setMatrix(matrix)
        if (paintBg.color != Color.TRANSPARENT) {
            canvas.drawRoundRect(pictureBgRect, bgCornerSize, bgCornerSize, paintBg)
        }

        canvas.drawPicture(picture, pictureRect)
    }

    fun getLayerId(): Long = layer.id

    fun inFlipIcon(x: Float, y: Float): Boolean {
        // Multiplying both sides by 6 leaves distance < 2 × strokePadding, so the flip circle
        // around the right-top corner has twice the radius of the other icons: 24dp instead of
        // 12dp.
        return distance(testPointsEdit[2], testPointsEdit[3], x, y) * 6.0 < strokePadding * 12.0
    }

    /**
     * Hit circle of radius strokePadding around the right-bottom frame corner, the same point the
     * resize icon is centred on.
     */
    fun inResizeIcon(x: Float, y: Float): Boolean {
        return distance(testPointsEdit[4], testPointsEdit[5], x, y) < strokePadding
    }

    /**
     * Hit circle around the left-top frame corner, where the trash icon is centred.
     */
    fun inTrashIcon(x: Float, y: Float): Boolean {
        return distance(testPointsEdit[0], testPointsEdit[1], x, y) < strokePadding
    }

    /**
     * Rebuilds pictureMatrix from layer.scale instead of keeping earlier postScale steps; onScale
     * keeps the two in step. Example: a 200×100 picture with initScale 0.5 and scale 2 maps to
     * -100..100 by -50..50. pictureRect is reset to the unscaled bounds until updateDrawables
     * runs.
     */
    fun makePicture() {
        picture = layer.drawToPicture()

        originPictureRect.set(0f, 0f, picture.width.toFloat(), picture.height.toFloat())
        pictureRect.set(originPictureRect)
        originTestPoints[2] = picture.width.toFloat()
        originTestPoints[4] = picture.width.toFloat()
        originTestPoints[5] = picture.height.toFloat()
        originTestPoints[7] = picture.height.toFloat()

        pictureMatrix.reset()
        pictureMatrix.postTranslate(-(picture.width / 2f), -(picture.height / 2f))
        pictureMatrix.postScale(layer.initScale, layer.initScale)
        pictureMatrix.postScale(layer.scale, layer.scale)

        paintBg.color = layer.getBgColor()

    }

    /**
     * The frame and icons are drawn under the same canvasMatrix as the picture, so they move and
     * rotate with it. save and restore keep setMatrix from leaking into later drawing.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        canvas.save()
        canvas.setMatrix(layer.canvasMatrix)

        if (paintBg.color != Color.TRANSPARENT) {
            canvas.drawRoundRect(pictureBgRect, bgCornerSize, bgCornerSize, paintBg)
        }

        // While animating, each draw records a new frame and invalidates again, so drawing repeats
        // until stopAnimationLayer.
        if (isAnimationLayer) {
            updateAnimFrame()
            invalidate()
        }
        canvas.drawPicture(picture, pictureRect)

        if (isEdit) {
            strokeDrawable?.draw(canvas)
            trashDrawable?.draw(canvas)
            resizeDrawable?.draw(canvas)
            if (isFlipPossible) {
                flipDrawable?.draw(canvas)
            }
        }
        canvas.restore()
    }

    /**
     * The layer flag changes, then the picture and all derived rects are rebuilt.
     */
    fun onFlip() {
        layer.flip = !layer.flip
        updatePicture()
    }

    /**
     * postTranslate works in view coordinates, so the sticker moves exactly as far as the finger
     * whatever its rotation.
     */
    fun onOffset(dx: Float, dy: Float) {
        offsetX += dx
        offsetY += dy
        layer.canvasMatrix.postTranslate(dx, dy)
        updateTestPoints()
    }

    /**
     * Rotation is added in view coordinates around the given point, usually the sticker centre or
     * the midpoint between two fingers.
     */
    fun onRotate(dAngle: Float, center: PointF) {
        rotationAngle += dAngle
        layer.canvasMatrix.postRotate(dAngle, center.x, center.y)
        updateTestPoints()
    }

    /**
     * A step that would leave 0.2..maxScale is dropped, not clamped. Example: scale 0.25 and
     * factor 0.5 gives 0.125, so scale returns to 0.25. The factor goes into pictureMatrix, which
     * is centred on the picture, so the sticker grows about its own middle.
     */
    fun onScale(scale: Float, center: PointF) {
        val old = layer.scale
        layer.scale *= scale
        if (layer.scale !in 0.2f..layer.maxScale) {
            layer.scale = old
            return
        }
        pictureMatrix.postScale(scale, scale)
        updateDrawables()
        updateTestPoints()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // An identity canvasMatrix means the layer was never placed. On the first layout oldw and
        // oldh are 0, so a 1080×1920 view moves the picture centre to (540, 960).
        if (layer.canvasMatrix.isIdentity) {
            layer.canvasMatrix.postTranslate(w / 2f - oldw / 2f, h / 2f - oldh / 2f)
        }
        updateDrawables()
        updateTestPoints()
    }

    /**
     * Invalidates after every event and always returns true, whatever processMultiGesture returns.
     */
    fun onTouch(event: MotionEvent?): Boolean {
        if (event == null) return false
        processMultiGesture(event)
        invalidate()
        return true
    }

    private val clickPoint = android.graphics.PointF(0f, 0f)

    private var downTime: Long = 0

    /**
     * A tap must qualify twice: the first one only sets this, and later ones post onClickSticker.
     * A change of isEdit clears it again.
     */
    private var isClickPossible = false

    /**
     * p2 is the last pointer, so with one finger p2 equals p1.
     */
    fun processMultiGesture(event: MotionEvent): Boolean {
        val pointerCount = event.pointerCount
        val action = event.actionMasked
        val p1x = event.getX(0)
        val p1y = event.getY(0)
        val p2x = event.getX(event.pointerCount - 1)
        val p2y = event.getY(event.pointerCount - 1)

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                touchX = p1x
                touchY = p1y

                downTime = System.currentTimeMillis()
                clickPoint.set(p1x, p1y)

                if (isEdit) {
                    // Order matters: the icons overlap the frame corners, so trash, then flip,
                    // then resize are checked before the body.
                    isActive = when {
                        inTrashIcon(p1x, p1y) -> {
                            isRemoveMode = true
                            true
                        }
                        isFlipPossible && inFlipIcon(p1x, p1y) -> {
                            isFlipMode = true
                            true
                        }
                        inResizeIcon(p1x, p1y) -> {
                            isOneFingerMode = true
                            // One-finger mode measures from the finger to the sticker centre, so
                            // later moves scale and rotate relative to that fixed point.
                            lastDistance = distance(p1x, p1y, centerPoint.x, centerPoint.y)
                            if (lastDistance in -0.0001f..0.0001f) lastDistance = 1f
                            lastAngle =
                                calcRotationAngleInDegrees(p1x, p1y, centerPoint.x, centerPoint.y)
                            true
                        }
                        inArea(testPointsEdit, p1x, p1y) -> {
                            isOneFingerMode = false
                            true
                        }
                        else -> {
                            isOneFingerMode = false
                            isRemoveMode = false
                            isFlipMode = false
                            false
                        }
                    }
                } else {
                    // Outside edit mode only the sticker body is hit-tested and every icon mode is
                    // cleared.
                    isActive = inArea(testPoints, p1x, p1y)
                    isOneFingerMode = false
                    isRemoveMode = false
                    isFlipMode = false
                }

                if (!isActive) return false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!isActive) return false

                // Trash and flip gestures ignore movement; the action is decided at ACTION_UP.
                if (isRemoveMode) return true

                if (isFlipMode) return true

                if (isOneFingerMode) {
                    var distance = distance(p1x, p1y, centerPoint.x, centerPoint.y)

                    // The scale factor is the ratio of new to previous distance, e.g. 150/100
                    // gives 1.5. Factors within 0.1% of 1 are treated as 1.
                    var scale = distance / lastDistance
                    lastDistance = distance
                    if (lastDistance in -0.0001f..0.0001f) lastDistance = 1f
                    if (scale in 0.999f..1.001f) scale = 1f
                    onScale(scale, centerPoint)

                    val angle = calcRotationAngleInDegrees(p1x, p1y, centerPoint.x, centerPoint.y)
                    val dAngle = angle - lastAngle
                    lastAngle = angle
                    onRotate(dAngle, centerPoint)
                    return true
                }

                // One-finger drag moves by the change since the previous event, then stores the
                // new point as the base.
                if (pointerCount < 2) {
                    onOffset(p1x - touchX, p1y - touchY)
                    touchX = p1x
                    touchY = p1y
                    return true
                }

                // Two fingers scale around their midpoint and rotate by the change in the angle of
                // the line between them.
                val center = PointF((p1x + p2x) / 2f, (p1y + p2y) / 2f)
                var distance = distance(p1x, p1y, p2x, p2y)
                var scale = distance / lastDistance
                lastDistance = distance
                if (lastDistance in -0.0001f..0.0001f) lastDistance = 1f
                if (scale in 0.999f..1.001f) scale = 1f
                onScale(scale, center)
                val angle = calcRotationAngleInDegrees(p1x, p1y, p2x, p2y)
                val dAngle = angle - lastAngle
                lastAngle = angle
                onRotate(dAngle, center)

                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A tap means a body gesture under 300 ms whose finger ends within
                // MAX_CLICK_DISTANCE of where it went down.
                if (action == MotionEvent.ACTION_UP && isActive && !isOneFingerMode && !isRemoveMode && !isFlipMode && (System.currentTimeMillis() - downTime) < 300) {
                    if (distance(p1x, p1y, clickPoint.x, clickPoint.y) < MAX_CLICK_DISTANCE) {
                        if (isClickPossible) {
                            Handler(Looper.getMainLooper()).post {
                                stickerLayerListener?.onClickSticker(
                                    this
                                )
                            }
                        } else {
                            isClickPossible = true
                        }
                    }
                }

                isActive = false

                isOneFingerMode = false

                // Removal needs the finger to be lifted still on the trash icon; a cancel or a
                // slide off the icon removes nothing.
                if (action == MotionEvent.ACTION_UP && isRemoveMode && inTrashIcon(p1x, p1y)) {
                    Handler(Looper.getMainLooper()).post {
                        stickerLayerListener?.onRemoveSticker(
                            this
                        )
                    }
                }
                isRemoveMode = false

                if (action == MotionEvent.ACTION_UP && isFlipMode && inFlipIcon(p1x, p1y)) {
                    onFlip()
                }
                isFlipMode = false

            }

            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                if (!isActive) return false

                if (isRemoveMode) return true

                if (isFlipMode) return true

                if (isOneFingerMode) return true

                // When the first pointer goes down or up, the other finger becomes the drag base.
                // Angle and distance are re-based so the next move does not jump.
                if (event.actionIndex == 0) {
                    touchX = p2x
                    touchY = p2y
                } else {
                    touchX = p1x
                    touchY = p1y
                }
                lastAngle = calcRotationAngleInDegrees(p1x, p1y, p2x, p2y)
                lastDistance = distance(p1x, p1y, p2x, p2y)
                if (lastDistance in -0.0001f..0.0001f) lastDistance = 1f

                return true
            }

            else -> {

                return true
            }
        }
        return true
    }

    var stickerLayerListener: OnStickerLayerListener? = null

    /**
     * Applies only to text layers; index must be valid for textAligns.
     */
    fun setTextAlignIndex(index: Int) {
        if (layer !is TextLayer) return
        layer.textAlign = textAligns[index]
        updatePicture()
    }

    fun setTextColorIndex(index: Int) {
        if (layer !is TextLayer) return
        layer.textColorIndex = index
        updatePicture()
    }

    /**
     * Only the paint color changes, so the picture is not re-recorded. The hit points are rebuilt
     * because the hit area depends on whether the background is transparent.
     */
    fun setBgColorIndex(index: Int) {
        if (layer !is TextLayer) return
        layer.backgroundColorIndex = index
        paintBg.color = bgColors[index]
        updateTestPoints()
        invalidate()
    }

    fun setTextFontIndex(index: Int) {
        if (layer !is TextLayer) return
        layer.fontIndex = index
        updatePicture()
    }

    /**
     * Starts the redraw loop in onDraw.
     */
    fun startAnimationLayer() {
        isAnimationLayer = true
    }

    fun stopAnimationLayer() {
        isAnimationLayer = false
    }

    /**
     * Does not invalidate, since onDraw, its caller there, invalidates itself.
     */
    fun updateAnimFrame() {
        makePicture()
        updateDrawables()
        updateTestPoints()
    }

    /**
     * Nested rects in picture-centred coordinates: picture, plus picturePadding for the
     * background, plus pictureBgPadding for the frame. Example at density 1: picture -100..100
     * gives background -108..108, frame -116..116, and a trash icon at (-128,-128) of size 24.
     */
    fun updateDrawables() {
        pictureMatrix.mapRect(pictureRect, originPictureRect)

        pictureBgRect.set(
            pictureRect.left - picturePadding,
            pictureRect.top - picturePadding,
            pictureRect.right + picturePadding,
            pictureRect.bottom + picturePadding
        )

        strokeRect.set(
            (pictureBgRect.left - pictureBgPadding).roundToInt(),
            (pictureBgRect.top - pictureBgPadding).roundToInt(),
            (pictureBgRect.right + pictureBgPadding).roundToInt(),
            (pictureBgRect.bottom + pictureBgPadding).roundToInt()
        )

        trashRect.offsetTo(
            strokeRect.left - strokePadding.roundToInt(),
            strokeRect.top - strokePadding.roundToInt()
        )

        resizeRect.offsetTo(
            strokeRect.right - strokePadding.roundToInt(),
            strokeRect.bottom - strokePadding.roundToInt()
        )

        flipRect.offsetTo(
            strokeRect.right - strokePadding.roundToInt(),
            strokeRect.top - strokePadding.roundToInt()
        )

        trashDrawable?.bounds = trashRect
        resizeDrawable?.bounds = resizeRect
        strokeDrawable?.bounds = strokeRect
        flipDrawable?.bounds = flipRect
    }

    /**
     * Full rebuild in the required order, then a redraw.
     */
    fun updatePicture() {
        makePicture()
        updateDrawables()
        updateTestPoints()
        invalidate()
    }

    fun updateTestPoints() {

        // With a background the hit area is the background rect mapped by canvasMatrix. Otherwise
        // it is the exact picture corners mapped by pictureMatrix and then canvasMatrix.
        if (paintBg.color != Color.TRANSPARENT) {
            testPoints[0] = pictureBgRect.left
            testPoints[1] = pictureBgRect.top
            testPoints[2] = pictureBgRect.right
            testPoints[3] = testPoints[1]

            testPoints[4] = testPoints[2]
            testPoints[5] = pictureBgRect.bottom
            testPoints[6] = testPoints[0]
            testPoints[7] = testPoints[5]
            layer.canvasMatrix.mapPoints(testPoints)
        } else {
            testMatrix.setConcat(layer.canvasMatrix, pictureMatrix)
            testMatrix.mapPoints(testPoints, originTestPoints)
        }


        // Under an affine matrix, the midpoint of the left-top and right-bottom corners is the
        // centre of the mapped quad.
        centerPoint.set(
            (testPoints[0] + testPoints[4]) / 2f,
            (testPoints[1] + testPoints[5]) / 2f
        )

        // Reads strokeRect, so updateDrawables must run first; the corners are then mapped into
        // view coordinates by canvasMatrix.
        testPointsEdit[0] = strokeRect.left.toFloat()
        testPointsEdit[1] = strokeRect.top.toFloat()
        testPointsEdit[2] = strokeRect.right.toFloat()
        testPointsEdit[3] = testPointsEdit[1]

        testPointsEdit[4] = testPointsEdit[2]
        testPointsEdit[5] = strokeRect.bottom.toFloat()
        testPointsEdit[6] = testPointsEdit[0]
        testPointsEdit[7] = testPointsEdit[5]

        layer.canvasMatrix.mapPoints(testPointsEdit)
    }

}
