package com.pellano.besticky.utilities

import android.graphics.Point
import android.graphics.PointF
import android.view.View
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Bearing from this point to targetPt in screen coordinates (y grows downward): 0 is straight up
 * and angles increase clockwise. From (0,0): target (0,-10) gives 0, (10,0) gives 90, (0,10) gives
 * 180 and (-10,0) gives 270.
 */
@Suppress("unused")
fun PointF.calcRotationAngleInDegrees(targetPt: PointF): Float {
    // calculate the angle theta from the deltaY and deltaX values
    // (atan2 returns radians values from [-PI,PI])
    // 0 currently points EAST.
    var theta = atan2((targetPt.y - y).toDouble(), (targetPt.x - x).toDouble())

    // rotate the theta angle clockwise by 90 degrees
    // (this makes 0 point NORTH)
    // NOTE: adding to an angle rotates it clockwise.
    // subtracting would rotate it counter-clockwise
    theta += Math.PI / 2.0

    // convert from radians to degrees
    // this will give you an angle from [-90, 270]
    var angle = Math.toDegrees(theta)

    // convert to positive range [0-360)
    // since we want to prevent negative angles, adjust them now.
    // we can assume that atan2 will not return a negative value
    // that is less than one period (-360)
    if (angle < 0) {
        // Before this step the angle is never below -90, so one +360 is enough to land in [0,
        // 360).
        angle += 360
    }

    return angle.toFloat()
}

/**
 * Straight-line (Euclidean) distance, computed in Float.
 */
fun PointF.distance(toPoint: PointF): Float {
    val dx: Float = (x - toPoint.x)
    val dy: Float = (y - toPoint.y)
    return sqrt(dx * dx + dy * dy)
}

@Suppress("unused")
fun PointF.distance(x: Float, y: Float): Float {
    val dx: Float = (this.x - x)
    val dy: Float = (this.y - y)
    return sqrt(dx * dx + dy * dy)
}

/**
 * Same distance for raw coordinates. The argument order only matters as two (x, y) pairs, since
 * the result is symmetric.
 */
fun distance(x0: Float, y0: Float, x1: Float, y1: Float): Float {
    val dx: Float = (x0 - x1)
    val dy: Float = (y0 - y1)
    return sqrt(dx * dx + dy * dy)
}

@Suppress("unused")
fun View.center(): Point {
    // Uses the view's x/y position in its parent plus half its size, truncated toward zero. For
    // example, x 0 and width 101 give 50.
    val x: Int = (this.x + width / 2f).toInt()
    val y: Int = (this.y + height / 2f).toInt()
    return Point(x, y)
}

/**
 * Same bearing as the PointF extension, from (x1, y1) to (x2, y2): 0 is up and angles grow
 * clockwise, in the range [0, 360).
 */
@Suppress("unused")
fun calcRotationAngleInDegrees(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    // calculate the angle theta from the deltaY and deltaX values
    // (atan2 returns radians values from [-PI,PI])
    // 0 currently points EAST.
    var theta = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())

    // rotate the theta angle clockwise by 90 degrees
    // (this makes 0 point NORTH)
    // NOTE: adding to an angle rotates it clockwise.
    // subtracting would rotate it counter-clockwise
    theta += Math.PI / 2.0

    // convert from radians to degrees
    // this will give you an angle from [-90, 270]
    var angle = Math.toDegrees(theta)

    // convert to positive range [0-360)
    // since we want to prevent negative angles, adjust them now.
    // we can assume that atan2 will not return a negative value
    // that is less than one period (-360)
    if (angle < 0) {
        angle += 360
    }

    return angle.toFloat()
}

@Suppress("unused")
fun Point.distance(toPoint: Point): Double {
    // dx * dx and dy * dy are computed in Int before the Double conversion, so a delta above 46340
    // overflows.
    val dx: Int = (x - toPoint.x)
    val dy: Int = (y - toPoint.y)
    return sqrt((dx * dx + dy * dy).toDouble())
}
