/*
 * Rotates this frame to match the orientation published by OrientationSensor, using a 400 ms
 * animation. It takes the current angle at once when attached and listens for changes until
 * detached. For each change it chooses between the reported angle and that angle plus or minus
 * 360, so the turn stays within half a circle.
 */
package com.pellano.besticky.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.pellano.besticky.utilities.OrientationListener
import com.pellano.besticky.utilities.OrientationSensor
import com.pellano.besticky.utilities.ScreenOrientation

import kotlin.math.abs

private const val ANIMATION_DURATION = 400L

/**
 * FrameLayout with logic for manage animation during the rotation.
 */
class AutoRotateFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), OrientationListener {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        rotation = OrientationSensor.screenOrientation.rotationAngle.toFloat()
        OrientationSensor.addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OrientationSensor.removeListener(this)
    }

    override fun onOrientationChange(screenOrientation: ScreenOrientation) {
        var limitedNextRotation = screenOrientation.rotationAngle

        val currentRotation = rotation % 360
        val nextRotation: Float

        // When the gap is over 180 degrees a full turn is added or removed: at 0 with a target of
        // 270, the target becomes -90 and the view turns 90 degrees back.
        if (abs(currentRotation - limitedNextRotation) <= 180) {
            nextRotation = limitedNextRotation.toFloat()
        } else if (currentRotation > limitedNextRotation) { // 270 -> 0
            limitedNextRotation += 360
            nextRotation = limitedNextRotation.toFloat()
        } else { // 0 -> 270
            limitedNextRotation -= 360
            nextRotation = limitedNextRotation.toFloat()
        }

        // Compares the raw rotation, not the reduced one, with the reported angle; equal values
        // start no animation.
        if (rotation != screenOrientation.rotationAngle.toFloat()) {
            AnimatorSet().apply {
                playTogether(ObjectAnimator.ofFloat(this@AutoRotateFrameLayout, "rotation", currentRotation, nextRotation))
                addListener(SetHardwareAnimatedViews(this@AutoRotateFrameLayout))
                duration = ANIMATION_DURATION
                start()
            }
        }
    }
}
