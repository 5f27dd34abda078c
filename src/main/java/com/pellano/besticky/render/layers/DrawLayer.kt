package com.pellano.besticky.render.layers

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * Pairs a bitmap with its own transform, which starts as identity.
 */
class DrawLayer(val bitmap: Bitmap) {
    val matrix = Matrix()
}
