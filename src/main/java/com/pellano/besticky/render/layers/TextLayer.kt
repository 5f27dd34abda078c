package com.pellano.besticky.render.layers

import android.graphics.Paint
import android.graphics.Picture
import android.graphics.Typeface
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.bgColors
import com.pellano.besticky.colors
import com.pellano.besticky.fonts
import com.pellano.besticky.textAligns
import com.pellano.besticky.ui.screen_create_sticker.text.FontManager
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.dipPixelSize
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TextLayer : ExtLayer() {
    var text: String = ""
    var textColorIndex = 0
    var backgroundColorIndex = 0
    /**
     * Defaults to index 1, the same index getTextAlignIndex falls back to.
     */
    var textAlign = textAligns[1]
    var fontIndex = 0

    val font: Typeface
        get() {
            // fontIndex is not range-checked, and an out-of-range index throws. textColorIndex and
            // backgroundColorIndex are handled the same way.
            return FontManager.getFont(fonts[fontIndex])
        }

    override fun getBgColor(): Int {
        return bgColors[backgroundColorIndex]
    }

    val textColor: Int
        get() {
            return colors[textColorIndex]
        }

    val textLayoutAlignment: Alignment
        get() {
            return when (textAlign) {
                Gravity.START -> Alignment.ALIGN_NORMAL
                Gravity.CENTER -> Alignment.ALIGN_CENTER
                Gravity.END -> Alignment.ALIGN_OPPOSITE
                else -> Alignment.ALIGN_CENTER
            }
        }

    /**
     * Returns 1 when textAlign is not in textAligns.
     */
    fun getTextAlignIndex() : Int{
        for ((i,x) in textAligns.withIndex()) if (x == textAlign) return  i
        return 1
    }


    override val initScale: Float
    override val maxScale: Float

    // Scale limits depend on the maximum texture size, read once per layer
    init {
        // Only these exact sizes match. Any other value, including larger ones, falls to the else
        // branch.
        when (Utilities.getMaxTextureSize()) {
            8192 -> {
                initScale = 1f
                maxScale = 5.4999f
            }
            4096 -> {
                initScale = 1f
                maxScale = 4.4999f
            }
            2048 -> {
                initScale = 1f
                maxScale = 3.4999f
            }
            else -> {
                initScale = 0.15625f
                maxScale = 10f
            }
        }
    }

    override fun drawToPicture(): Picture {
        val context = BsApplication.context()
        val size = context.resources.let {
            // The screen width less 11dp on each side, used as the line-length budget.
            it.displayMetrics.widthPixels - dipPixelSize(context, 11f) * 2
        }
        // COMPLEX_UNIT_PX returns the value unchanged, so this is the dimension in pixels.
        val textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.dialog_create_text_text_size),
            context.resources.displayMetrics
        )
        //STEP 1-1. Create paints!
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG) //used for laying out the text for rendering
        paint.color = textColor
        // At initScale 0.15625, a 48px size becomes 307.2px, which is 6.4 times larger.
        paint.textSize =
            textSize / initScale //default text size scaled down by the initial layer scale
        paint.typeface = font
        paint.textAlign = Paint.Align.LEFT
        paint.hinting = Paint.HINTING_ON
        paint.isFilterBitmap = true
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        paint.clearShadowLayer()

        val paint_test =
            TextPaint(paint) //used for maximal width determination- always kept at the default font size
        paint_test.textSize = textSize

        //STEP 1-2. Find maximal text width
        val maxCharsSplit =
            this.text.split("\n")  //check what line is the longest and split on newlines

        //Calculate maximum text width. Multiline text may go out of screen either because of individual char width (since its a non-default size) or retaining too many chars on a single line at default size. We need to take both issues into account and choose whatever bites first.
        var maxWidth1 = 0f
        var maxWidth2 = 0f
        var breakAt = 0
        for (i in maxCharsSplit.indices) {
            val ms = maxCharsSplit[i] //current string
            // Empty lines are skipped, which avoids dividing by ms.length when it is zero.
            if (ms.isNotEmpty()) {
                //Individual char length
                val widthm = paint.measureText(ms) //get font-specific width
                maxWidth1 = max(maxWidth1, widthm) //biggest single-line width overall
                maxWidth2 = max(
                    maxWidth2,
                    widthm / ms.length
                ) //biggest single-char width

                //find max width at default size
                val widthm_orig = paint_test.measureText(ms)
                // With size 1000 and a 500px line of 20 chars, each char is 25px, so 40 chars fit.
                breakAt = max(
                    breakAt,
                    (size / (widthm_orig / ms.length)).roundToInt()
                ) //get a number of maximum allowed chars on a given line at the default size
            }
        }
        //Set text layout size
        val breakAt2 =
            breakAt - maxCharsSplit.size - (if (maxCharsSplit.size > 1) 1 else 0) //subtract the line count, and one more for multiline text
        // When every line is empty, both maxima stay 0 and the wrapping width is 0.
        val wrappingWidth = min(
            breakAt2 * maxWidth2,
            maxWidth1
        ) //selectes the minimal value between expected min width due to default size length limit and individual char size when scaled
        //STEP 1-3. Lay out the text
        val textLayout = StaticLayout.Builder.obtain(
            text,
            0,
            text.length,
            paint,
            wrappingWidth.roundToInt()
        ).setAlignment(textLayoutAlignment).build()
        //STEP 2. Record the layout and finish!
        val picture = Picture()
        // The recording size matches the layout bounds, so nothing outside them is kept.
        picture.beginRecording(textLayout.width, textLayout.height).also {
            textLayout.draw(it)
        }
        picture.endRecording()
        return picture
    }

}
