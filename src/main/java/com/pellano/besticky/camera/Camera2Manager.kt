/*
 * Drives one camera through a fixed chain: onStart starts a saving thread and watches the texture;
 * openCamera reads sizes, sets the view transform and asks for the device; onOpened builds the
 * preview session; onConfigured stores it and starts the repeating request through updatePreview.
 * takePicture sends one still capture into the ImageReader, whose listener writes the JPEG on the
 * saving thread and posts the result back. openNumber, cameraOpening and started together let
 * callbacks that belong to a closed or replaced open be recognised and dropped. photoFile links
 * takePicture to the image listener and marks a still in flight.
 */
package com.pellano.besticky.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.Face
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Runs one camera through camera2: the preview goes to [textureView] while the manager is
 * started, and takePicture writes a JPEG still into the given file. Every callback comes on the
 * main thread.
 */
class Camera2Manager(
    context: Context,
    private val textureView: AutoFitTextureView,
    private var cameraType: Camera2Helper.CAMERA_TYPE,
    private val onCameraSwitchListener: OnCameraSwitchListener
) {

    /**
     * Gets the written file, or null when the still could not be taken or written.
     */
    fun interface OnSavedFileListener {
        fun onSaved(file: File?)
    }

    /**
     * Gets the faces found in each preview frame, with the sensor area their bounds refer to.
     */
    fun interface OnCameraFaceDetectListener {
        fun onFaceDetect(faces: Array<Face>, activeArraySize: Rect?)
    }

    fun interface OnCameraSwitchListener {
        fun onCameraSwitched(cameraType: Camera2Helper.CAMERA_TYPE)
    }

    companion object {
        private const val TAG = "Camera2Manager"
        /**
         * Caps on the preview size; setUpCameraOutputs also clips them to the display's pixel
         * size.
         */
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1080
    }

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Camera, session and capture callbacks and all listener notifications go through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    var currentFlashMode: Camera2Helper.FLASH_MODE = Camera2Helper.FLASH_MODE.OFF
        private set

    private var onSavedFileListener: OnSavedFileListener? = null
    private var faceDetectListener: OnCameraFaceDetectListener? = null
    private var previewTransformationEndListener: (() -> Unit)? = null

    /**
     * Set by onStart and cleared by onStop; openCamera and onOpened do nothing while it is false.
     */
    private var started = false
    // Each open gets a new number; a device that opens after a close or a newer open is dropped.
    private var openNumber = 0
    /**
     * True from the open request until onOpened, a drop or closeCamera; it blocks a second open
     * while one is pending.
     */
    private var cameraOpening = false
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Kept so updatePreview can rebuild the repeating request after a flash change; null until a
     * preview session is made.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var imageReader: ImageReader? = null
    /**
     * In the sensor's orientation; configureTransform and createCameraPreviewSession return early
     * while it is null.
     */
    private var previewSize: Size? = null
    private var sensorOrientation = 0
    private var flashSupported = false
    private var faceDetectMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF
    private var activeArraySize: Rect? = null

    // The file of the still being taken; the saving thread reads it.
    @Volatile
    private var photoFile: File? = null
    /**
     * Made in onStart so the ImageReader callback and the file writing run off the main thread.
     */
    private var savingThread: HandlerThread? = null
    private var savingHandler: Handler? = null

    fun setOnSavedFileListener(listener: OnSavedFileListener?) {
        onSavedFileListener = listener
    }

    fun setFaceDetectListener(listener: OnCameraFaceDetectListener?) {
        faceDetectListener = listener
    }

    /**
     * [listener] runs each time the preview has got its size and transform.
     */
    fun setPreviewTransformationEndListener(listener: () -> Unit) {
        previewTransformationEndListener = listener
    }

    /**
     * Only availability and resizing matter here; returning true lets the texture be released when
     * destroyed.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    /**
     * Opens the camera and starts the preview, at once if the texture is ready or else as soon as
     * it is.
     */
    fun onStart() {
        // Guard so a repeated onStart does not start a second saving thread.
        if (started) return
        started = true
        savingThread = HandlerThread("CameraSaving").also {
            it.start()
            savingHandler = Handler(it.looper)
        }
        // The listener covers a texture that is not ready yet; one that is already available is
        // opened directly below.
        textureView.surfaceTextureListener = surfaceTextureListener
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
        }
    }

    /**
     * Closes the camera. A second call does nothing.
     */
    fun onStop() {
        if (!started) return
        started = false
        // closeCamera raises openNumber first, so a device still opening is closed as soon as it
        // arrives.
        closeCamera()
        // quitSafely lets an image write already queued finish before the thread ends.
        savingThread?.quitSafely()
        savingThread = null
        savingHandler = null
    }

    fun switchCameraTo(cameraType: Camera2Helper.CAMERA_TYPE) {
        // Stored even while stopped, so the next onStart opens this camera; the switch listener is
        // told either way.
        this.cameraType = cameraType
        if (started) {
            closeCamera()
            if (textureView.isAvailable) {
                openCamera(textureView.width, textureView.height)
            }
        }
        onCameraSwitchListener.onCameraSwitched(cameraType)
    }

    fun setFlashMode(flashMode: Camera2Helper.FLASH_MODE) {
        currentFlashMode = flashMode
        // Without a session this only records the mode; onConfigured applies it once the preview
        // starts.
        updatePreview()
    }

    /**
     * Takes a still into [file]. The saved-file listener gets the file once it is written, or null
     * when there is no open camera, another still is still being taken, or the capture fails.
     */
    fun takePicture(file: File) {
        val device = cameraDevice
        val session = captureSession
        val reader = imageReader
        // Failures are posted, not called directly, so the listener always runs later on the main
        // thread.
        if (device == null || session == null || reader == null) {
            mainHandler.post { onSavedFileListener?.onSaved(null) }
            return
        }
        // photoFile stays non-null while a still is in flight; the image listener, a capture
        // failure or closeCamera clears it.
        if (photoFile != null) {
            mainHandler.post { onSavedFileListener?.onSaved(null) }
            return
        }
        photoFile = file
        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            builder.addTarget(reader.surface)
            // A still request starts from its own template, so focus, flash and orientation are
            // set here rather than taken from the preview builder.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            Camera2Helper.applyFlashMode(builder, currentFlashMode, flashSupported)
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
            session.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    // Clearing the file lets the next takePicture go ahead; a late image for this
                    // capture then finds no file and is not written.
                    photoFile = null
                    onSavedFileListener?.onSaved(null)
                }
            }, mainHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "takePicture", e)
            photoFile = null
            mainHandler.post { onSavedFileListener?.onSaved(null) }
        }
    }

    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val file = photoFile
        photoFile = null
        var savedFile: File? = null
        try {
            // use closes the image, freeing a slot in the reader, which holds at most two; an
            // image with no file waiting is closed unwritten.
            reader.acquireNextImage()?.use { image ->
                if (file != null) {
                    // A JPEG image has a single plane holding the whole compressed file, so its
                    // bytes are written out as they are.
                    val buffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    FileOutputStream(file).use { it.write(bytes) }
                    savedFile = file
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "saving the still", e)
        }
        // Nothing is posted when no still was awaited, e.g. after closeCamera cleared the file.
        if (file != null) {
            mainHandler.post { onSavedFileListener?.onSaved(savedFile) }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {
        // Only one device or open request at a time, and never while stopped.
        if (!started || cameraOpening || cameraDevice != null) return
        try {
            // With no camera at all the manager stays started but shows no preview.
            val cameraId = Camera2Helper.getCameraId(cameraManager, cameraType) ?: return
            // Sizes must be known first, since configureTransform returns early without
            // previewSize.
            setUpCameraOutputs(cameraId, width, height)
            configureTransform(width, height)
            cameraOpening = true
            // The incremented number tags this request's callbacks so later ones can tell whether
            // they are stale.
            cameraManager.openCamera(cameraId, stateCallback(++openNumber), mainHandler)
        } catch (e: CameraAccessException) {
            cameraOpening = false
            Log.e(TAG, "openCamera", e)
        } catch (e: SecurityException) {
            cameraOpening = false
            Log.e(TAG, "openCamera", e)
        }
    }

    /**
     * Each callback compares its own number with openNumber: e.g. open #3, then closeCamera raises
     * openNumber to 4, so the device from #3 is closed in onOpened.
     */
    private fun stateCallback(number: Int) = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            if (number != openNumber || !started) {
                camera.close()
                return
            }
            cameraOpening = false
            cameraDevice = camera
            createCameraPreviewSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            dropCamera(number, camera)
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(TAG, "camera error $error")
            dropCamera(number, camera)
        }
    }

    /**
     * The device is always closed, but state is only changed for the current open, so a stale
     * callback cannot clear a newer camera.
     */
    private fun dropCamera(number: Int, camera: CameraDevice) {
        camera.close()
        if (number != openNumber) return
        cameraOpening = false
        if (cameraDevice === camera) {
            cameraDevice = null
            // The session belonged to this device; the image reader stays until the next
            // setUpCameraOutputs replaces it.
            captureSession = null
        }
    }

    private fun closeCamera() {
        // Raising the number first makes every pending open callback stale.
        openNumber++
        cameraOpening = false
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        // A still in flight is abandoned; if its image still arrives it is not written and no
        // result is posted.
        photoFile = null
        previewRequestBuilder = null
    }

    /**
     * Reads the camera's sizes: the largest JPEG size for stills, and a preview size of the same
     * ratio that fits the view, which the view then takes on.
     */
    private fun setUpCameraOutputs(cameraId: String, width: Int, height: Int) {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Stills use the largest JPEG size by area; if the camera lists none, 1920×1080 is
        // assumed.
        val largest = map?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width.toLong() * it.height }
            ?: Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
        imageReader?.close()
        // Up to two images can be held at once; the listener runs on the saving thread.
        imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 2).apply {
            setOnImageAvailableListener(onImageAvailableListener, savingHandler)
        }

        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val faceModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)
        // Simple face detection is used when offered; otherwise it stays off and
        // previewCaptureCallback ignores results.
        faceDetectMode = if (faceModes?.contains(CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE) == true) {
            CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
        } else {
            CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF
        }

        // Sizes are given in the sensor's orientation, which is usually a quarter turn from the
        // display's; then the view's sides are swapped to compare them.
        val displayRotation = textureView.display?.rotation ?: Surface.ROTATION_0
        val swappedDimensions = when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> sensorOrientation == 90 || sensorOrientation == 270
            else -> sensorOrientation == 0 || sensorOrientation == 180
        }
        val metrics = textureView.resources.displayMetrics
        // E.g. a display at ROTATION_0 with the sensor at 90: a 1080×1920 view is compared as
        // 1920×1080.
        val rotatedWidth = if (swappedDimensions) height else width
        val rotatedHeight = if (swappedDimensions) width else height
        val maxWidth = min(if (swappedDimensions) metrics.heightPixels else metrics.widthPixels, MAX_PREVIEW_WIDTH)
        val maxHeight = min(if (swappedDimensions) metrics.widthPixels else metrics.heightPixels, MAX_PREVIEW_HEIGHT)

        val choices = map?.getOutputSizes(SurfaceTexture::class.java)
        val size = if (choices.isNullOrEmpty()) {
            largest
        } else {
            // The largest JPEG size gives the ratio, so the preview has the same framing as the
            // stills.
            Camera2Helper.chooseOptimalSize(choices, rotatedWidth, rotatedHeight, maxWidth, maxHeight, largest)
        }
        previewSize = size

        // previewSize is in sensor orientation, so in portrait its sides are swapped: 1440×1080
        // sets a 1080:1440 view.
        if (textureView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(size.width, size.height)
        } else {
            textureView.setAspectRatio(size.height, size.width)
        }
    }

    /**
     * Turns the preview to match the display's rotation; then tells the transformation listener,
     * once the view has been laid out at its new size.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val size = previewSize ?: return
        val rotation = textureView.display?.rotation ?: Surface.ROTATION_0
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Sides are swapped because the buffer is in the sensor's orientation while the view is in
        // the display's.
        val bufferRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // Scales so the buffer covers the view on both axes, cropping rather than leaving
            // bars.
            val scale = max(viewHeight.toFloat() / size.height, viewWidth.toFloat() / size.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this turns by -90 or +90 degrees.
            matrix.postRotate(90f * (rotation - 2), centerX, centerY)
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180f, centerX, centerY)
        }
        textureView.setTransform(matrix)
        // Posted so the listener runs after the view has taken on its new layout.
        previewTransformationEndListener?.let { listener -> textureView.post { listener() } }
    }

    private fun createCameraPreviewSession() {
        val device = cameraDevice ?: return
        val texture = textureView.surfaceTexture ?: return
        val size = previewSize ?: return
        val reader = imageReader ?: return
        try {
            // The texture's buffers must have the preview size before the Surface is made from it.
            texture.setDefaultBufferSize(size.width, size.height)
            val surface = Surface(texture)
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            previewRequestBuilder = builder
            // Both the preview surface and the still reader are outputs, so takePicture captures
            // into this same session.
            @Suppress("DEPRECATION")
            device.createCaptureSession(listOf(surface, reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have been closed or switched while the session was made.
                    if (cameraDevice !== device) {
                        session.close()
                        return
                    }
                    captureSession = session
                    // Set once the session exists; this builder then serves every later
                    // updatePreview.
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode)
                    updatePreview()
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    // Only logged: no session is stored, so updatePreview and takePicture find
                    // none.
                    Log.e(TAG, "preview session configuration failed")
                }
            }, mainHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "createCameraPreviewSession", e)
        }
    }

    /**
     * (Re)starts the repeating preview request with the current flash mode.
     */
    private fun updatePreview() {
        val session = captureSession ?: return
        val builder = previewRequestBuilder ?: return
        Camera2Helper.applyFlashMode(builder, currentFlashMode, flashSupported)
        try {
            // Replaces any earlier repeating request; failures from a closed session are only
            // logged.
            session.setRepeatingRequest(builder.build(), previewCaptureCallback, mainHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "updatePreview", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "updatePreview", e)
        }
    }

    private val previewCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            // Skipped when the camera offers no simple face detection.
            if (faceDetectMode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF) return
            val faces = result.get(CaptureResult.STATISTICS_FACES) ?: return
            faceDetectListener?.onFaceDetect(faces, activeArraySize)
        }
    }

    /**
     * The still's turn for the display's rotation: the sensor's angle, less the display's turn
     * for a back camera, plus it for a front one.
     */
    private fun jpegOrientation(): Int {
        val displayDegrees = when (textureView.display?.rotation ?: Surface.ROTATION_0) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // E.g. a back camera with the sensor at 90 on a display at ROTATION_90 gives (90 - 90 +
        // 360) % 360 = 0; a front one at 270 gives (270 + 90) % 360 = 0.
        return if (cameraType == Camera2Helper.CAMERA_TYPE.FRONT) {
            (sensorOrientation + displayDegrees) % 360
        } else {
            (sensorOrientation - displayDegrees + 360) % 360
        }
    }
}
