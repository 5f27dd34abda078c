/*
 * Shows a selectable list of fonts, with each row drawing its name in its own typeface from
 * FontManager. The adapter alone holds the selected index, which starts at defIndex. A row tap
 * moves the selection, rebinds the old and new rows, then reports the new index to the callback.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.utilities.FontInfo

class FontAdapter @JvmOverloads constructor(
    val fontData: Array<FontInfo>,
    defIndex: Int = 0,
    val listener : (index: Int) -> Unit
) : RecyclerView.Adapter<FontAdapter.FontViewHolder>() {

    /**
     * This is the index of the highlighted row, and onBindViewHolder compares each position
     * against it to choose the row's colors.
     */
    private var selectedPosition: Int = defIndex

    override fun getItemCount(): Int = fontData.size
    fun getSelectedPosition() = selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return FontViewHolder(
            inflater.inflate(R.layout.item_font, parent, false), listener
        )
    }

    /**
     * Returns early for the current index. Otherwise it notifies only the previous and new rows,
     * so moving from 2 to 5 rebinds just rows 2 and 5.
     */
    fun setSelectedPosition(value: Int) {
        if (value == selectedPosition) return
        val oldPos = selectedPosition
        selectedPosition = value
        notifyItemChanged(oldPos)
        notifyItemChanged(value)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        val font = fontData[position]
        holder.text.text = font.name
        holder.text.typeface = FontManager.getFont(font)
        holder.setSelected(selectedPosition == position)
    }

    inner class FontViewHolder(view: View, val listener : (index: Int) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val point: ImageView = view.findViewById(R.id.point_view)
        val text: TextView = view.findViewById(R.id.text_view)

        init {
            view.setOnClickListener(this)
        }

        /**
         * A tap on the already selected row is ignored, so the callback fires only when the
         * selection really changes, after the rows are restyled.
         */
        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            if (position == selectedPosition) return
            setSelectedPosition(position)
            listener.invoke(position)
        }

        fun setSelected(value: Boolean) {
            if (value) {
                text.setTextColor(Color.WHITE)
                point.visibility = View.VISIBLE
            } else {
                text.setTextColor(0xFFBBB9B8.toInt())
                point.visibility = View.INVISIBLE
            }
        }
    }
}
