/*
 * Callback that delivers a ScreenOrientation value to its implementers.
 */
package com.pellano.besticky.utilities

interface OrientationListener {
    fun onOrientationChange(screenOrientation: ScreenOrientation)
}
