/*
 * Lists colorData as ColorView swatches with a dot under the selected one. A tapped row becomes
 * selectedPosition, and its index is then passed to listener. The setter on selectedPosition
 * rebinds only the old and new rows. Because onBindViewHolder compares each position against it,
 * the dot follows the selection without a full refresh.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R

class ColorAdapter @JvmOverloads constructor(private val colorData: IntArray, defIndex: Int = 0, private val listener: (Int) -> Unit) : RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {

    var selectedPosition = defIndex
        set(value) {
            if (value == field) return
            val old = field
            field = value
            notifyItemChanged(old)
            notifyItemChanged(value)
        }

    override fun getItemCount() = colorData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_color, parent, false)
        return ColorViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // ColorView draws a color value of 0 as a grey outline, so a 0 entry in colorData shows an
        // empty-looking swatch.
        holder.colorView.color = colorData[position]
        holder.setSelected(selectedPosition == position)
    }

    inner class ColorViewHolder(view: View, private val listener: (Int) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val point: ImageView = view.findViewById(R.id.point_view)
        val colorView: ColorView = view.findViewById(R.id.color_view)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            // Tapping the row that is already selected neither rebinds nor calls listener, so
            // listener sees only changes.
            if (position == selectedPosition)
                return

            selectedPosition = position
            listener(position)
        }

        fun setSelected(selected: Boolean) {
            point.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
