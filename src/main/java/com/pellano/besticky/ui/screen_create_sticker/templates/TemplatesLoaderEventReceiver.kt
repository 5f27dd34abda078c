/*
 * Refreshes sticker rows when their template content finishes loading. setData records each
 * sticker id's adapter position, optionally after sorting by descending priority. onStart and
 * onStop register and unregister this receiver with LoaderTemplateContent. onContentState maps a
 * finished sticker id back to its row and notifies the adapter.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.loader.LoaderTemplateContent
import com.pellano.besticky.loader.State
import io.realm.RealmList
import io.realm.Sort
import java.util.HashMap

class TemplatesLoaderEventReceiver: LoaderTemplateContent.OnStateListener {
    var stickersAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    val positionStickersMap = HashMap<String, Int>()

    override fun onContentState(sticker_id: String, state: State) {
        if (state != State.FINISHED) {
            return
        }
        // Ids that setData never recorded, and events arriving before the posted mapping has run,
        // are ignored.
        val position: Int = positionStickersMap[sticker_id] ?: return
        stickersAdapter?.notifyItemChanged(position)
    }

    fun onStart() {
        LoaderTemplateContent.addStateListener(this)
    }

    fun onStop() {
        LoaderTemplateContent.removeStateListener(this)
    }

    fun setData(
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?,
        stickers: RealmList<StickerTemplate>,
        offset: Int,
        isNeedSort: Boolean
    ) {
        stickersAdapter = adapter
        // The map is filled in a task posted to the main looper, so it is not yet populated when
        // setData returns.
        Handler(Looper.getMainLooper()).post(Runnable {
            val stickerList: List<StickerTemplate> = if (isNeedSort) {
                stickers.sort("priority", Sort.DESCENDING)
            } else stickers
            for ((index, sticker) in stickerList.withIndex()) {
                // Position is the list index plus offset: with offset 1, the sticker at index 0
                // maps to adapter position 1.
                positionStickersMap.put(sticker.id, index + offset)
            }
        })
    }
}
