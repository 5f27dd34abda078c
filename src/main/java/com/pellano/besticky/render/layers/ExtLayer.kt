/*
 * Base for layers that record their content into a Picture; subclasses supply the scale bounds,
 * and every layer shares id, scale, flip and a canvas matrix.
 */
package com.pellano.besticky.render.layers

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Picture

abstract class ExtLayer {
    val id : Long = System.currentTimeMillis()
    var scale : Float = 1.0f
    var flip : Boolean = false
    val canvasMatrix = Matrix()

    open fun getBgColor(): Int {
        return Color.TRANSPARENT
    }

    abstract val initScale: Float
    abstract val maxScale: Float
    abstract fun drawToPicture(): Picture
}
