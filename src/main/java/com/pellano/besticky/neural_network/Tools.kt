package com.pellano.besticky.neural_network

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Output is planar: every red value, then every green, then every blue, each as (channel - mean) /
 * std. The defaults map 0..255 to 0..1.
 */
fun bitmapToByteBuffer(bitmapIn: Bitmap, width: Int, height: Int, mean: Float = 0.0f,
                       std: Float = 255.0f): ByteBuffer {
    val bitmap = ImageUtils.scaleBitmapAndKeepRatio(bitmapIn, width, height)
    // Four bytes per float and three channels, so a 224x224 input takes 224*224*3*4 = 602,112
    // bytes.
    val inputImage = ByteBuffer.allocateDirect( 1 * width * height * 3 * 4)
    inputImage.order(ByteOrder.nativeOrder())
    inputImage.rewind()

    val intValues = IntArray(width * height)
    bitmap.getPixels(intValues, 0, width, 0, 0, width, height)

    var pixel = 0
    // Convert the image to floating point, one channel plane after another.
    for (y in 0..height - 1) {
        for (x in 0..width - 1) {
            val value = intValues[pixel++]
            // Normalize the red channel with the given mean and std.
            inputImage.putFloat(((value shr 16 and 0xFF) - mean) / std)
        }
    }
    pixel = 0
    for (y in 0..height - 1) {
        for (x in 0..width - 1) {
            val value = intValues[pixel++]
            // Normalize the green channel with the given mean and std.
            inputImage.putFloat(((value shr 8 and 0xFF) - mean) / std)
        }
    }
    pixel = 0
    for (y in 0..height - 1) {
        for (x in 0..width - 1) {
            val value = intValues[pixel++]
            // Normalize the blue channel with the given mean and std.
            inputImage.putFloat(((value and 0xFF) - mean) / std)
        }
    }
    // Rewind so the reader starts at the first red float, not at the end.
    inputImage.rewind()
    return inputImage
}
