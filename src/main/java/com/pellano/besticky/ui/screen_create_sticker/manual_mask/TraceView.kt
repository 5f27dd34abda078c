/*
 * Records a freehand outline drawn by touch, in the coordinates given by transformMatrix. It draws
 * the outline as a dashed line over a solid one, with an end-point marker at the start and a
 * scissors marker at the pen. onProcessTouchEvent grows the points list and the Path together, and
 * the listener hears when a trace starts, when it stops without closing, and when it closes. A
 * trace can be resumed from either end. Lifting on the end-point marker with enough points closes
 * the loop, and reset returns everything to the starting state.
 */
package com.pellano.besticky.ui.screen_create_sticker.manual_mask

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

import com.pellano.besticky.utilities.dip

import java.util.LinkedList

internal class TraceView(context: Context) {
    private var isStarted = false
    private var isFinished = false
    private var inStartPoint = false
    /**
     * True while points are appended at the tail; false after a marker swap, when they are
     * prepended instead.
     */
    private var addToEnd = true
    private var listener: OnManualTraceListener? = null
    val boundsRect = Rect()
    val points = LinkedList<PointF>()
    private val path = Path()
    private val paintLine: Paint
    private val paintDashLine: Paint
    val transformMatrix = Matrix()
    private val endPointView: EndPointView
    private val scissorsView: ScissorsView
    var visibility = View.VISIBLE

    private fun addPoint(x: Float, y: Float) {
        if (addToEnd) {
            points.addLast(PointF(x, y))
        } else {
            points.addFirst(PointF(x, y))
        }
    }

    /**
     * Returns the end opposite to where points are added, i.e. the far end of the trace, used to
     * close the loop.
     */
    private fun getLastPoint():PointF {
        return if (addToEnd) points.first()
        else
            points.last()
    }

    private fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y)
    }

    private fun lineTo(point: PointF) {
        lineTo(point.x, point.y)
    }

    private fun moveTo(point: PointF) {
        moveTo(point.x, point.y)
    }

    private fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y)
    }

    fun onDraw(canvas: Canvas) {
        if (this.visibility != View.VISIBLE) {
            return
        }
        canvas.drawPath(path, paintLine)
        canvas.drawPath(path, paintDashLine)

        endPointView.onDraw(canvas)
        scissorsView.onDraw(canvas)
    }

    fun onProcessTouchEvent(event: MotionEvent) {
        if (isFinished) return
        // A touch whose first pointer id is not 0 ends the current stroke and is otherwise
        // ignored.
        if (event.getPointerId(0) > 0) {
            inStartPoint = false
            return
        }

        val pt = floatArrayOf(event.x, event.y)
        // Maps view coordinates into the space the points are stored in.
        transformMatrix.mapPoints(pt)

        var (x, y) = pt
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!isStarted) {
                    isStarted = true
                    inStartPoint = true

                    moveTo(x, y)
                    endPointView.moveTo(x, y)
                    scissorsView.moveTo(x, y)
                    endPointView.visibility = View.VISIBLE
                    scissorsView.visibility = View.VISIBLE
                    addPoint(x, y)

                    listener?.onStartManualTrace()
                } else {
                    // Later strokes must begin on a marker; a touch anywhere else leaves
                    // inStartPoint false, so moves draw nothing. Grabbing the end-point marker
                    // makes the markers trade places, moves the path pen there, and flips
                    // addToEnd.
                    if (endPointView.inArea(x, y)) {
                        inStartPoint = true
                        //swap points
                        val p = endPointView.center()
                        endPointView.moveTo(scissorsView.center())
                        scissorsView.moveTo(p)
                        moveTo(p)
                        addToEnd = !addToEnd
                        addPoint(x, y)
                    } else if (scissorsView.inArea(x, y)) {
                        inStartPoint = true

                        moveTo(scissorsView.center())
                        addPoint(x, y)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                inStartPoint = false
                if (endPointView.inArea(x, y)) {
                    // Lifting on the end-point marker tries to close; fewer than 4 points after
                    // simplifying with tolerance 5 leaves the trace open and resumable.
                    val p = PolyLineSimplifier.simplify(points, 5f)
                    if (p.size < 4) {
                        //ignore accident
                        listener?.onStopManualTrace()
                        return
                    }
                    isFinished = true

                    // Repeating the far end closes the outline in both the list and the path.
                    val lastPoint = getLastPoint()
                    if (addToEnd) {
                        points.addLast(lastPoint)
                    } else {
                        points.addFirst(lastPoint)
                    }

                    lineTo(lastPoint)
                    endPointView.visibility = View.INVISIBLE
                    scissorsView.visibility = View.INVISIBLE
                    listener?.onEndManualTrace()
                } else {
                    listener?.onStopManualTrace()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (inStartPoint) {
                    // Points are clamped into boundsRect; for example, x -5 with left 0 becomes 0.
                    x = if (x < boundsRect.left) {
                        boundsRect.left.toFloat()
                    } else {
                        if (x > boundsRect.right) {
                            boundsRect.right.toFloat()
                        } else
                            x
                    }

                    y = if (y < boundsRect.top) {
                        boundsRect.top.toFloat()
                    } else {
                        if (y > boundsRect.bottom) {
                            boundsRect.bottom.toFloat()
                        } else {
                            y
                        }
                    }

                    lineTo(x, y)
                    scissorsView.moveTo(x, y)
                    addPoint(x, y)
                }

            }
        }
    }

    /**
     * Clears the points, path and flags and hides both markers so a new trace can start.
     */
    fun reset() {
        isStarted = false
        isFinished = false
        inStartPoint = false
        addToEnd = true
        points.clear()
        endPointView.visibility = View.INVISIBLE
        scissorsView.visibility = View.INVISIBLE
        path.reset()
    }

    init {
        paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF304FFE.toInt()
            style = Paint.Style.STROKE
        }
        paintDashLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.STROKE
        }

        // Both paints share a 1.5 dp stroke; the dashes and gaps are each 9 dp long, so the solid
        // line shows through the gaps.
        val strokeWidth = dip(context, 1.5f)
        val paintDashSize = dip(context, 9f)

        paintDashLine.pathEffect = DashPathEffect(floatArrayOf(paintDashSize, paintDashSize), 0f)
        paintDashLine.strokeWidth = strokeWidth
        paintLine.strokeWidth = strokeWidth

        endPointView = EndPointView(context)
        endPointView.visibility = View.INVISIBLE

        scissorsView = ScissorsView(context)
        scissorsView.visibility = View.INVISIBLE

        addToEnd = true
    }

    fun setOnEndManualTraceListener(listener: OnManualTraceListener?) {
        this.listener = listener
    }
}
