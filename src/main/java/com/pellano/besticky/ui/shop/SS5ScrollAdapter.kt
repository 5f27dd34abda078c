package com.pellano.besticky.ui.shop

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.utilities.SS5ScrolInfo

class SS5ScrollAdapter(private val itemsData: Array<SS5ScrolInfo>) : RecyclerView.Adapter<SS5ScrollAdapter.ItemViewHolder>() {

    // ViewHolder to hold the views for each item
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both views must exist in item_ss_scroll_img, or findViewById returns null and creation
         * fails.
         */
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val textView: TextView = itemView.findViewById(R.id.text_view)

        /**
         * The font is loaded once for each holder, not on every bind.
         */
        init {
            // Set the font for text_view
            val typeface = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Bold.ttf")
            textView.typeface = typeface
        }

    }

    // Creates a new ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ss_scroll_img, parent, false)
        return ItemViewHolder(itemView)
    }

    // Binds data to the views inside the ViewHolder
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Wraps the huge position onto the real items. For example, position 7 with 3 items shows
        // item 1. An empty array would divide by zero here.
        val currentItem = itemsData[position % itemsData.size]
        holder.imageView.setImageResource(currentItem.iconResId)
        holder.textView.setText(currentItem.textResId)
    }

    // Effectively endless count so the items repeat in a loop
    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }
}
