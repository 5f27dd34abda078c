/*
 * Runs detectFace on a bitmap on its own thread and hands the FacePose, which may be null, to a
 * callback on the main thread. The callback is held weakly; once it has been collected, message
 * 101 goes to the optional handler instead.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pellano.besticky.database.data.FacePose
import com.pellano.besticky.render.detectFace
import java.lang.ref.WeakReference

class FaceDetectTask(
    private val bitmap: Bitmap,
    callback: ((FacePose?) -> Unit),
    hand: Handler
) : Thread("faceDetect") {
    val container = WeakReference(callback)
    private val handler: Handler? = hand

    /**
     * Posts a null result to the callback and does not call the Thread implementation.
     */
    override fun interrupt() {
        Handler(Looper.getMainLooper()).post {
            container.get()?.invoke(null)
        }
    }

    override fun run() {
        if (container.get() == null) {
            Log.e("TAG", "WEAK REF ERROR")
            handler?.sendEmptyMessage(101)
            return
        }
        val facePose = detectFace(bitmap)
        Handler(Looper.getMainLooper()).post {
            if (container.get() == null) {
                handler?.sendEmptyMessage(101)
                Log.e("TAG", "WEAK 2 REF ERROR")
            }
            container.get()?.invoke(facePose)
        }
    }
}
