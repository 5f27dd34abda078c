/*
 * Runs ML Kit face detection on a downscaled copy of a bitmap and stores the largest face's eye
 * and mouth positions as a FacePose. Positions are fractions of the image width and height. The
 * caller waits on the latch, and run() counts it down in finally on every path. When detection
 * fails or finds nothing, nnFacePose stays null. Tasks.await blocks for up to 60 seconds, so run()
 * must execute off the main thread.
 */
package com.pellano.besticky.render

import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import com.pellano.besticky.database.data.FacePose
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.min

internal class FaceDetectTask(val srcBitmap: Bitmap, private val latch: CountDownLatch) : Runnable {

    private val vOptionsFast = FaceDetectorOptions.Builder().build()
    var nnFacePose: FacePose? = null

    override fun run() {
        try {
            val facePose = FacePose()
            // scale so that the shorter side becomes 256 px
            val coefSide = 256f / min(srcBitmap.width, srcBitmap.height)
            // Example: a 1024x768 source gives coefSide 256/768 ≈ 0.333, so the scaled bitmap is
            // 341x256.
            val scaledBitmap = Bitmap.createScaledBitmap(
                    srcBitmap,
                    (srcBitmap.width * coefSide).toInt(),
                    (srcBitmap.height * coefSide).toInt(),
                    true)

            // Rotation 0 means the bitmap is analysed in the orientation it already has.
            val processedImage = InputImage.fromBitmap(scaledBitmap, 0)

            val detector = FaceDetection.getClient(vOptionsFast)
            val detectorTask = detector.process(processedImage)

            try {
                // Each failure returns early. The outer finally still releases the latch, and the
                // inner finally closes the detector whether or not the wait succeeded.
                Tasks.await(detectorTask, 60, TimeUnit.SECONDS)
            } catch (e: ExecutionException) {
                Log.e("_TAGGG_", "ExecutionException", e)
                return
            } catch (e: InterruptedException) {
                Log.e("_TAGGG_", "InterruptedException", e)
                return
            } catch (e: TimeoutException) {
                Log.e("_TAGGG_", "TimeoutException", e)
                return
            } finally {
                detector.close()
            }

            if (!detectorTask.isSuccessful) {
                Log.e("_TAGGG_", "faces not found (task is not successful)")
                return
            }

            val faces = detectorTask.result
            if (faces.isNullOrEmpty()) {
                Log.e("_TAGGG_", "faces not found (faces list is NULL or EMPTY)")
                return
            }

            // Picks the face with the largest bounding-box area. A 100x120 box (12000) wins over
            // an 80x80 box (6400).
            val face = faces
                    .sortedByDescending { it.boundingBox.height() * it.boundingBox.width() }
                    .first()

            // landmark face in "bitmap" coordinates
            face.getLandmark(FaceLandmark.LEFT_EYE)?.position?.let { leftEye ->
                facePose.leftEye.set(leftEye.x / scaledBitmap.width, leftEye.y / scaledBitmap.height)
            }
            face.getLandmark(FaceLandmark.RIGHT_EYE)?.position?.let { rightEye ->
                facePose.rightEye.set(rightEye.x / scaledBitmap.width, rightEye.y / scaledBitmap.height)
            }

            // A mouth landmark that is not found stays at (0,0) and still counts in the average of
            // three. Example: left (100,200), right (160,200) and no bottom give x = 260/3 ≈ 86.7
            // before normalising.
            val mouthPosition = PointF(0f, 0f)
            val mouthLeftPos = PointF(0f, 0f)
            val mouthRightPos = PointF(0f, 0f)
            val mouthBottomPos = PointF(0f, 0f)
            face.getLandmark(FaceLandmark.MOUTH_LEFT)?.position?.let { mouthLeftPos.set(it.x, it.y) }
            face.getLandmark(FaceLandmark.MOUTH_RIGHT)?.position?.let { mouthRightPos.set(it.x, it.y) }
            face.getLandmark(FaceLandmark.MOUTH_BOTTOM)?.position?.let { mouthBottomPos.set(it.x, it.y) }
            mouthPosition.set((mouthLeftPos.x + mouthRightPos.x + mouthBottomPos.x) / 3f / scaledBitmap.width,
                    (mouthLeftPos.y + mouthRightPos.y + mouthBottomPos.y) / 3f / scaledBitmap.height)
            facePose.mouth.set(mouthPosition.x, mouthPosition.y)
            // Assigned only here, after every step succeeded.
            nnFacePose = facePose

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            latch.countDown()
        }
    }
}
