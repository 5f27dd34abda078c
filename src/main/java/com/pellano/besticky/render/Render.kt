/*
 * Holds one shared RenderScript context and its custom kernels, and runs bitmap operations through
 * them: LUT filtering, mask cleaning, inverting, recoloring, reverting to alpha, and blur. Each of
 * these copies the input bitmap into an Allocation, runs a kernel into a matching output
 * Allocation, copies the result back into the source or a new bitmap, and destroys the
 * allocations. It also keeps the current source and mask bitmaps with their matrices, and owns
 * them: replaced bitmaps are recycled. loadResFile fits images into the defSize square around
 * centerDef, and transformDefMatrix applies a matrix about that same centre.
 */
package com.pellano.besticky.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import com.pellano.besticky.BsApplication
import com.pellano.besticky.ScriptC_invert_mask
import com.pellano.besticky.ScriptC_lookup_filter
import com.pellano.besticky.ScriptC_mask_cleaner
import com.pellano.besticky.render.layers.DrawLayer
import java.util.LinkedList
import java.util.concurrent.Executors

object Render {
    @JvmField
    val rs = getAppRsContext()
    @JvmField
    val maskCleaner = ScriptC_mask_cleaner(rs)
    @JvmField
    val maskInverter = ScriptC_invert_mask(rs)
    @JvmField
    val lutScript = ScriptC_lookup_filter(rs)
    @JvmField
    val executor = Executors.newSingleThreadExecutor()
    @JvmField
    val executorPool = Executors.newFixedThreadPool(4)
    val sourceMatrix = Matrix()
    @JvmField
    var maskSourceMatrix = Matrix()
    /**
     * Only setSourceBitmap replaces this, and it recycles the previous bitmap when it does.
     */
    var sourceBitmap: Bitmap? = null
        private set
    @JvmField
    var maskSourceBitmap: Bitmap? = null
    @JvmField
    val centerDef = PointF(halfDefSize, halfDefSize)
    @JvmField
    val drawLayers = LinkedList<DrawLayer>()

    @JvmField
    val paintLayer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    @JvmField
    val paintShaderLayer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    @JvmField
    val paintSticker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    fun applyFilterToBitmap(source: Bitmap, filterPath: String) {
        val optionsRGB = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // If the LUT file cannot be decoded, the method returns and leaves source unchanged.
        val lut = BitmapFactory.decodeFile(filterPath, optionsRGB)
                ?: return
        val rs = rs
        val inputAllocation = Allocation.createFromBitmap(rs, source)
        val outputAllocation = Allocation.createTyped(rs, inputAllocation.type)
        val allocationLut = Allocation.createFromBitmap(rs, lut)
        // The kernel reads the LUT through this script global, so it has to be set before
        // forEach_root runs.
        lutScript._rsAllocationLut = allocationLut
        lutScript.forEach_root(inputAllocation, outputAllocation)
        // The filtered pixels overwrite source in place.
        outputAllocation.copyTo(source)
        // clear the LUT allocation reference held by the script
        lutScript._rsAllocationLut = null
        inputAllocation.destroy()
        outputAllocation.destroy()
        allocationLut.destroy()
        lut.recycle()
    }

    fun cleanBitmap(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) {
            // Null or already recycled bitmaps are skipped; otherwise the recycle happens later on
            // the executor, not on the caller's thread.
            executor.submit {
                bitmap.recycle()
            }
        }
    }

    fun cleanMask(source: Bitmap): Bitmap {
        val rs = rs
        val inAllocation = Allocation.createFromBitmap(rs, source)
        val outAllocation = Allocation.createTyped(rs, inAllocation.type)
        maskCleaner.forEach_clean(inAllocation, outAllocation)
        // Cleans in place and returns the same bitmap it was given.
        outAllocation.copyTo(source)
        inAllocation.destroy()
        outAllocation.destroy()
        return source
    }

    fun getAppRsContext(): RenderScript {
        val rs = RenderScript.create(BsApplication.instance.applicationContext)
        // Low priority lets RenderScript work yield to other work on the device.
        rs.setPriority(RenderScript.Priority.LOW)
        rs.setMessageHandler(RenderScript.RSMessageHandler())
        rs.setErrorHandler(object : RenderScript.RSErrorHandler() {
            override fun run() {
                Log.e("Rs", "RenderscriptError:$mErrorNum - $mErrorMessage")
            }
        })
        return rs
    }

    fun invertMask(source: Bitmap, color: Int): Bitmap {
        // Writes into a new ARGB_8888 bitmap of the same size, so source is left untouched; the
        // result is then recolored.
        val invertMask = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val rs = rs
        val inAllocation = Allocation.createFromBitmap(rs, source)
        val outAllocation = Allocation.createFromBitmap(rs, invertMask)
        maskInverter.forEach_invert(inAllocation, outAllocation)
        outAllocation.copyTo(invertMask)
        inAllocation.destroy()
        outAllocation.destroy()
        recolorMask(invertMask, color)
        return invertMask
    }

    @JvmOverloads
    fun loadResFile(path: String, config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? {
        val optionsRGB = BitmapFactory.Options()
        optionsRGB.inPreferredConfig = config
        val image = BitmapFactory.decodeFile(path, optionsRGB)
        if (image == null) {
            Log.e(TAG, "can't open file: $path")
            return null
        }
        // Example: a 1000x500 image gives maxSize 1000 and scale 0.568; it is first moved by
        // (-216, 34) so its centre sits on (284, 284), then scaled about that point, ending as
        // 568x284 at y 142 to 426.
        val maxSize = if (image.width > image.height) image.width else image.height
        val scale: Float = defSize / maxSize.toFloat()
        val halfImageWidth: Float = image.width / 2f
        val halfImageHeight: Float = image.height / 2f
        val matrix = Matrix()
        matrix.setTranslate(centerDef.x - halfImageWidth, centerDef.y - halfImageHeight)
        matrix.postScale(scale, scale, centerDef.x, centerDef.y)
        val bitmap = Bitmap.createBitmap(defSize, defSize, config)
        Canvas(bitmap).drawBitmap(image, matrix, paintSticker)
        // Only the scaled copy is returned, so the decoded image is recycled.
        if (bitmap !== image) {
            image.recycle()
        }
        return bitmap
    }

    fun recolorMask(source: Bitmap, color: Int) {
        val rs = rs
        val allocation = Allocation.createFromBitmap(rs, source)
        val output = Allocation.createTyped(rs, allocation.type)
        // The colour is passed as a script global before the color kernel runs over the mask.
        maskInverter.invoke_setMaskColor(color)
        maskInverter.forEach_color(allocation, output)
        output.copyTo(source)
        allocation.destroy()
        output.destroy()
    }

    fun renderBlur(source: Bitmap, blurRadius: Float) {
        val rs = rs
        val inAllocation = Allocation.createFromBitmap(rs, source)
        val outAllocation = Allocation.createTyped(rs, inAllocation.type)
        // U8_4 matches the four-byte ARGB_8888 pixels; a new blur intrinsic is created and
        // destroyed on every call.
        val blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        blur.setRadius(blurRadius)
        blur.setInput(inAllocation)
        blur.forEach(outAllocation)
        outAllocation.copyTo(source)
        inAllocation.destroy()
        outAllocation.destroy()
        blur.destroy()
    }

    fun revertMask(source: Bitmap): Bitmap {
        // The output is ALPHA_8, so only one channel per pixel survives; source itself is not
        // changed.
        val alphaMask = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ALPHA_8)
        val rs = rs
        val inAllocation = Allocation.createFromBitmap(rs, source)
        val outAllocation = Allocation.createFromBitmap(rs, alphaMask)
        maskInverter.forEach_revert(inAllocation, outAllocation)
        outAllocation.copyTo(alphaMask)
        inAllocation.destroy()
        outAllocation.destroy()
        return alphaMask
    }

    fun setMaskBitmap(mask: Bitmap, matrix: Matrix? = null) {
        var mask = mask
        // Example: a 1024x1024 mask is scaled to 512x512 and the original is recycled, so the
        // caller hands over ownership of mask.
        if (mask.width != stickerSize || mask.height != stickerSize) {
            val scaledBitmap = Bitmap.createScaledBitmap(mask, stickerSize, stickerSize, true)
            if (scaledBitmap !== mask) {
                mask.recycle()
                mask = scaledBitmap
            }
        }
        // Masks not yet in ALPHA_8 are converted through revertMask and the ARGB copy is recycled.
        if (mask.config != Bitmap.Config.ALPHA_8) {
            val alphaBitmap = revertMask(mask)
            if (alphaBitmap !== mask) {
                mask.recycle()
                mask = alphaBitmap
            }
        }
        maskSourceBitmap = mask
        // A null matrix resets maskSourceMatrix to identity.
        maskSourceMatrix.set(matrix)
    }

    fun setSourceBitmap(src: Bitmap, matrix: Matrix? = null) {
        sourceBitmap?.recycle()
        sourceBitmap = src
        sourceMatrix.set(matrix)
    }

    /**
     * Lets a matrix built around the origin act around the canvas centre instead; for example, a
     * 90 degree rotation then turns the image about (284, 284), leaving that point fixed.
     */
    fun transformDefMatrix(matrix: Matrix): Matrix {
        val transformMatrix = Matrix()
        // move matrix to 0,0 base
        transformMatrix.postTranslate(-halfDefSize, -halfDefSize)
        // apply transformation
        transformMatrix.postConcat(matrix)
        // move 0,0 to center definition zone
        transformMatrix.postTranslate(halfDefSize, halfDefSize)
        return transformMatrix
    }

}
