/*
 * Lists a pack's stickers, ascending by z_fok_pack, below one header row, through a Realm-backed
 * adapter that updates itself when the sorted results change.
 */
package com.pellano.besticky.ui.screen_main.prepared

import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.utilities.OnItemClickListener
import io.realm.RealmRecyclerViewAdapter
import io.realm.Sort

class PreparedStickersAdapter(
    pack: PackPrepared,
    private val cardSize: Int,
    private val listener: OnItemClickListener
) : RealmRecyclerViewAdapter<StickerPrepared, RecyclerView.ViewHolder>(
    pack.stickers.sort("z_fok_pack", Sort.ASCENDING),
    true,
    true
) {
    /**
     * One extra row for the header: 5 stickers give 6 rows, and position 3 shows the sticker at
     * index 2.
     */
    override fun getItemCount(): Int = super.getItemCount() + 1

    // Data items follow the header row.
    override fun dataOffset(): Int = 1

    override fun getItemViewType(position: Int): Int {
        return if(position == 0) HEADER else OTHER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header receives the sticker count without itself, taken from super.getItemCount().
        if(position == 0) {
            (holder as HeaderViewHolder).setData(super.getItemCount())
        } else {
            (holder as StickerViewHolder).setSticker(getItem(position - 1))
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than HEADER gets a sticker cell sized by cardSize.
        return if(viewType == HEADER) {
            val view = inflater.inflate(R.layout.item_sticker_pack_header, parent, false)
            HeaderViewHolder(view)
        } else{
            val view = inflater.inflate(R.layout.item_sticker_template, parent, false)
            StickerViewHolder(view, cardSize, listener)
        }
    }
}
