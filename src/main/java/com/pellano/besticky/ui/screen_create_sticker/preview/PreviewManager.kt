/*
 * Holds one shared RenderScript context with the blur, border, shadow-border, blend and
 * alpha-extract scripts, plus sizes derived from a source bitmap. The object's init block takes
 * the context from RenderOld on first access. init(source) must then be called before any script
 * field is read, because those fields are lateinit and are built from that context. Each init call
 * rebuilds the scripts and overwrites every size field.
 */
package com.pellano.besticky.ui.screen_create_sticker.preview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import com.pellano.besticky.ScriptC_blend
import com.pellano.besticky.ScriptC_border
import com.pellano.besticky.ScriptC_extract_alpha
import com.pellano.besticky.ScriptC_shadow_border
import com.pellano.besticky.render.RenderOld

import kotlin.math.max

@SuppressLint("StaticFieldLeak")
object PreviewManager {
    var rs: RenderScript? = null
    lateinit var scriptBlur: ScriptIntrinsicBlur
    lateinit var scriptBorder: ScriptC_border
    lateinit var shadowBorder: ScriptC_shadow_border
    lateinit var scriptBlend: ScriptC_blend
    lateinit var extractAlpha: ScriptC_extract_alpha

    var imgSize = 0
    @JvmField var scaledSizeX = 0
    @JvmField var scaledSizeY = 0

    @JvmField var imgSizeX = 0
    @JvmField var imgSizeY = 0
    @JvmField var newScaledSizeX = 0
    @JvmField var newScaledSizeY = 0
    @JvmField var offsetSource = 0f
    @JvmField var dst: Rect = Rect(0, 0, 1, 1)

    /**
     * If getAppRsContext throws, the exception is swallowed and rs stays null, and init later
     * passes that null to each script factory.
     */
    init {
        try {
            val existingContext = RenderOld.getAppRsContext()
            rs = existingContext
        } catch (e: java.lang.Exception) {
        }
    }

    fun init(source: Bitmap) {
        scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8(rs))
        scriptBorder = ScriptC_border(rs)
        shadowBorder = ScriptC_shadow_border(rs)
        scriptBlend = ScriptC_blend(rs)
        extractAlpha = ScriptC_extract_alpha(rs)

        imgSizeX = source.width
        imgSizeY = source.height
        scaledSizeX = this.imgSizeX - 32
        scaledSizeY = this.imgSizeY - 32

        imgSize = max(imgSizeX, imgSizeY)

        dst = Rect(0, 0, source.width, source.height)
        val maxForSide = Math.max(source.width, source.height)
        // Worked example for a 512x400 source: imgSize and maxForSide are both 512, so K is 1,
        // offsetSource is 16, and newScaledSizeX/Y come out as 480x368, the same as scaledSizeX/Y.
        val K = if (maxForSide > imgSize) maxForSide / imgSize.toFloat() else 1f

        offsetSource = 16 * K
        newScaledSizeX = source.width - Math.round(offsetSource) * 2
        newScaledSizeY = source.height - Math.round(offsetSource) * 2
    }
}
