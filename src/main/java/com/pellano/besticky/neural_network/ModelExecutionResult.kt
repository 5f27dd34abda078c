/*
 * Holds one model run's output: a mask bitmap plus a string-to-int map.
 */
package com.pellano.besticky.neural_network

import android.graphics.Bitmap

data class ModelExecutionResult(
    @JvmField val bitmapMaskOnly: Bitmap,
    val itemsFound: Map<String, Int>
)
