/*
 * Loads images from a URI with size and EXIF handling, finds the largest face's eye positions with
 * ML Kit, inverts 3x3 graphics matrices, and cuts content out with mask bitmaps. detectFace blocks
 * while detection runs and hands face choice to processFaceList; it returns eye coordinates in the
 * input bitmap's own pixel space. invertMatrix relies on getVal and setVal, which index the
 * row-major nine-float array that Matrix.getValues fills. maskOverlayBitmap and simpleApplyMask
 * share one pattern: build a transparent ARGB_8888 bitmap, draw the mask through a paint shaded
 * with the content, then release intermediates that are not the caller's own bitmaps.
 * makeCroppedBitmap supplies the crops.
 */
package com.pellano.besticky.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import com.pellano.besticky.database.data.FacePose
import com.pellano.besticky.database.data.Position
import com.pellano.besticky.utilities.BitmapUtils
import com.pellano.besticky.utilities.FileUtils
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Blocks the calling thread until detection finishes or 60 seconds pass. Returns null on timeout,
 * on task failure, when there are no faces, or when the chosen face has no eye landmarks.
 */
fun detectFace(bitmap: Bitmap): FacePose? {
    // detection runs on a copy whose shorter side is 360 px
    val detectionScale = 360f / Math.min(bitmap.width, bitmap.height)

    // Example: a 1080x1920 bitmap gives detectionScale 1/3, so detection runs on a 360x640 copy.
    val inputBitmap = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * detectionScale).toInt(),
        (bitmap.height * detectionScale).toInt(),
        true
    )

    val options = FaceDetectorOptions.Builder()
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .build()
    val image = InputImage.fromBitmap(inputBitmap, 0)

    val detector = FaceDetection.getClient(options)

    val task: Task<List<Face>> = detector.process(image)

    try {
        // Tasks.await throws on the main thread, on timeout and on task failure, and each of these
        // ends in null; finally closes the detector on every path.
        Tasks.await(task, 60, TimeUnit.SECONDS)
    } catch (e: Exception) {
        return null
    } finally {
        detector.close()
    }

    if (!task.isSuccessful) {
        return null
    }

    val faces = task.result

    val faceProcessResult = processFaceList(faces) ?: return null

    // map the eye positions back to the original bitmap size
    val restoreScale = Math.min(bitmap.width, bitmap.height) / 360f
    // restoreScale is the reciprocal of detectionScale; in the 1080x1920 example it is 3, so an
    // eye at (100, 200) becomes (300, 600).
    faceProcessResult.leftEye?.let {
        it.x *= restoreScale
        it.y *= restoreScale
    }

    faceProcessResult.rightEye?.let {
        it.x *= restoreScale
        it.y *= restoreScale
    }

    return faceProcessResult
}

/**
 * Keeps the face with the largest bounding-box area. Equal areas go to the later face, because
 * only strictly smaller faces are skipped. An empty list returns null.
 */
fun processFaceList(faces: List<Face>): FacePose? {
    var currentFacePose: FacePose? = null
    var currentFaceSize = 0

    for (face in faces) {
        val currFaceSize = face.boundingBox.width() * face.boundingBox.height()

        if (currFaceSize < currentFaceSize) {
            continue
        }

        currentFacePose = FacePose()
        currentFaceSize = currFaceSize

        val leftEye =
            face.getLandmark(FaceLandmark.LEFT_EYE);
        leftEye?.apply {
            currentFacePose.leftEye = Position(leftEye.position.x, leftEye.position.y)
        }

        val rightEye =
            face.getLandmark(FaceLandmark.RIGHT_EYE);
        rightEye?.apply {
            currentFacePose.rightEye = Position(rightEye.position.x, rightEye.position.y)
        }

        // A winning face with neither eye clears the result, yet its area stays as the bar, so
        // later smaller faces are still skipped.
        if (leftEye == null && rightEye == null) {
            currentFacePose = null
        }
    }

    return currentFacePose
}

/**
 * Row-major index into a Matrix.getValues array: column 2, row 0 is index 2, the x translation.
 */
fun FloatArray.getVal(columnIndex: Int, rowIndex: Int): Float {
    return this[rowIndex * 3 + columnIndex]
}

fun FloatArray.setVal(columnIndex: Int, rowIndex: Int, value: Float) {
    this[rowIndex * 3 + columnIndex] = value
}

fun invertMatrix(matrix: Matrix): Matrix {

    val inverseMatrix = Matrix()
    val valuesMatrix = FloatArray(9)
    val valuesInverseMatrix = FloatArray(9)

    matrix.getValues(valuesMatrix)
    // A new Matrix is identity, so this seeds the inverse working values with identity.
    inverseMatrix.getValues(valuesInverseMatrix)

    // Gauss-Jordan elimination using column operations
    for (column: Int in 0..2) {
        if (valuesMatrix.getVal(column, column) == 0f) {
            // Swap in a later column whose entry in this row is non-zero.
            for (swapColumn: Int in column + 1..2) {
                if (valuesMatrix.getVal(swapColumn, column) != 0f) {
                    for (rowIndex: Int in 0..2) {
                        val value = valuesMatrix.getVal(column, rowIndex)
                        valuesMatrix.setVal(column, rowIndex, valuesMatrix.getVal(swapColumn, rowIndex))
                        valuesMatrix.setVal(swapColumn, rowIndex, value)
                        val inverseValue = valuesInverseMatrix.getVal(column, rowIndex)
                        valuesInverseMatrix.setVal(column, rowIndex, valuesInverseMatrix.getVal(swapColumn, rowIndex))
                        valuesInverseMatrix.setVal(swapColumn, rowIndex, inverseValue)
                    }
                    break
                }
            }
        }
        val diagonal = valuesMatrix.getVal(column, column)
        // Dividing the pivot column by its diagonal makes that entry 1. A zero diagonal that no
        // swap could fix is left unchanged.
        if (diagonal != 1f) {
            if (diagonal != 0f) {
                for (rowIndex: Int in 0..2) {
                    valuesMatrix.setVal(column, rowIndex, valuesMatrix.getVal(column, rowIndex) / diagonal)
                    valuesInverseMatrix.setVal(
                        column,
                        rowIndex,
                        valuesInverseMatrix.getVal(column, rowIndex) / diagonal
                    )
                }
            }
        }

        val pivot = valuesMatrix.getVal(column, column)
        for (columnIndex: Int in 0..2) {
            if (columnIndex == column) {
                continue
            }

            // The multiplier is this column's entry in the pivot row, so subtracting multiplier
            // times the pivot column zeroes that entry.
            val columnMultiplier = valuesMatrix.getVal(columnIndex, column) / pivot
            for (rowIndex: Int in 0..2) {
                valuesMatrix.setVal(columnIndex, rowIndex, valuesMatrix.getVal(columnIndex, rowIndex) - columnMultiplier * valuesMatrix.getVal(column, rowIndex))
                valuesInverseMatrix.setVal(
                    columnIndex,
                    rowIndex,
                    valuesInverseMatrix.getVal(columnIndex, rowIndex) - columnMultiplier * valuesInverseMatrix.getVal(column, rowIndex)
                )
            }
        }
    }

    inverseMatrix.setValues(valuesInverseMatrix)

    return inverseMatrix
}

/**
 * Opens three separate streams (bounds, EXIF, pixels) because each read consumes its stream. Only
 * FileNotFoundException becomes null; other exceptions propagate to the caller.
 */
fun loadSource(context: Context, uri: Uri, config: Bitmap.Config = Bitmap.Config.RGB_565): Bitmap? {
    return try {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // we need to get the size of the image
        FileUtils.getStreamFromUri(
            context,
            uri
        ).use { BitmapFactory.decodeStream(it, null, options) }

        val maxSize = max(options.outWidth, options.outHeight)

        val displayMetrics = context.resources.displayMetrics
        // Example: a 1080x2400 screen gives 2880, so a 4000x3000 image decodes at a scale of
        // 2880/4000, about 2880x2160.
        val shrinkThreshSize = (max(displayMetrics.widthPixels, displayMetrics.heightPixels) * 1.2f).toInt()

        val newOptions = BitmapFactory.Options()
        if (shrinkThreshSize < maxSize) {
            // scale the decoded image down from maxSize to shrinkThreshSize
            newOptions.inDensity = maxSize
            newOptions.inTargetDensity = shrinkThreshSize
            newOptions.inScaled = true
        }
        newOptions.inPreferredConfig = config
        newOptions.inMutable = true

        val orientation = FileUtils.getStreamFromUri(
            context,
            uri
        ).use {
            BitmapUtils.getExifOrientation(it)
        }

        FileUtils.getStreamFromUri(
            context,
            uri
        ).use {
            // This return null exits loadSource itself, because use is inline.
            val bitmapImage = BitmapFactory.decodeStream(it, null, newOptions) ?: return null
            val rotatedImage = BitmapUtils.rotateBitmap(bitmapImage, orientation)
            // The unrotated decode is recycled only when rotation produced a new bitmap.
            if (bitmapImage != rotatedImage) {
                bitmapImage.recycle()
            }
            rotatedImage
        }
    } catch (e: FileNotFoundException) {
        null
    }
}

/**
 * cropRect is given in fractions of the source size. Overflow past the right or bottom edge shifts
 * the origin back, and a negative origin is clipped by shrinking the size. Example: width 100,
 * left 0.5 and width 0.51 give x 50 and w 51, shifted to x 49.
 */
fun makeCroppedBitmap(
    source: Bitmap,
    cropRect: RectF
): Bitmap {
    var maskCroppedWidth = (cropRect.width() * source.width).roundToInt()
    var maskCroppedHeight = (cropRect.height() * source.height).roundToInt()

    var maskCroppedX = (cropRect.left * source.width).roundToInt()
    var maskCroppedY = (cropRect.top * source.height).roundToInt()

    // this is just in case when the crop is requested outside of the area - like 1 pixel more
    if (maskCroppedX + maskCroppedWidth > source.width) {
        maskCroppedX -= (maskCroppedX + maskCroppedWidth - source.width)
    }

    if (maskCroppedY + maskCroppedHeight > source.height) {
        maskCroppedY -= (maskCroppedY + maskCroppedHeight - source.height)
    }

    if (maskCroppedX < 0) {
        maskCroppedWidth += maskCroppedX
        maskCroppedX = 0
    }

    if (maskCroppedY < 0) {
        maskCroppedHeight += maskCroppedY
        maskCroppedY = 0
    }

    // Bitmap.createBitmap can return source itself when the region covers all of an immutable
    // bitmap, which is why callers compare results with their inputs.
    return Bitmap.createBitmap(source, maskCroppedX, maskCroppedY, maskCroppedWidth, maskCroppedHeight)
}

fun maskOverlayBitmap(
    mask: Bitmap,
    sourceBitmap: Bitmap,
    sourceBitmapMatrix: Matrix,
    cropRect: RectF? = null
): Bitmap {

    // apply the matrix to the real data
    var bitmapToMask: Bitmap
    // A non-identity matrix is baked into a new ARGB_8888 bitmap the size of the source, so
    // content moved outside that area is cut off.
    if (!sourceBitmapMatrix.isIdentity) {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        bitmapToMask = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapToMask)
        canvas.drawBitmap(sourceBitmap, sourceBitmapMatrix, paint)
        canvas.setBitmap(null)
    } else {
        bitmapToMask = sourceBitmap
    }

    // A zero-size bitmap yields a blank 1x1 result rather than failing later.
    if (bitmapToMask.width <= 0 || bitmapToMask.height <= 0) {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    // first crop
    val maskedBitmap: Bitmap
    val maskResized: Bitmap
    // The same normalized rect crops both content and mask, then the mask crop is scaled to the
    // content crop so their pixels line up.
    if (cropRect != null) {
        maskedBitmap = makeCroppedBitmap(bitmapToMask, cropRect)
        val croppedMask =
            makeCroppedBitmap(mask, cropRect)

        maskResized = Bitmap.createScaledBitmap(croppedMask, maskedBitmap.width, maskedBitmap.height, true)
        if (croppedMask != maskResized && croppedMask != mask) {
            Render.cleanBitmap(croppedMask)
        }
    } else {
        maskResized = Bitmap.createScaledBitmap(mask, bitmapToMask.width, bitmapToMask.height, true)
        maskedBitmap = bitmapToMask
    }

    // Content and mask are the same size here, so REPEAT tiling never shows; the shader aligns the
    // content with the mask drawn at the origin.
    val shader = BitmapShader(maskedBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.isAntiAlias = true
    paint.isFilterBitmap = true
    paint.shader = shader

    val finalBitmap = Bitmap.createBitmap(maskedBitmap.width, maskedBitmap.height, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(finalBitmap)
    canvas.drawBitmap(maskResized, 0f, 0f, paint)
    canvas.setBitmap(null)

    // Release the bitmap of C/C++ buffer.
    if (maskResized != mask) {
        Render.cleanBitmap(maskResized)
    }

    // Each intermediate is released only when it is not one of the caller's bitmaps.
    if (bitmapToMask != sourceBitmap) {
        Render.cleanBitmap(bitmapToMask)
    }

    if (maskedBitmap != sourceBitmap) {
        Render.cleanBitmap(maskedBitmap)
    }
    return finalBitmap
}

fun simpleApplyMask(mask: Bitmap, sourceBitmap: Bitmap): Bitmap {
    // The mask is reused when the sizes already match, so it is recycled below only if a scaled
    // copy was made.
    val maskScaled: Bitmap = if (mask.width == sourceBitmap.width && mask.height == sourceBitmap.height) {
        mask
    } else {
        Bitmap.createScaledBitmap(mask, sourceBitmap.width, sourceBitmap.height, true)
    }

    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    paint.shader = BitmapShader(sourceBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

    val finalBitmap = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(finalBitmap)
    canvas.drawBitmap(maskScaled, 0f, 0f, paint)
    canvas.setBitmap(null)

    // Release the bitmap of C/C++ buffer.
    if (maskScaled != mask) {
        maskScaled.recycle()
    }
    return finalBitmap
}
