package com.pellano.besticky.utilities

import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.Surface
import com.pellano.besticky.BsApplication

/**
 * Turns the device's tilt into the screen orientation the rotating views follow. The sensor is
 * listened to while at least one listener is registered: the first addListener starts it and the
 * last removeListener stops it.
 */
object OrientationSensor {

    var screenOrientation: ScreenOrientation = ScreenOrientation.PORTRAIT
        private set

    private val listeners = ArrayList<OrientationListener>()

    private val orientationEventListener: OrientationEventListener by lazy {
        object : OrientationEventListener(BsApplication.context(), SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // The device turned clockwise by `orientation` degrees, so the views turn back by
                // the same quarter.
                val surfaceRotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                val newOrientation = ScreenOrientation.fromSurfaceOrientation(surfaceRotation)
                if (newOrientation == screenOrientation) return
                screenOrientation = newOrientation
                for (listener in ArrayList(listeners)) {
                    listener.onOrientationChange(newOrientation)
                }
            }
        }
    }

    fun addListener(listener: OrientationListener) {
        if (listeners.contains(listener)) return
        listeners.add(listener)
        if (listeners.size == 1 && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }
    }

    fun removeListener(listener: OrientationListener) {
        if (!listeners.remove(listener)) return
        if (listeners.isEmpty()) {
            orientationEventListener.disable()
        }
    }
}
