/*
 * Keeps the layout itself still and rotates each direct child to follow the orientation from
 * OrientationSensor. Attaching applies the current angle to every child and starts listening, and
 * detaching stops it. On a change, each child gets its own start and target angle, shifted by a
 * full turn when that keeps its turn within 180 degrees. All moving children are animated together
 * in one 400 ms set.
 */
package com.pellano.besticky.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.pellano.besticky.utilities.OrientationListener
import com.pellano.besticky.utilities.OrientationSensor
import com.pellano.besticky.utilities.ScreenOrientation

import java.util.ArrayList

import kotlin.math.abs

private const val ANIMATION_DURATION = 400L

/**
 * ConstraintLayout with logic for manage animation during the rotation.
 */
class AutoRotateInternalConstraintLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), OrientationListener {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val rotation = OrientationSensor.screenOrientation.rotationAngle.toFloat()
        // Only children present at attach time get the initial angle; views added later keep their
        // own rotation until the next change.
        for (i in 0 until childCount) {
            getChildAt(i).rotation = rotation
        }
        OrientationSensor.addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OrientationSensor.removeListener(this)
    }

    override fun onOrientationChange(screenOrientation: ScreenOrientation) {
        val limitedNextRotation = screenOrientation.rotationAngle

        val viewCount = childCount
        val animatedViews = ArrayList<View>(viewCount)

        val animation = ArrayList<Animator>(viewCount)

        for (i in 0 until viewCount) {
            val view = getChildAt(i)
            var nextRotation = 0f
            // Each child is measured separately, so children that sit at different angles still
            // take their own shortest turn.
            val currentRotation = view.rotation % 360

            if (abs(currentRotation - limitedNextRotation) <= 180) {
                nextRotation = limitedNextRotation.toFloat()
            } else if (currentRotation > limitedNextRotation) { // 270 -> 0
                nextRotation = (limitedNextRotation + 360).toFloat()
            } else { // 0 -> 270
                nextRotation = (limitedNextRotation - 360).toFloat()
            }

            // Children already exactly at the reported angle are left out of both lists.
            if (view.rotation != limitedNextRotation.toFloat()) {
                animatedViews.add(view)
                animation.add(ObjectAnimator.ofFloat(view, "rotation", currentRotation, nextRotation))
            }
        }
        // With no child to move, no AnimatorSet is built; otherwise the listener receives just the
        // moving children.
        if (animatedViews.isNotEmpty()) {
            AnimatorSet().apply {
                playTogether(animation)
                addListener(SetHardwareAnimatedViews(this@AutoRotateInternalConstraintLayout, animatedViews))
                duration = ANIMATION_DURATION
                start()
            }
        }
    }
}
