/*
 * Builds a bottom bar button from an inflated layout that holds an icon and a label, filled at
 * first from the BottomBarButtonView styleable. Selection switches between a custom background
 * with raised elevation and the theme's borderless selectable background with none. Icon and title
 * can be changed later from resources, bitmaps or strings.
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

class BottomBarButtonStickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    @AttrRes defStyleAttr: Int = R.attr.bottomBarButtonViewStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    val iconView: ImageView
    private val textView: TextView
    private val defElevation: Float
    private val defBackground: Drawable?

    init {

        val view = View.inflate(context, R.layout.view_bottom_bar_button_stickers, this)

        iconView = view.findViewById(R.id.btn_icon)
        textView = view.findViewById(R.id.btn_txt)

        // Index 1 is read as the icon and index 0 as the label, following the attribute order of
        // R.styleable.BottomBarButtonView; changing that order swaps what each read returns.
        val array = context.obtainStyledAttributes(attrs, R.styleable.BottomBarButtonView, defStyleAttr, 0)

        val icon = array.getDrawable(1)
        val txt = array.getString(0)
        array.recycle()

        iconView.setImageDrawable(icon)
        textView.text = txt

        defElevation = dip(context, 4f)

        // Resolves the theme's borderless selectable background once and reuses that drawable for
        // every deselection; it may be null.
        defBackground = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless)).run {
            getDrawable(0).also { recycle() }
        }
    }

    override fun setSelected(selected: Boolean) {
        if (selected) {
            setBackgroundResource(R.drawable.bottom_bar_button_background)
            elevation = defElevation
        } else {
            background = defBackground
            elevation = 0f
        }
        // Backgrounds are swapped before calling super, which refreshes the drawable state, so the
        // new background picks up the selected state.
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
