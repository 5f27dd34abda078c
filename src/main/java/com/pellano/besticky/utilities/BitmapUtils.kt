package com.pellano.besticky.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

object BitmapUtils {

    /**
     * Bounds of the bitmap's non-transparent pixels as fractions of its size (0..1), e.g. content
     * at x 250..749 of 1000 gives left 0.25 and right 0.75. A fully transparent bitmap gives the
     * whole rect, never an empty one.
     */
    @JvmStatic
    fun findBorder(bitmap: Bitmap): RectF {
        val w = bitmap.width
        val h = bitmap.height
        val row = IntArray(w)
        var left = w
        var right = -1
        var top = h
        var bottom = -1
        for (y in 0 until h) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                if (row[x] ushr 24 != 0) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    bottom = y
                }
            }
        }
        if (right < 0) return RectF(0f, 0f, 1f, 1f)
        return RectF(left / w.toFloat(), top / h.toFloat(), (right + 1) / w.toFloat(), (bottom + 1) / h.toFloat())
    }

    /**
     * The centred square of the bitmap, e.g. 1200x800 gives the 800x800 square from x 200.
     */
    @JvmStatic
    fun cropBitmap(bitmap: Bitmap): Bitmap {
        val side = min(bitmap.width, bitmap.height)
        return Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    }

    /**
     * The EXIF orientation tag of the image (ExifInterface.ORIENTATION_*), NORMAL when it has none
     * or can't be read.
     */
    @JvmStatic
    fun getExifOrientation(inputStream: InputStream?): Int {
        inputStream ?: return ExifInterface.ORIENTATION_NORMAL
        return try {
            ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    /**
     * Turns the bitmap upright for its EXIF orientation. The same instance comes back when nothing
     * has to change.
     */
    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap?, orientation: Int): Bitmap? {
        bitmap ?: return null
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB bitmap, or returns null if it can't
     * be had.
     */
    @JvmStatic
    fun getBitmapFromVectorDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
