package com.pellano.besticky.ui.widgets

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Busy overlay laid over a whole screen: a dimmed background with a spinner in the middle. It
 * takes every touch, so nothing under it can be pressed while it is shown.
 */
class WaitView(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        isClickable = true
        isFocusable = true
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
