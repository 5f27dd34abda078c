/*
 * Holds one info row's title and icon views and reports taps on the whole row to the listener,
 * passing the row's adapter position.
 */
package com.pellano.besticky.ui.dialogs

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R

class InfoViewHolder(
    view: View,
    listener: OnInfoItemClickListener,
) : RecyclerView.ViewHolder(view) {
    val textView: TextView = view.findViewById(R.id.text)
    val iconView: ImageView = view.findViewById(R.id.icon)

    init {
        view.setOnClickListener {
            // The position is read at tap time, so it stays correct after moves; it is NO_POSITION
            // (-1) while the holder is unbound.
            listener.onInfoItemSelected(bindingAdapterPosition)
        }
    }

    fun setData(title: String, icon: Drawable?) {
        textView.text = title
        iconView.setImageDrawable(icon)
    }
}
