/*
 * Records the bitmap held in currentBitmap into a fresh Picture of the bitmap's size, mirrored
 * horizontally when flip is set.
 */
package com.pellano.besticky.render.layers

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture

class BitmapStaticWebLayer : ExtLayer() {
    /**
     * Starts as a 1×1 ARGB_8888 bitmap, so drawToPicture yields a 1×1 picture until this is
     * replaced.
     */
    var currentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    val p = Paint()
    val matrix = Matrix()
    override val initScale: Float
        get() {
            return 1.0f
        }
    override val maxScale: Float
        get() {
            return 6.0f
        }

    override fun drawToPicture(): Picture {
        val picture = Picture()
        // The matrix is a field, so it is reset to keep flips from accumulating across calls.
        matrix.reset()
        picture.beginRecording(currentBitmap.width, currentBitmap.height).also {
            if (flip) {
                matrix.postFlip(true, false, currentBitmap.width / 2f, currentBitmap.height / 2f)
            }
            it.drawBitmap(currentBitmap, matrix, p)
        }
        picture.endRecording()
        return picture
    }

    fun Matrix.postFlip(flipHorizontal: Boolean, flipVertical: Boolean, px: Float, py: Float) {
        postScale(if (flipHorizontal) -1f else 1f, if (flipVertical) -1f else 1f, px, py)
    }
}
