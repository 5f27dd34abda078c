package com.pellano.besticky.render

import android.graphics.Matrix
import com.pellano.besticky.database.data.Position
import com.pellano.besticky.utilities.calcRotationAngleInDegrees
import com.pellano.besticky.utilities.distance

object RenderUtils {
    /**
     * A template layer's affine transform: 9 floats in Matrix.setValues order (a, c, tx, b, d, ty,
     * 0, 0, 1). Anything else, an empty list included, gives the identity.
     */
    @JvmStatic
    fun matrixFromList(values: List<Float>?): Matrix {
        val matrix = Matrix()
        if (values != null && values.size == 9) {
            matrix.setValues(values.toFloatArray())
        }
        return matrix
    }

    @JvmStatic
    fun calcDistance(from: Position, to: Position): Float {
        return distance(from.x, from.y, to.x, to.y)
    }

    /**
     * Bearing from one point to the other, clockwise on screen like Matrix.postRotate.
     */
    @JvmStatic
    fun calcRotationAngleInDegrees(from: Position, to: Position): Float {
        return calcRotationAngleInDegrees(from.x, from.y, to.x, to.y)
    }
}
