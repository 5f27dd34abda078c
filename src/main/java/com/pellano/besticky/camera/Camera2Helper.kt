package com.pellano.besticky.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.util.Size

/**
 * Camera kinds, flash modes and the small camera2 look-ups that Camera2Manager uses.
 */
object Camera2Helper {

    enum class CAMERA_TYPE {
        FRONT,
        BACK
    }

    enum class FLASH_MODE {
        OFF,
        AUTO,
        ALWAYS,
        TORCH,
        REDEYE
    }

    /**
     * The id of the first camera that faces the asked way, or of the first camera at all when
     * there is no such one; null when the device has no camera.
     */
    fun getCameraId(manager: CameraManager, cameraType: CAMERA_TYPE): String? {
        val facing = if (cameraType == CAMERA_TYPE.FRONT) {
            CameraMetadata.LENS_FACING_FRONT
        } else {
            CameraMetadata.LENS_FACING_BACK
        }
        val ids = manager.cameraIdList
        return ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: ids.firstOrNull()
    }

    /**
     * The smallest of [choices] that has the ratio of [aspectRatio] and covers the view
     * ([viewWidth] x [viewHeight], given in the sensor's orientation) without passing
     * [maxWidth] x [maxHeight]. Without one, the largest that fits those bounds; without that,
     * the first choice.
     */
    fun chooseOptimalSize(
        choices: Array<Size>,
        viewWidth: Int,
        viewHeight: Int,
        maxWidth: Int,
        maxHeight: Int,
        aspectRatio: Size
    ): Size {
        val fitting = choices.filter {
            it.width <= maxWidth && it.height <= maxHeight &&
                    it.height.toLong() * aspectRatio.width == it.width.toLong() * aspectRatio.height
        }
        return fitting.filter { it.width >= viewWidth && it.height >= viewHeight }.minByOrNull { it.area() }
            ?: fitting.maxByOrNull { it.area() }
            ?: choices.first()
    }

    /**
     * Sets the auto-exposure and flash keys of [builder] for [flashMode]. A camera without a flash
     * keeps plain auto-exposure.
     */
    fun applyFlashMode(builder: CaptureRequest.Builder, flashMode: FLASH_MODE, flashSupported: Boolean) {
        val (aeMode, flash) = when (if (flashSupported) flashMode else FLASH_MODE.OFF) {
            FLASH_MODE.OFF -> CaptureRequest.CONTROL_AE_MODE_ON to CaptureRequest.FLASH_MODE_OFF
            FLASH_MODE.AUTO -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH to CaptureRequest.FLASH_MODE_OFF
            FLASH_MODE.ALWAYS -> CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH to CaptureRequest.FLASH_MODE_OFF
            FLASH_MODE.TORCH -> CaptureRequest.CONTROL_AE_MODE_ON to CaptureRequest.FLASH_MODE_TORCH
            FLASH_MODE.REDEYE -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE to CaptureRequest.FLASH_MODE_OFF
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode)
        builder.set(CaptureRequest.FLASH_MODE, flash)
    }

    private fun Size.area(): Long = width.toLong() * height
}
