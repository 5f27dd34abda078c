/*
 * Draws a two-tab bar, animated and static, where one tab is active at a time. Each constructor
 * inflates the layout, applies the bold font and styles animated as active, matching the starting
 * value of isActiveAnimated. Taps go through onClick to setActiveAnimated or setActiveStatic,
 * which recolor both buttons, raise the active one with translationZ and report the tab to
 * listener. Selecting the tab that is already active returns at once, so the listener hears only
 * real changes.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.pellano.besticky.R

class TabsBarView : ConstraintLayout, View.OnClickListener {

    private val buttonAnimated: TextView
    private val buttonStatic: TextView

    /**
     * Must agree with the styling the constructors apply; if the initial tab changes, both have to
     * change together.
     */
    private var isActiveAnimated = true   // Animated tab is active at launch.
    /**
     * Null means changes are not reported; since it is set after construction, the initial
     * animated state is never reported to it.
     */
    var listener: OnTabsListener? = null


    /**
     * The three constructors run identical setup, so a change to the initial look has to be made
     * in each of them and in the two setActive methods.
     */
    constructor(context: Context) : super(context) {
        val view = inflate(context, R.layout.view_tabs_bar, this)

        // createFromAsset throws if the font file is missing from assets, which would fail
        // creation of the view.
        val typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")

        buttonAnimated = view.findViewById(R.id.button_animated)
        buttonAnimated.typeface = typeface
        buttonAnimated.setOnClickListener(this)
        buttonStatic = view.findViewById(R.id.button_static)
        buttonStatic.typeface = typeface
        buttonStatic.setOnClickListener(this)

        buttonAnimated.setTextColor(ACTIVE_TEXT_COLOR)
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource; SRC_IN keeps the drawable's shape and replaces its color
        // with the given one.
        ContextCompat.getDrawable(context, R.drawable.tab_animated_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(ANIMATED_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonAnimated.background = it
        }

        buttonStatic.setTextColor(INACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_static_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(INACTIVE_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonStatic.background = it
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val view = inflate(context, R.layout.view_tabs_bar, this)

        val typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")

        buttonAnimated = view.findViewById(R.id.button_animated)
        buttonAnimated.typeface = typeface
        buttonAnimated.setOnClickListener(this)
        buttonStatic = view.findViewById(R.id.button_static)
        buttonStatic.typeface = typeface
        buttonStatic.setOnClickListener(this)

        buttonAnimated.setTextColor(ACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_animated_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(ANIMATED_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonAnimated.background = it
        }

        buttonStatic.setTextColor(INACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_static_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(INACTIVE_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonStatic.background = it
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val view = inflate(context, R.layout.view_tabs_bar, this)

        val typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")

        buttonAnimated = view.findViewById(R.id.button_animated)
        buttonAnimated.typeface = typeface
        buttonAnimated.setOnClickListener(this)
        buttonStatic = view.findViewById(R.id.button_static)
        buttonStatic.typeface = typeface
        buttonStatic.setOnClickListener(this)

        buttonAnimated.setTextColor(ACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_animated_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(ANIMATED_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonAnimated.background = it
        }

        buttonStatic.setTextColor(INACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_static_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(INACTIVE_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonStatic.background = it
        }
    }


    /**
     * Clicks from any view other than the two buttons are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_animated -> {
                setActiveAnimated()
            }
            R.id.button_static -> {
                setActiveStatic()
            }
        }
    }

    /**
     * Public so callers can set the tab from code; it notifies the listener too, so a listener
     * that calls back here stops at the guard.
     */
    fun setActiveAnimated() {
        if (isActiveAnimated) return
        isActiveAnimated = true

        buttonAnimated.setTextColor(ACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_animated_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(ANIMATED_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonAnimated.background = it
        }

        buttonStatic.setTextColor(INACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_static_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(INACTIVE_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonStatic.background = it
        }

        // The active button is lifted above the other so it draws on top where the two overlap.
        buttonAnimated.translationZ = 1F
        buttonStatic.translationZ = 0F

        listener?.onTabSelected(Tab.ANIMATED)
    }

    fun setActiveStatic() {
        // Mirror of setActiveAnimated: static gets the active text color and its own background
        // color, and animated goes to the inactive color.
        if (!isActiveAnimated) return
        isActiveAnimated = false

        buttonAnimated.setTextColor(INACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_animated_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(INACTIVE_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonAnimated.background = it
        }

        buttonStatic.setTextColor(ACTIVE_TEXT_COLOR)
        ContextCompat.getDrawable(context, R.drawable.tab_static_background)?.let {
            it.mutate().colorFilter = PorterDuffColorFilter(STATIC_BUTTON_COLOR, PorterDuff.Mode.SRC_IN)
            buttonStatic.background = it
        }

        buttonAnimated.translationZ = 0F
        buttonStatic.translationZ = 1F

        listener?.onTabSelected(Tab.STATIC)
    }


    interface OnTabsListener {
        fun onTabSelected(tab: Tab)
    }

    /**
     * Values passed to OnTabsListener and also stored as the main screen's selected tab.
     */
    enum class Tab {
        ANIMATED, STATIC
    }

}
