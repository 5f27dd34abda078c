/*
 * Three modes CameraActivity derives from its launching intent.
 */
package com.pellano.besticky.ui.screen_camera

enum class CameraRequestType {
    BESTICKY_REQUEST,
    PHOTO_REQUEST,
    CAMERA_ONLY
}
