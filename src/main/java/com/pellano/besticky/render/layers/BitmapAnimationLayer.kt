/*
 * Records an animated drawable into a reusable Picture, mirrored horizontally when flip is set. On
 * API 28 and later it draws drawableData cast to AnimatedImageDrawable, and on older versions
 * drawableDataWebp, in both cases sized to the drawable's intrinsic width and height. The same
 * picture and matrix objects are reused on every call, so each call overwrites what the previous
 * one recorded.
 */
package com.pellano.besticky.render.layers

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build

class BitmapAnimationLayer : ExtLayer() {
    var drawableData: Drawable = ShapeDrawable()
    var drawableDataWebp: Drawable = ShapeDrawable()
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

    /**
     * Shared across calls: each drawToPicture re-records into this instance and returns it, so a
     * Picture a caller still holds changes on the next call.
     */
    val picture = Picture()

    override fun drawToPicture(): Picture {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (drawableData as AnimatedImageDrawable).also {
                val canvas =
                    picture.beginRecording(it.intrinsicWidth, it.intrinsicHeight)
                // Reset first so a flip from an earlier call does not stack; two flips in a row
                // would cancel out.
                matrix.reset()
                if (flip) {
                    matrix.postFlip(
                        true,
                        false,
                        it.intrinsicWidth / 2f,
                        it.intrinsicHeight / 2f
                    )
                }
                canvas.setMatrix(matrix)
                it.draw(canvas)
            }
        } else {
            drawableDataWebp.also {
                val canvas =
                    picture.beginRecording(it.intrinsicWidth, it.intrinsicHeight)
                matrix.reset()
                if (flip) {
                    matrix.postFlip(
                        true,
                        false,
                        it.intrinsicWidth / 2f,
                        it.intrinsicHeight / 2f
                    )
                }
                canvas.setMatrix(matrix)
                it.draw(canvas)
            }
        }
        picture.endRecording()
        return picture
    }

    fun Matrix.postFlip(flipHorizontal: Boolean, flipVertical: Boolean, px: Float, py: Float) {
        postScale(if (flipHorizontal) -1f else 1f, if (flipVertical) -1f else 1f, px, py)
    }

}
