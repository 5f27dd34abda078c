/*
 * Renders a bitmap asset into a new Picture, decoding it from the asset path on every call and
 * mirroring it horizontally when flip is set.
 */
package com.pellano.besticky.render.layers

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture

class BitmapLayer(val context: Context, val assetPath: String) : ExtLayer() {
    /**
     * Text between the first and last '/', so "stickers/cats/happy.png" gives "cats".
     */
    val packName = assetPath.substring(
        assetPath.indexOf('/')
                + 1, assetPath.lastIndexOf('/')
    )

    /**
     * Text between the last '/' and the last '.', so the same path gives "happy".
     */
    val addonName = assetPath.substring(
        assetPath.lastIndexOf('/') +
                1, assetPath.lastIndexOf('.')
    )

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
        val matrix = Matrix()
        val similsourceBitmap = context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
        // A failed decode returns a picture that was never recorded into.
        if (similsourceBitmap == null) {
            return picture
        }
        picture.beginRecording(similsourceBitmap.width, similsourceBitmap.height)
            .also {
                if (flip) {
                    matrix.postFlip(
                        true,
                        false,
                        similsourceBitmap.width / 2f,
                        similsourceBitmap.height / 2f
                    )
                }
                it.drawBitmap(similsourceBitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            }
        picture.endRecording()
        return picture
    }
}

/**
 * Scales by -1 about (px, py), so with px 50 the point x 0 maps to 100. Classes that declare their
 * own member postFlip call that one instead.
 */
fun Matrix.postFlip(flipHorizontal: Boolean, flipVertical: Boolean, px: Float, py: Float) {
    postScale(if (flipHorizontal) -1f else 1f, if (flipVertical) -1f else 1f, px, py)
}
