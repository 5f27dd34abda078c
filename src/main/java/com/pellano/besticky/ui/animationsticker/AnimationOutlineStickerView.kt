/*
 * Plays a list of bitmaps as an animation over a preview bitmap. countdown starts a CountDownTimer
 * that invalidates the view every framePeriod ms and restarts itself after each one-second run,
 * until stopcounddown cancels it. Each onDraw records a Picture through tryPicture, which draws
 * the preview, then the current frame, then advances currentFrame.
 */
package com.pellano.besticky.ui.animationsticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.os.CountDownTimer
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.pellano.besticky.render.RenderOld

class AnimationOutlineStickerView(context: Context?, attrs: AttributeSet?) :
    AppCompatImageView(context!!, attrs) {
    val frames = ArrayList<Bitmap>()
    val m = Matrix()
    var currentFrame = 0
    /**
     * Assigned only by countdown; stopcounddown checks initialization, so it can be called before
     * any start.
     */
    lateinit var xtimer: CountDownTimer
    var framePeriod: Long = 100
    fun setFrameUpdateTime(p: Long) {
        framePeriod = p
    }

    fun addFrame(who: Bitmap) {
        frames.add(who)
    }

    fun countdown(frame: Long) {
        framePeriod = frame
        xtimer = object : CountDownTimer(1000, frame) {
            override fun onTick(millisUntilFinished: Long) {
                invalidate()
            }

            override fun onFinish() {
                xtimer?.start()
            }
        }
        xtimer.start()
    }

    fun stopcounddown() {
        if (this::xtimer.isInitialized) xtimer.cancel()
    }

    val makeBorderPaint: Paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    var preview = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // With no frames, only the image view's own drawable is drawn.
        if (frames.isNotEmpty()) canvas?.drawPicture(tryPicture())
    }

    // Records the preview with the current frame on top, then advances to the next frame.
    fun tryPicture(): Picture {
        val picture = Picture()
        // currentFrame runs from 0 to frames.size, and the index is one below it, floored at 0;
        // with 3 frames the drawn indices cycle 0, 0, 1, 2.
        val who =
            frames[if (currentFrame - 1 <= 0) 0 else currentFrame - 1]
        // The recording, and so the drawn area, is sized by the preview, which stays 1x1 until
        // setPreviewBitmap is called.
        val canvas = picture.beginRecording(preview.getWidth(), preview.getHeight())
        canvas.drawBitmap(preview, m, makeBorderPaint)
        // The frame is placed like the preview's content, which makeBorder shrank by 2 x 16 px and
        // moved to (16, 16).
        val frameMatrix = Matrix().apply { setScale((preview.width - 32f) / who.width, (preview.height - 32f) / who.height); postTranslate(16f, 16f) }
        canvas.drawBitmap(who, frameMatrix, makeBorderPaint)
        picture.endRecording()
        if (frames.size > currentFrame) {
            currentFrame++
        } else {
            currentFrame = 0
        }
        return picture
    }

    fun setPreviewBitmap(bitmap: Bitmap) {
        preview = bitmap
    }
}
