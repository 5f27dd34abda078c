/*
 * Assembles a bottom bar button by inflating view_bottom_bar_button into itself and filling its
 * icon and text from styled attributes, with bottomBarButtonViewStyle as the default style. The
 * selected state shows the bottom_bar_button_background drawable at an elevation derived from 4f.
 * The unselected state restores the theme background with no elevation.
 */
package com.pellano.besticky.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.pellano.besticky.R
import com.pellano.besticky.utilities.dip

class BottomBarButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    @AttrRes defStyleAttr: Int = R.attr.bottomBarButtonViewStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    val iconView: ImageView
    private val textView: TextView
    private val defElevation: Float
    private val defBackground: Drawable?

    init {

        val view = View.inflate(context, R.layout.view_bottom_bar_button, this)

        iconView = view.findViewById(R.id.btn_icon)
        textView = view.findViewById(R.id.btn_txt)

        // Raw indices are used here, so the icon must stay at position 1 and the text at position
        // 0 in the styleable; a missing attribute yields null for either.
        val array = context.obtainStyledAttributes(attrs, R.styleable.BottomBarButtonView, defStyleAttr, 0)

        val icon = array.getDrawable(1)
        val txt = array.getString(0)
        array.recycle()

        iconView.setImageDrawable(icon)
        textView.text = txt

        // Computed once so that selection toggles reuse the same elevation.
        defElevation = dip(context, 4f)

        defBackground = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless)).run {
            getDrawable(0).also { recycle() }
        }
    }

    /**
     * Sets background and elevation first, then lets super update the selected flag and drawable
     * state.
     */
    override fun setSelected(selected: Boolean) {
        if (selected) {
            setBackgroundResource(R.drawable.bottom_bar_button_background)
            elevation = defElevation
        } else {
            background = defBackground
            elevation = 0f
        }
        super.setSelected(selected)
    }

    fun setIcon(@DrawableRes iconResId: Int) {
        iconView.setImageResource(iconResId)
    }

    fun setIcon(bitmap: Bitmap) {
        iconView.setImageBitmap(bitmap)
    }

    fun setTitle(title: String) {
        textView.text = title
    }

    fun setTitle(@StringRes titleResId: Int) {
        textView.setText(titleResId)
    }
}
