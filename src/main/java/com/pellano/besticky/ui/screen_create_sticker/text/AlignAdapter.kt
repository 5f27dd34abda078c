/*
 * Shows a row of text-alignment choices from alignData as icons, with a dot marking the selected
 * one. A click goes from a holder's onClick into selectedPosition, whose setter rebinds the old
 * and new rows, and then to listener with the new index. The selected index is shared state on the
 * adapter and every bind reads it. Setting it from outside redraws the rows but does not call
 * listener.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R

class AlignAdapter(private val alignData: IntArray, defIndex: Int = 0, private val viewSize: Int, private val listener: (Int) -> Unit) : RecyclerView.Adapter<AlignAdapter.AlignViewHolder>() {

    /**
     * Setting the same index again is ignored. Otherwise both the previous and the new row are
     * rebound, so only those two redraw their dot.
     */
    var selectedPosition = defIndex
        set(value) {
            if (value == field) return
            val old = field
            field = value
            notifyItemChanged(old)
            notifyItemChanged(value)
        }

    override fun getItemCount() = alignData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlignAdapter.AlignViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_align, parent, false)
        return AlignViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: AlignViewHolder, position: Int) {
        // Only Gravity.START and Gravity.END get their own icons. Every other value,
        // Gravity.CENTER included, shows the centered icon.
        holder.alignView.setImageResource(
                when(alignData[position]) {
                    Gravity.START -> R.drawable.ic_text_align_left
                    Gravity.END -> R.drawable.ic_text_align_right
                    else -> R.drawable.ic_text_align_center
        })
        holder.setSelected(selectedPosition == position)
    }

    inner class AlignViewHolder(view: View, private val listener: (Int) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val point: ImageView = view.findViewById(R.id.point_view)
        val alignView: ImageView = view.findViewById(R.id.image_view)

        init {
            view.setOnClickListener(this)
            // A viewSize of 0 or less keeps the width set in item_align.
            if (viewSize > 0)
                view.layoutParams.width = viewSize
        }

        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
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
