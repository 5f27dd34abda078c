/*
 * Pack row whose whole item view is clickable. A tap sends a choose_ready_sticker_pack analytics
 * event carrying the pack name, then passes the pack id to the listener.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.utilities.OnItemClickListener

class PreparedPackStickerViewHolder(
    view: View,
    private val packId: String,
    private val packName: String,
    private val listener: OnItemClickListener
) : RecyclerView.ViewHolder(view) {

    init {
        view.setOnClickListener {
            Analytic.EventBuilder("choose_ready_sticker_pack")
                .set("chooseSticker", "tapPack")
                .set("stickerPackName", packName)
                .send()
            listener.onItemClick(packId)
        }
    }
}
