/*
 * Builds one TF-Lite interpreter at construction, from the model asset read into a direct buffer
 * and optionally with a GPU delegate. It also allocates one output buffer that every execute()
 * call reuses. execute() runs the interpreter on the converted bitmap and turns each pixel's class
 * scores into a colour mask plus a map of the classes found. close() releases the interpreter and
 * then any delegate, so it must be the last call.
 */
package com.pellano.besticky.neural_network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runs the TF-Lite DeepLab model (257x257, 21 PASCAL VOC classes) on a bitmap. The result's mask
 * is 257x257: transparent where the model sees background, a class colour at alpha 128 elsewhere.
 */
class ImageSegmentationModelExecutor(context: Context, private var useGPU: Boolean = false) {
    private var gpuDelegate: GpuDelegate? = null
    private val segmentationMasks: ByteBuffer
    private val interpreter: Interpreter

    init {
        interpreter = getInterpreter(context, imageSegmentationModel, useGPU)
        // One 4-byte float per class per pixel: 1 × 257 × 257 × 21 × 4 = 5,548,116 bytes, in
        // native byte order.
        segmentationMasks = ByteBuffer.allocateDirect(1 * imageSize * imageSize * NUM_CLASSES * 4)
        segmentationMasks.order(ByteOrder.nativeOrder())
    }

    fun execute(data: Bitmap): ModelExecutionResult {
        val contentArray = bitmapToByteBuffer(data, imageSize, imageSize, IMAGE_MEAN, IMAGE_STD)
        // Rewinding makes each run write from the start of the shared buffer.
        segmentationMasks.rewind()
        interpreter.run(contentArray, segmentationMasks)
        return convertBytebufferMaskToBitmap(segmentationMasks, imageSize, imageSize)
    }

    private fun getInterpreter(context: Context, modelName: String, useGpu: Boolean): Interpreter {
        val tfliteOptions = Interpreter.Options()
        tfliteOptions.setNumThreads(numberThreads)
        if (useGpu) {
            // Kept in a field so that close() can release it after the interpreter.
            gpuDelegate = GpuDelegate()
            tfliteOptions.addDelegate(gpuDelegate)
        }
        return Interpreter(loadModelFile(context, modelName), tfliteOptions)
    }

    private fun loadModelFile(context: Context, modelFile: String): ByteBuffer {
        val bytes = context.assets.open(modelFile).use { it.readBytes() }
        // The model bytes are copied into a direct buffer and rewound, so the interpreter reads
        // from position 0.
        val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buffer.put(bytes)
        buffer.rewind()
        return buffer
    }

    /**
     * Each pixel takes the class with the highest score.
     */
    private fun convertBytebufferMaskToBitmap(inputBuffer: ByteBuffer, imageWidth: Int, imageHeight: Int): ModelExecutionResult {
        val pixels = IntArray(imageWidth * imageHeight)
        val itemsFound = HashMap<String, Int>()
        inputBuffer.rewind()
        // Scores are pixel-major: pixel i's 21 class scores sit at indices i * 21 through i * 21 +
        // 20.
        val scores = inputBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        for (i in pixels.indices) {
            var maxVal = 0f
            var maxClass = 0
            for (c in 0 until NUM_CLASSES) {
                val value = scores.get(i * NUM_CLASSES + c)
                // c == 0 seeds the maximum with the first score, so a class is picked even when
                // every score is negative. The strict > keeps the lower class on ties.
                if (c == 0 || value > maxVal) {
                    maxVal = value
                    maxClass = c
                }
            }
            pixels[i] = segmentColors[maxClass]
            // Records every class that wins at least one pixel, background included, keyed by
            // label.
            itemsFound[labelsArrays[maxClass]] = segmentColors[maxClass]
        }
        val maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        maskBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight)
        return ModelExecutionResult(maskBitmap, itemsFound)
    }

    fun close() {
        interpreter.close()
        gpuDelegate?.close()
    }

    companion object {
        private const val imageSegmentationModel = "deeplabv3_257_mv_gpu.tflite"
        private const val imageSize = 257
        const val NUM_CLASSES = 21
        private const val IMAGE_MEAN = 128.0f
        private const val IMAGE_STD = 128.0f
        private const val numberThreads = 4

        /**
         * Index i names class i of the model output, in step with segmentColors.
         */
        val labelsArrays = arrayOf(
            "background", "aeroplane", "bicycle", "bird", "boat", "bottle", "bus",
            "car", "cat", "chair", "cow", "dining table", "dog", "horse", "motorbike",
            "person", "potted plant", "sheep", "sofa", "train", "tv"
        )

        /**
         * Class 0 (background) is transparent; the others get distinct hues at alpha 128.
         */
        val segmentColors = IntArray(NUM_CLASSES) { c ->
            if (c == 0) Color.TRANSPARENT
            else Color.HSVToColor(128, floatArrayOf(c * 360f / NUM_CLASSES, 1f, 1f))
        }
    }
}
