/*
 * Holds the bitmap layers and transform of one sticker being edited. Each bitmap setter hands the
 * replaced bitmap to Render.cleanBitmap, so the object owns the bitmaps assigned to it. reset()
 * releases all four layers this way and resets the matrix.
 */
package com.pellano.besticky.render

import android.graphics.Bitmap
import android.graphics.Matrix

class EditableSticker {

    var backgroundLayer: Bitmap? = null
        set(value) {
            // Comparison is by equality, so assigning the same bitmap again does not clean it.
            if (field != value) Render.cleanBitmap(field)
            field = value
        }

    var foregroundLayer: Bitmap? = null
        set(value) {
            if (field != value) Render.cleanBitmap(field)
            field = value
        }

    var photo: Bitmap? = null
        set(value) {
            if (field != value) Render.cleanBitmap(field)
            field = value
        }

    var mask: Bitmap? = null
        set(value) {
            if (field != value) Render.cleanBitmap(field)
            field = value
        }

    @JvmField val anchorPoint: FloatArray = floatArrayOf(0f, 0f)

    @JvmField val matrix: Matrix = Matrix()

    fun reset() {
        backgroundLayer = null
        foregroundLayer = null
        photo = null
        mask = null
        matrix.reset()
    }
}
