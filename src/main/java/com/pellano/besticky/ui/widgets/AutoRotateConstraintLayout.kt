/*
 * Turns the whole layout to follow the screen orientation that OrientationSensor reports,
 * animating each change over 400 ms. Attaching snaps the rotation to the current angle and
 * registers the view as a listener, and detaching unregisters it, so updates arrive only while
 * attached. On each change the target angle is shifted by a full turn when needed, so the view
 * never spins more than 180 degrees.
 */
package com.pellano.besticky.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.pellano.besticky.utilities.OrientationListener
import com.pellano.besticky.utilities.OrientationSensor
import com.pellano.besticky.utilities.ScreenOrientation

import kotlin.math.abs

private const val ANIMATION_DURATION = 400L

/**
 * [ConstraintLayout] that rotates itself with an animation to follow the screen orientation.
 */
class AutoRotateConstraintLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), OrientationListener {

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

        // Reduces accumulated angles such as 360 to a single turn; Kotlin's % keeps the sign, so
        // -90 stays -90.
        val currentRotation = rotation % 360
        val nextRotation: Float

        // Example: at 270 with a target of 0 the gap is 270, so the target becomes 360 and the
        // view turns 90 degrees forward.
        if (abs(currentRotation - limitedNextRotation) <= 180) {
            nextRotation = limitedNextRotation.toFloat()
        } else if (currentRotation > limitedNextRotation) { // 270 -> 0
            limitedNextRotation += 360
            nextRotation = limitedNextRotation.toFloat()
        } else { // 0 -> 270
            limitedNextRotation -= 360
            nextRotation = limitedNextRotation.toFloat()
        }

        if (rotation != screenOrientation.rotationAngle.toFloat()) {
            AnimatorSet().apply {
                playTogether(ObjectAnimator.ofFloat(this@AutoRotateConstraintLayout, "rotation", currentRotation, nextRotation))
                addListener(SetHardwareAnimatedViews(this@AutoRotateConstraintLayout))
                duration = ANIMATION_DURATION
                start()
            }
        }
    }
}
