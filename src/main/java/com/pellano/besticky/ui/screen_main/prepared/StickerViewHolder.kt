/*
 * Binds one prepared sticker cell: it shows a progress bar until the sticker's file is in the
 * cache, then shows the cover image and enables clicks that report the sticker id to the listener.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.loader.State
import com.pellano.besticky.utilities.ImageTools
import com.pellano.besticky.utilities.OnItemClickListener
import java.io.File

/**
 * viewSize becomes the fixed height of every cell built by this holder.
 */
class StickerViewHolder(itemView: View, viewSize: Int, private val listener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val coverImage: ImageView = itemView.findViewById(R.id.cover_image)
    private val emojiView: EmojiAppCompatTextView = itemView.findViewById(R.id.emoji_view)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

    private val cacheDir = BsApplication.context().cacheDir

    private var stickerId = ""
    /**
     * Stays false until a bound sticker is flagged loaded, so taps on a cell that is still loading
     * are dropped.
     */
    private var isClickAllowed = false

    init {
        itemView.layoutParams.height = viewSize
        itemView.requestLayout()
        itemView.setOnClickListener(this)

        // Emoji on sticker is hidden.
        emojiView.visibility = View.GONE
    }

    override fun onClick(v: View?) {
        if (isClickAllowed) listener.onItemClick(stickerId)
    }

    fun setSticker(sticker: StickerPrepared?) {
        // A null sticker returns early and leaves the views showing whatever was bound before.
        if (sticker == null) return

        /** Set sticker id to use it in click and load content. */
        stickerId = sticker.id
        isClickAllowed = sticker.isLoaded

        if (sticker.isLoaded) {
            updateView(sticker)
        } else {
            progressBar.visibility = View.VISIBLE
            coverImage.visibility = View.GONE
            emojiView.visibility = View.GONE

            /** When loading state is finished. */
            if (LoaderPreparedContent.getStickerState(stickerId) == State.FINISHED) {
                updateView(sticker)
            }
        }
    }

    private fun updateView(sticker: StickerPrepared) {
        val image: String? = sticker.image

        // The file name is image when it is set, else webp; for id "a" with no image and webp
        // "b.webp" the path is cacheDir/preparedPacks/a/b.webp.
        val backFile: File = if (image.isNullOrEmpty())
            File(cacheDir, "preparedPacks/" + sticker.id + "/" + sticker.webp)
        else
            File(cacheDir, "preparedPacks/" + sticker.id + "/" + sticker.image)

        // A missing file keeps the spinner visible, so a bind before the file lands shows progress
        // rather than an empty image.
        if (backFile.exists()) {
            /** Set content Uri to image view */
            val backUri = Uri.fromFile(backFile)
            if (image.isNullOrEmpty())
                ImageTools.loadStickerWebp(itemView, backUri, coverImage, "cs")
            else
                coverImage.setImageURI(backUri)

            /** All loaded and set to views */
            progressBar.visibility = View.GONE
            coverImage.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.VISIBLE
            coverImage.visibility = View.GONE
        }
    }
}
