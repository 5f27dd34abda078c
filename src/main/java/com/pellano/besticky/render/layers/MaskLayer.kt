/*
 * Holds a mask path, the id it masks, and a transform.
 */
package com.pellano.besticky.render.layers

import android.graphics.Matrix

class MaskLayer(
    @JvmField var maskTo_id: String,
    @JvmField var maskPath : String,
    @JvmField var matrix: Matrix
)
