/*
 * Holds the "new" tile: init sets the view's height to viewSize and sends the listener a key
 * chosen from the bound pack's state.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.utilities.OnItemClickListener

open class NewViewHolder(view: View, viewSize: Int, pack: StickerPack, listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
    init {
        view.layoutParams.height = viewSize
        view.requestLayout()
        view.setOnClickListener {
            // An empty static pack sends "new" and a non-empty static pack sends "new_static".
            // Animated packs send nothing.
            if(!pack.isAnimated && pack.stickers.isEmpty())
                listener.onItemClick("new")
            else if (!pack.isAnimated)
                listener.onItemClick("new_static")
        }
    }
}
