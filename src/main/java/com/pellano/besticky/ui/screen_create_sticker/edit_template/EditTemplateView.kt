/*
 * Displays an editable sticker centered in the view: its background layer, a mask drawn by
 * EditMaskView, and its foreground layer. Everything outside the sticker is dimmed, and the
 * sticker is outlined with a dashed border. initData must supply the sticker and history before
 * initView runs from onSizeChanged to lay out the sticker rect, the mask offsets and the crop
 * path. Touches are routed by currentTool: erase and restore send one-finger strokes to the mask
 * and pinches to onScale, flip taps flip the mask, and move passes straight through. mainMatrix
 * holds the pinch zoom, and its inverse is copied into the mask view's transformMatrix.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.pellano.besticky.render.EditableSticker
import com.pellano.besticky.ui.screen_create_sticker.EditMode
import com.pellano.besticky.utilities.dip
import com.pellano.besticky.utilities.distance
import com.pellano.besticky.utilities.resetField

class EditTemplateView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs, defStyle, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) :
        super(context, attrs, defStyle, defStyleRes)

    /**
     * Pinch zoom and pan applied to the whole canvas in onDraw; onScale keeps its inverse in
     * editMaskView.transformMatrix and resetZoomView clears both together.
     */
    val mainMatrix = Matrix()
    val viewRect = Rect()
    val paintBitmap = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    lateinit var editableSticker: EditableSticker
    lateinit var historyTracker: HistoryOfEdit
    val stickerRect = RectF()

    val helpRectStrokeWidth = dip(context, 1.5f)

    val helpRect = RectF()

    val paintHelpRect: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF304FFE.toInt()
        strokeWidth = helpRectStrokeWidth
        style = Paint.Style.STROKE
        val d = dip(context, 9f)
        pathEffect = DashPathEffect(floatArrayOf(d, d), 0f)
    }

    val paintCropBg: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xE61D1A1E.toInt()
        style = Paint.Style.FILL
    }

    val pathCropBg: Path = Path()

    var currentTool = EditMode.NONE

    /**
     * Drawn and fed touches by this view directly, through explicit calls to its onDraw and
     * onProcessTouchEvent.
     */
    val editMaskView = EditMaskView(context)

    /**
     * True while an erase or restore gesture is in progress, that is for any action other than up
     * or cancel; like showMask, it moves the mask above the foreground layer in onDraw.
     */
    var isActiveEditMask = false
    var showMask = false

    fun initData(sticker: EditableSticker, tracker: HistoryOfEdit) {
        // Passing the same sticker again leaves both fields untouched, so a different tracker
        // passed with it is not stored.
        if (::editableSticker.isInitialized && editableSticker == sticker) {
            return
        }
        editableSticker = sticker
        historyTracker = tracker
    }

    fun initView() {
        Log.w("_TAGGG_", "initView")
        viewRect.set(0, 0, width, height)
        stickerRect.set(0f, 0f, editableSticker.photo?.width?.toFloat() ?: 0f, editableSticker.photo?.height?.toFloat() ?: 0f)
        // Centers the sticker horizontally and puts its top a quarter of the way down, e.g. a
        // 1080x1920 view and an 800-wide photo give dx 140 and dy 480; a missing photo gives an
        // empty rect at that spot.
        val dx = (viewRect.width() - stickerRect.width()) / 2f
        val dy = viewRect.height() * 0.25f
        stickerRect.offset(dx, dy)
        // The mask view gets the same offsets so its content lines up with stickerRect.
        editMaskView.initData(editableSticker, historyTracker, dx, dy)
        // Grown by a full stroke width on every side so the dashed stroke, centered on the rect
        // edge, lies entirely outside the sticker pixels.
        helpRect.set(
            stickerRect.left - helpRectStrokeWidth, stickerRect.top - helpRectStrokeWidth,
            stickerRect.right + helpRectStrokeWidth, stickerRect.bottom + helpRectStrokeWidth
        )
        pathCropBg.reset()
        // The sticker area becomes the hole that onDraw cuts out when it darkens the rest of the
        // view.
        pathCropBg.addRect(stickerRect, Path.Direction.CW)
    }

    override fun onDetachedFromWindow() {
        editMaskView.reset()
        resetField(this, "editableSticker")
        resetField(this, "historyTracker")
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        // Until initData has run there is nothing to draw.
        if (!::editableSticker.isInitialized) {
            return
        }
        canvas.setMatrix(mainMatrix)
        // While erasing or restoring is active, or showMask is set, the mask is drawn over both
        // layers so it stays fully visible; otherwise it sits between background and foreground.
        if ((currentTool == EditMode.ERASE || currentTool == EditMode.RESTORE) && (isActiveEditMask || showMask)) {
            editableSticker.backgroundLayer?.let {
                canvas.drawBitmap(it, null, stickerRect, paintBitmap)
            }
            editableSticker.foregroundLayer?.let {
                canvas.drawBitmap(it, null, stickerRect, paintBitmap)
            }
            editMaskView.onDraw(canvas)
        } else {
            editableSticker.backgroundLayer?.let {
                canvas.drawBitmap(it, null, stickerRect, paintBitmap)
            }
            editMaskView.onDraw(canvas)
            editableSticker.foregroundLayer?.let {
                canvas.drawBitmap(it, null, stickerRect, paintBitmap)
            }
        }

        // Darken everything outside the sticker area
        canvas.apply {
            save()
            // The canvas already carries mainMatrix, so the dimmed area and its hole zoom and pan
            // together with the sticker.
            clipRect(viewRect)
            // clipOutPath exists only from API 26; older versions get the same cut-out with a
            // DIFFERENCE clip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                clipPath(pathCropBg, Region.Op.DIFFERENCE)
            } else {
                clipOutPath(pathCropBg)
            }
            drawRect(viewRect, paintCropBg)
            restore()
        }

        canvas.drawRect(helpRect, paintHelpRect)
    }

    var lastDistance = 1f

    // Zoom is kept between fitting the view and 4x; the content is then shifted back inside the view
    fun onScale(scale: Float, center: PointF) {
        var s = scale
        val r = RectF(viewRect)
        val tmp = Matrix(mainMatrix)
        tmp.postScale(s, s, center.x, center.y)
        // r is the view rect after the requested scale, used to test the zoom before it is
        // committed.
        tmp.mapRect(r)

        val vf = viewRect.width()
        val vh = viewRect.height()
        // w is the factor that would bring r back to fit the view, reduced further if the height
        // would still overflow; 1/w is therefore the resulting zoom, e.g. s 2 from no zoom gives w
        // 0.5 and zoom 2.
        val w1 = vf / r.width()
        val h = r.height() * w1
        var w = w1
        if (h.toInt() > vh) {
            w *= vh / h
        }
        val scl = 1 / w
        // Beyond 4x the whole step is dropped and mainMatrix stays unchanged.
        if (scl > 4) {
            return
        }
        // A factor above 1 means r shrank below the view, and multiplying s by it lands exactly on
        // fit: in a 1000x2000 view with no zoom, s 0.5 gives r 500x1000, w 2 and a final s of 1.
        if (w > 1f) {
            s *= w
        }

        mainMatrix.postScale(s, s, center.x, center.y)
        r.set(viewRect)
        mainMatrix.mapRect(r)

        // Shifts back by the gap an edge has opened inside the view; the gap comes from r, i.e.
        // from the scale actually applied.
        val dx = if (r.left < viewRect.left && r.right < viewRect.right) viewRect.right - r.right
        else if (r.left > viewRect.left && r.right > viewRect.right) viewRect.left - r.left else 0f
        val dy =
            if (r.top < viewRect.top && r.bottom < viewRect.bottom) viewRect.bottom - r.bottom
            else if (r.top > viewRect.top && r.bottom > viewRect.bottom) viewRect.top - r.top else 0f
        mainMatrix.postTranslate(dx, dy)

        // Keeps the mask view's matrix as the exact inverse of the zoom just applied.
        mainMatrix.invert(editMaskView.transformMatrix)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // initView reads width and height, so it reruns on each size change once a sticker is set.
        if (::editableSticker.isInitialized && w > 0 && h > 0) {
            initView()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        // Only erase, restore, flip and move react to touches; other tools ignore them.
        when (currentTool) {
            EditMode.ERASE, EditMode.RESTORE -> {
                when (event.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isActiveEditMask = false
                    }
                    else -> {
                        isActiveEditMask = true
                    }
                }
                // Two or more fingers zoom instead of editing the mask.
                if (event.pointerCount > 1) {
                    processMultiTouchEvent(event)
                } else {
                    editMaskView.onProcessTouchEvent(event)
                }
            }
            EditMode.FLIP -> {
                processFlipTouchEvent(event)
            }
            EditMode.MOVE -> editMaskView.onProcessTouchEvent(event)
            else -> {}
        }
        invalidate()
        // Always consumed so the view keeps receiving the rest of the gesture.
        return true
    }

    var tapTime = 0L

    // A short tap that starts on the mask flips it
    fun processFlipTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cleared on every down, so an up that follows a down outside the mask cannot pass
                // the 300 ms check.
                tapTime = 0L
                if (editMaskView.pointInMaskArea(event.getX(0), event.getY(0))) {
                    tapTime = System.currentTimeMillis()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The flip happens if the up arrives within 300 ms of a down that started on the
                // mask; a cancelled gesture never flips.
                if (event.actionMasked == MotionEvent.ACTION_UP && System.currentTimeMillis() < tapTime + 300) {
                    editMaskView.flip()
                }
            }
        }
    }

    fun processMultiTouchEvent(event: MotionEvent) {

        val pointerCount = event.pointerCount
        val action = event.actionMasked
        val x1 = event.getX(0)
        val y1 = event.getY(0)
        // Only the first and last pointers drive the pinch; any in between are ignored.
        val x2 = event.getX(pointerCount - 1)
        val y2 = event.getY(pointerCount - 1)
        when (action) {
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                // Baseline for the ratio computed on the next move.
                lastDistance = distance(x1, y1, x2, y2)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The new baseline comes from the pointers left at the ends once this finger
                // lifts, so the next move does not jump; with three fingers and index 0 lifting,
                // pointers 1 and 2 are used, while with two fingers no pair remains and the old
                // pair is measured.
                val up = event.actionIndex
                val i1 = if (up == 0) 1 else 0
                val i2 = if (up == pointerCount - 1) pointerCount - 2 else pointerCount - 1
                lastDistance = if (i1 < i2) {
                    distance(event.getX(i1), event.getY(i1), event.getX(i2), event.getY(i2))
                } else {
                    distance(x1, y1, x2, y2)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val newDistance = distance(x1, y1, x2, y2)
                // Ratio of new to previous finger spread, e.g. 200 to 220 pixels gives 1.1.
                val scale = newDistance / lastDistance
                // Ratios within 0.1% of 1 are applied as 1, which still runs the clamping and
                // shift back inside onScale.
                if (scale > 0.999f && scale < 1.001f) {
                    onScale(1f, PointF((x1 + x2) / 2f, (y1 + y2) / 2f))
                } else {
                    onScale(scale, PointF((x1 + x2) / 2f, (y1 + y2) / 2f))
                }
                lastDistance = newDistance
            }
        }
    }

    fun saveToSticker() {
        editMaskView.saveData()
    }

    /**
     * Resets the zoom in both the view and its mask so they stay inverses of each other.
     */
    fun resetZoomView() {
        mainMatrix.reset()
        editMaskView.transformMatrix.reset()
        invalidate()
    }

    fun setTool(tool: EditMode) {
        currentTool = tool
        editMaskView.setMode(tool)
        when (tool) {
            // Move and flip always start from an unzoomed view; other tools keep the current zoom.
            EditMode.MOVE, EditMode.FLIP -> {
                resetZoomView()
            }
            else -> {
                invalidate()
            }
        }
    }

    fun setState(bitmap: Bitmap) {
        editMaskView.setState(bitmap)
        invalidate()
    }

    fun showMask(value: Boolean) {
        showMask = value
        invalidate()
    }

    fun setBrushSize(size: Int) {
        editMaskView.brushSize = size.toFloat()
        invalidate()
    }
}
