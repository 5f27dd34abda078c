package com.pellano.besticky.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The main screen's bottom bar. Its child buttons select, in their order, type 1 (prepared packs)
 * and type 2 (the user's packs).
 */
class BottomBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnSelectListener {
        fun onSelectedButton(type: Int)
    }

    private var listener: OnSelectListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (i in 0 until childCount) {
            getChildAt(i).setOnClickListener {
                setActiveButton(i + 1)
                listener?.onSelectedButton(i + 1)
            }
        }
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        this.listener = listener
    }

    fun setActiveButton(type: Int) {
        for (i in 0 until childCount) getChildAt(i).isSelected = i + 1 == type
    }
}
