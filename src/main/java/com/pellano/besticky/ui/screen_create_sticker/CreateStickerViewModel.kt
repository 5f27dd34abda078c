/*
 * Keeps the bitmaps and settings used while building a sticker and produces its bordered preview.
 * Assigning source, mask, maskedBitmap or multilayerBitmap queues the replaced bitmap for
 * recycling on a single background thread. Face detection stores its result in faceDetectState and
 * reports it through a callback. Preview callbacks are posted to the main looper. onCleared stops
 * the executor and recycles the current bitmaps, so the setters must not run after it.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import com.pellano.besticky.database.data.FacePose
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.render.layers.ExtLayer
import com.pellano.besticky.ui.screen_create_sticker.preview.PreviewManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CreateStickerViewModel : ViewModel() {

    val previewManger = PreviewManager
    /**
     * One worker thread runs recycle jobs one at a time, in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val id = "id: " +  System.currentTimeMillis()
    @Volatile
    var source = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)
            set(value) {
            // Assigning the same bitmap again skips recycling; without this check the live bitmap
            // would be freed.
            if (field != value) cleanBitmap(field)
            field = value
        }

    @Volatile
    var mask = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)
        set(value) {
            if (field != value) cleanBitmap(field)
            field = value
        }

    @Volatile
    var maskedBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)
        set(value) {
            if (field != value) cleanBitmap(field)
            field = value
        }

    @Volatile
    var multilayerBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)
        set(value) {
            if (field != value) cleanBitmap(field)
            field = value
        }

    @Volatile
      var previewBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)

    // Recycles the replaced bitmap off the calling thread
    fun cleanBitmap(bmp : Bitmap?){
        // Nothing is queued when the bitmap is null or already recycled. After executor.shutdown()
        // in onCleared, submit would reject new jobs.
        if (bmp != null && !bmp.isRecycled) executor.submit(Runnable { bmp.recycle() })
    }

    enum class FaceDetectState{ UNDEFINED, IN_PROCESS, FACE_EXIST, NO_FACE}

    val otherLayers = LinkedHashSet<ExtLayer>()

    var stickerEmoji : String? = null

    var borderColor: Int = Color.WHITE
    var borderSize : Int = 7

    @Volatile
    var faceDetectState = FaceDetectState.UNDEFINED

    val multiLayerList = ArrayList<Bitmap>()
    val handlerUpdate = Handler(Looper.getMainLooper())

    fun init() {
      previewManger.init(multilayerBitmap)
    }

    fun createStickerPreview(sticker: Bitmap, callback: () -> Unit) {
        // Draws the border with the current borderColor and borderSize. It then marks the renderer
        // SUCCESS before the callback runs.
        previewBitmap = RenderOld.makeBorder(sticker, borderColor, borderSize)
        RenderOld.getInstance().setState(RenderOld.StateType.SUCCESS)

        // The callback goes through the main looper, so it runs on the UI thread after the current
        // message has finished.
        Handler(Looper.getMainLooper()).post {
            callback()
        }
    }

    override fun onCleared() {
        executor.shutdown()
        otherLayers.clear()
        source?.recycle()
        mask?.recycle()

        maskedBitmap?.recycle()
        multilayerBitmap?.recycle()
        previewBitmap?.recycle()
    }

    /**
     * The task holds its callback weakly, so the model keeps it alive while detection runs.
     */
    private var faceDetectCallback: ((FacePose?) -> Unit)? = null

    fun startDetectingFace(bitmap: Bitmap, callback: (FaceDetectState) -> (Unit), extraHandlerForFaceDetect : Handler) {

        // If the task's weak reference is already empty, the else branch reports UNDEFINED and the
        // state stays IN_PROCESS.
        faceDetectState = FaceDetectState.IN_PROCESS

        // Turns the detector's pose into a state: a non-null pose gives FACE_EXIST and null gives
        // NO_FACE. It stores the state first, then forwards it.
        faceDetectCallback = {
            faceDetectState = if (it != null) FaceDetectState.FACE_EXIST else FaceDetectState.NO_FACE
            callback(faceDetectState)

        }
        FaceDetectTask(bitmap, faceDetectCallback!!, extraHandlerForFaceDetect).apply {
            if (container.get() != null){
                start()
            }
            else {
                Log.e("TAG", "WEAK REF ERROR TRY TO RESTORE")
                callback (FaceDetectState.UNDEFINED)
            }
        }
    }

    fun updatePreview(callback: RenderOld.OnPreviewCallback?){
        // Renders from the preview manager and the current multilayerBitmap. The callback is
        // optional, and a null callback means the post does nothing.
        previewBitmap = RenderOld.makeBorder(previewManger, multilayerBitmap, borderColor, borderSize)

        handlerUpdate.post {
            callback?.onPreviewUpdated()
        }
    }
}
