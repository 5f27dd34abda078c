/*
 * Refreshes a sticker list and its export button as prepared content loads. setData binds the
 * button and adapter and builds a map from sticker id to adapter position. Until then, events
 * change nothing. A finished pack enables export and redraws every row. A finished sticker redraws
 * only its mapped row.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.os.Handler
import android.os.Looper
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.loader.State

import io.realm.RealmList

class PreparedContentEventReceiver : LoaderPreparedContent.OnStateListener {
    private var exportButton: Button? = null
    private var stickersAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    private val positionStickersMap = hashMapOf<String, Int>()

    override fun onPackState(pack_id: String, state: State) {
        if (state != State.FINISHED) return
        exportButton?.isEnabled = true
        stickersAdapter?.notifyDataSetChanged()
    }

    override fun onStickerState(sticker_id: String, state: State) {
        if (state != State.FINISHED) return
        val position = positionStickersMap[sticker_id] ?: return
        stickersAdapter?.notifyItemChanged(position)
    }

    fun setData(
        eButton: Button,
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?,
        stickers: RealmList<StickerPrepared>,
        offset: Int
    ) {
        exportButton = eButton
        stickersAdapter = adapter

        val handler = Handler(Looper.getMainLooper())
        // The map is filled on a later main-thread turn, so sticker events that arrive before then
        // are dropped. offset shifts positions past rows placed before the stickers: with offset
        // 1, the first sticker maps to position 1.
        handler.post {
            stickers.forEachIndexed { index, prepared ->
                positionStickersMap[prepared.id] = index + offset
            }
        }
    }
}
