/*
 * Keeps the previous pointer position, finger angle and finger distance between calls, so each
 * move reports only the change since the last event. processMultiGesture needs every event of a
 * touch stream in order: ACTION_DOWN decides through canStart whether moves count, pointer changes
 * reset the baselines, and ACTION_UP or ACTION_CANCEL stops reporting.
 */
package com.pellano.besticky.utilities

import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import kotlin.math.roundToInt

/**
 * Turns touches into pan, rotate and pinch steps. One finger pans: onOffset gets the move as
 * previous minus current position (like scroll distances). Two fingers rotate and scale about their
 * midpoint, reported first through onGestureCenter. A gesture starts only where canStart(x, y)
 * allows it.
 */
class GestureDetector(
    context: Context,
    private val canStart: (x: Float, y: Float) -> Boolean,
    private val listener: OnGestureListener
) {
    interface OnGestureListener {
        fun onGestureCenter(center: Point?)
        fun onOffset(dx: Int, dy: Int)
        fun onRotate(dAngle: Float)
        fun onScale(scale: Float)
    }

    private var isActive = false
    private var pinchStarted = false
    private var lastX = 0f
    private var lastY = 0f
    private var lastAngle = 0f
    private var lastDistance = 1f

    fun processMultiGesture(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isActive = canStart(event.x, event.y)
                pinchStarted = false
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // The pan goes on from a finger that stays down, and the pinch starts afresh.
                val staying = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(staying)
                lastY = event.getY(staying)
                pinchStarted = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isActive) return
                if (event.pointerCount < 2) {
                    val dx = (lastX - event.x).roundToInt()
                    val dy = (lastY - event.y).roundToInt()
                    if (dx != 0 || dy != 0) {
                        listener.onOffset(dx, dy)
                        // Subtracting the rounded step instead of taking event.x keeps the
                        // fraction: moves of 0.4 px from 10 go to 9.6 (dx 0), then 9.2 (dx
                        // round(0.8) = 1, lastX 9).
                        lastX -= dx
                        lastY -= dy
                    }
                } else {
                    val x1 = event.getX(0)
                    val y1 = event.getY(0)
                    val x2 = event.getX(1)
                    val y2 = event.getY(1)
                    val angle = calcRotationAngleInDegrees(x1, y1, x2, y2)
                    val currentDistance = distance(x1, y1, x2, y2).coerceAtLeast(1f)
                    // The first two-finger move only sets the baselines, so a new pinch never
                    // jumps by the angle or spread it starts with.
                    if (pinchStarted) {
                        listener.onGestureCenter(Point(((x1 + x2) / 2).roundToInt(), ((y1 + y2) / 2).roundToInt()))
                        var dAngle = angle - lastAngle
                        // Folds the step into -180..180: from 170 to -170 gives -340, then +360 =
                        // 20 degrees.
                        if (dAngle > 180) dAngle -= 360
                        if (dAngle < -180) dAngle += 360
                        if (dAngle != 0f) listener.onRotate(dAngle)
                        // Scale is relative to the previous move, e.g. fingers going from 100 to
                        // 150 px apart give 1.5; distances under 1 px count as 1, so this never
                        // divides by zero.
                        val scale = currentDistance / lastDistance
                        if (scale != 1f) listener.onScale(scale)
                    }
                    pinchStarted = true
                    lastAngle = angle
                    lastDistance = currentDistance
                    lastX = x1
                    lastY = y1
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isActive = false
        }
    }
}
