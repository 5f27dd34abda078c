/*
 * Binds one sticker template into a grid cell and shows a progress bar until the template's
 * content and its cover file in the app cache directory are available, asking
 * LoaderTemplateContent to fetch what is missing. setTemplateSticker runs on each bind and records
 * the id and whether taps are passed on. It then either draws the cell through updateView or
 * checks the loader's state for that id. Taps reach the shared listener with the stored id only if
 * the template was marked as loaded when it was bound.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.loader.LoaderTemplateContent
import com.pellano.besticky.loader.State
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.makeTSickerCoverPath
import java.io.File

/**
 * viewSize becomes the cell height in pixels.
 */
class StickerTemplateViewHolder(view: View, viewSize: Int, private val listener: OnItemClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val cacheDir = BsApplication.context().cacheDir
    private val coverImage: ImageView
    private val emojiView: EmojiAppCompatTextView
    private val progressBar: ProgressBar
    /**
     * Holders are recycled, so both fields are overwritten on every bind, but a null sticker
     * returns early and keeps the previous values.
     */
    private var stickerId = ""
    private var isClickAllowed = false

    init {
        // requestLayout makes the new height take effect on a view that may already have been
        // measured.
        view.layoutParams.height = viewSize
        view.requestLayout()
        coverImage = view.findViewById(R.id.cover_image)
        emojiView = view.findViewById(R.id.emoji_view)
        progressBar = view.findViewById(R.id.progress_bar)
        view.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (isClickAllowed) {
            listener.onItemClick(stickerId)
        }
    }

    fun setTemplateSticker(sticker: StickerTemplate?) {
        if(sticker == null) return
        stickerId = sticker.id
        // A cell bound before its content is loaded ignores taps until it is bound again.
        isClickAllowed = sticker.isContentLoaded
        if (sticker.isContentLoaded) {
            updateView(sticker)
        } else {
            // The spinner is shown while the loader state below decides what to do.
            progressBar.visibility = View.VISIBLE
            coverImage.visibility = View.GONE
            emojiView.visibility = View.GONE

            val loader = LoaderTemplateContent
            // UNDEFINED means no task exists yet, so one is queued. FINISHED draws the cell even
            // though the record's flag was still false. ERROR retries only while online; offline,
            // the spinner stays.
            when(loader.getState(stickerId)) {
                State.UNDEFINED -> {
                    loader.addTask(stickerId)
                }
                State.FINISHED -> {
                    updateView(sticker)
                }
                State.ERROR -> {
                    if (NetworkStateManager.isOnline) {
                        loader.addTask(stickerId)
                    }
                }
                else -> {
                // Быть не должно
                }
            }
        }
    }

    /**
     * The emoji is shown only when it is non-null and non-empty, and is hidden otherwise.
     */
    private fun updateView(sticker: StickerTemplate) {
        val emoji = sticker.emoji
        if (emoji != null) {
            if(emoji.isNotEmpty()) {
                emojiView.text = emoji
                emojiView.visibility = View.VISIBLE
            } else {
                emojiView.visibility = View.GONE
            }
        } else {
            emojiView.visibility = View.GONE
        }

        // The cover file is looked up under the cache directory at a path built from the sticker
        // id and its checksum.
        val path = makeTSickerCoverPath(stickerId, sticker.checkSum)
        val file = File(cacheDir, path)
        if (file.exists()) {
            coverImage.setImageURI(Uri.fromFile(file))
            progressBar.visibility = View.GONE
            coverImage.visibility = View.VISIBLE
        } else {
            // If the cover file is missing, the cell falls back to the spinner and queues the
            // download again when online.
            progressBar.visibility = View.VISIBLE
            coverImage.visibility = View.GONE
            if (NetworkStateManager.isOnline) {
                LoaderTemplateContent.addTask(stickerId)
            }
        }
    }
}
