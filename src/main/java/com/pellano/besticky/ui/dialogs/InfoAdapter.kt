/*
 * Fills a list of info rows, pairing each string from info_items_text with the drawable at the
 * same index in info_items_ico. Every view holder gets the same click listener.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.pellano.besticky.R

class InfoAdapter(val context: Context, val listener: OnInfoItemClickListener) : RecyclerView.Adapter<InfoViewHolder>() {

    /**
     * The item count comes from this array, so the icon array needs at least as many entries for
     * every position to bind.
     */
    var data: Array<String> = context.resources.getStringArray(R.array.info_items_text)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: InfoViewHolder, position: Int) {
        // The typed array is obtained on each bind and recycled right after one drawable is read
        // from it.
        val typedArrayIco = context.resources.obtainTypedArray(R.array.info_items_ico)
        holder.setData(data[position], typedArrayIco.getDrawable(position))
        typedArrayIco.recycle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_info, parent, false)
        return InfoViewHolder(view, listener)
    }
}
