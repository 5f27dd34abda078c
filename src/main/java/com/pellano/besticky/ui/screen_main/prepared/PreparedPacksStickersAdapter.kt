/*
 * Binds each sticker of a pack into a RecyclerView cell that is itself an ImageView, using the
 * static image when one is set and the webp otherwise. When isLocal is set the file is loaded from
 * the app assets; otherwise it is loaded from the cache directory. If the file is not cached yet,
 * a placeholder is shown and a download task is queued with a receiver that carries this adapter
 * and the row position. Holders get the pack id, pack name and click listener so they can report
 * clicks.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.utilities.ImageTools
import com.pellano.besticky.utilities.OnItemClickListener
import io.realm.RealmList
import java.io.File

class PreparedPacksStickersAdapter(
    private val stickers: RealmList<StickerPrepared>,
    private val packId: String,
    private val packName: String,
    private val listener: OnItemClickListener,
    private val isLocal: Boolean,
) : RecyclerView.Adapter<PreparedPackStickerViewHolder>() {

    override fun getItemCount(): Int = stickers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreparedPackStickerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_prepared_pack_sticker, parent, false)
        return PreparedPackStickerViewHolder(view, packId, packName, listener)
    }

    override fun onBindViewHolder(holder: PreparedPackStickerViewHolder, position: Int) {
        // A null entry in the RealmList returns early without touching the holder's view.
        val sticker = stickers[position] ?: return
        (holder.itemView as ImageView).let {
            when {
                !sticker.image.isNullOrBlank() -> {
                    // One relative path serves the asset folder, the cache file and the download
                    // task; for sticker id a1 and image s.png it is preparedPacks/a1/s.png.
                    val stickerImagePath = "preparedPacks/${sticker.id}/${sticker.image}"
                    val stickerFile = File(it.context.cacheDir, stickerImagePath)
                    when {
                        // isLocal is checked first, so the cache directory is never looked at for
                        // local packs.
                        isLocal -> {
                            ImageTools.loadStickerImage(
                                it,
                                Uri.parse("file:///android_asset/${stickerImagePath}"),
                                it,
                                sticker.imageChecksum
                            )
                        }
                        stickerFile.exists() -> {
                            ImageTools.loadStickerImage(
                                it,
                                Uri.fromFile(stickerFile),
                                it,
                                sticker.imageChecksum
                            )
                        }
                        else -> {
                            // The placeholder fills the cell while the file is queued for download
                            // together with its checksum and a receiver holding this row's
                            // position.
                            it.setImageDrawable(ImageTools.makePlaceholder(it.context))
                            LoaderPreparedContent.addFileLoadingTask(
                                stickerImagePath,
                                sticker.imageChecksum,
                                EventReceiverS(this, position)
                            )
                        }
                    }
                }
                // Reached only when image is null or blank. It follows the same asset, cache and
                // download order, using the webp name and checksum.
                !sticker.webp.isNullOrBlank() -> {
                    val stickerWebpPath = "preparedPacks/${sticker.id}/${sticker.webp}"
                    val stickerFile = File(it.context.cacheDir, stickerWebpPath)
                    when {
                        isLocal -> {
                            ImageTools.loadStickerWebp(
                                it,
                                Uri.parse("file:///android_asset/${stickerWebpPath}"),
                                it,
                                sticker.webpChecksum
                            )
                        }
                        stickerFile.exists() -> {
                            ImageTools.loadStickerWebp(
                                it,
                                Uri.fromFile(stickerFile),
                                it,
                                sticker.webpChecksum
                            )
                        }
                        else -> {
                            it.setImageDrawable(ImageTools.makePlaceholder(it.context))
                            LoaderPreparedContent.addFileLoadingTask(
                                stickerWebpPath,
                                sticker.webpChecksum,
                                EventReceiverS(this, position)
                            )
                        }
                    }
                }
                else -> it.setImageDrawable(ImageTools.makePlaceholder(it.context))
            }
        }
    }
}
