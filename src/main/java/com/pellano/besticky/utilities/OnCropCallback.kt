/*
 * Single-method callback that hands a Bitmap to its implementer.
 */
package com.pellano.besticky.utilities

import android.graphics.Bitmap

@Suppress("unused")
interface OnCropCallback {
    fun onCropImage(bitmap: Bitmap)
}
