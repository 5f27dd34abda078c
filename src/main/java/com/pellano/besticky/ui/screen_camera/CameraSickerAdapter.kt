/*
 * Realm-backed list of one pack's sticker templates, ordered by priority from highest to lowest,
 * as on the camera screen. It builds a CameraStickerViewHolder per row and binds each row to its
 * template. Clicks go to the listener through the holder.
 */
package com.pellano.besticky.ui.screen_camera

import android.view.LayoutInflater
import android.view.ViewGroup
import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.remote_config.RConfigManager
import io.realm.RealmRecyclerViewAdapter
import io.realm.Sort

/**
 * The two true flags turn on RealmRecyclerViewAdapter's automatic updates, including on changes to
 * existing objects, so loaded stickers refresh their rows.
 */
class CameraSickerAdapter(
    private val pack: PackTemplate,
    private val coverSize: Int,
    private val listener: OnCameraStickerSelectListener
) : RealmRecyclerViewAdapter<StickerTemplate, CameraStickerViewHolder>(
    pack.stickers.sort(StickerTemplate::priority.name, Sort.DESCENDING),
    true,
    true
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraStickerViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.item_camera_sticker_template, parent, false)
        // Each new holder gets the same pack, size and listener, plus the unlock map fetched from
        // remote config at creation time.
        return CameraStickerViewHolder(
            itemView,
            coverSize,
            pack,
            RConfigManager.getUnlockContent(),
            listener
        )
    }

    override fun onBindViewHolder(holder: CameraStickerViewHolder, position: Int) {
        // getItem can return null; the holder then ignores the bind.
        holder.setTemplateSticker(getItem(position))
    }
}
