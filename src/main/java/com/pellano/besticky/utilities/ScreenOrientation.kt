/*
 * Converts between four named screen orientations, their angles in degrees and the Surface
 * rotation constants. The conversion from a Surface constant is the inverse of surfaceRotation.
 */
package com.pellano.besticky.utilities

import android.view.Surface

/**
 * Declaration order is not angle order, so an ordinal is not a rotation index. Use rotationAngle
 * or surfaceRotation instead.
 */
enum class ScreenOrientation {
    REVERSED_LANDSCAPE,
    LANDSCAPE,
    PORTRAIT,
    REVERSED_PORTRAIT;

    val rotationAngle: Int
        get() = when (this) {
            PORTRAIT -> 0
            LANDSCAPE -> 90
            REVERSED_PORTRAIT -> 180
            REVERSED_LANDSCAPE -> 270
        }

    val surfaceRotation: Int
        get() = when (this) {
            PORTRAIT -> Surface.ROTATION_0
            LANDSCAPE -> Surface.ROTATION_90
            REVERSED_PORTRAIT -> Surface.ROTATION_180
            REVERSED_LANDSCAPE -> Surface.ROTATION_270
        }

    companion object {
        /**
         * Any value outside the four Surface constants falls back to PORTRAIT.
         */
        fun fromSurfaceOrientation(surfaceOrientation: Int): ScreenOrientation =
            when (surfaceOrientation) {
                Surface.ROTATION_0 -> PORTRAIT
                Surface.ROTATION_90 -> LANDSCAPE
                Surface.ROTATION_180 -> REVERSED_PORTRAIT
                Surface.ROTATION_270 -> REVERSED_LANDSCAPE
                else -> PORTRAIT
            }
    }
}
