/*
 * Pairs a bitmap with its own transform matrix.
 */
package com.pellano.besticky.render.layers

import android.graphics.Bitmap
import android.graphics.Matrix

class DrawLayer(@JvmField val bitmap: Bitmap) {
    @JvmField val matrix = Matrix()
}
