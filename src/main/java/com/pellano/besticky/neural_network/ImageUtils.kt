package com.pellano.besticky.neural_network

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF

object ImageUtils {
    /**
     * Fits the bitmap into a reqWidth x reqHeight bitmap, keeping its aspect ratio and centring it;
     * the margins stay transparent.
     */
    fun scaleBitmapAndKeepRatio(targetBmp: Bitmap, reqWidthInPixels: Int, reqHeightInPixels: Int): Bitmap {
        if (targetBmp.width == reqWidthInPixels && targetBmp.height == reqHeightInPixels) {
            return targetBmp
        }
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, targetBmp.width.toFloat(), targetBmp.height.toFloat()),
            RectF(0f, 0f, reqWidthInPixels.toFloat(), reqHeightInPixels.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        val result = Bitmap.createBitmap(reqWidthInPixels, reqHeightInPixels, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(targetBmp, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }
}
