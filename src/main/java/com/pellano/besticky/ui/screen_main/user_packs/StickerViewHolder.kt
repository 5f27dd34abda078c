/*
 * Holds one sticker cell. init makes it square at viewSize, hides the progress bar, resolves the
 * pack folder and wires clicks to send stickerId. setSticker then fills the emoji badge and picks
 * how to load the image: ImageDecoder for the animated WebP, Glide for it or the static fallback,
 * or a plain URI.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.utilities.OnItemClickListener
import java.io.File

class StickerViewHolder(view: View,viewSize: Int,packId: String,listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
    val coverImage: ImageView
    /**
     * This stays empty until setSticker runs. The click handler reads it at click time, so a
     * rebound holder reports its latest sticker.
     */
    var stickerId: String = ""
        private set
    private val emojiView: EmojiAppCompatTextView
    private val packDir : File

    fun setSticker(sticker: Sticker?) {
        if(sticker == null)
            return
        stickerId = sticker.id
        val emoji = sticker.emoji
        // The badge shows only for a non-null, non-empty emoji. Both other cases hide it, so a
        // recycled holder does not keep an old emoji.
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
        if(!TextUtils.isEmpty(sticker.webpanimationFull)) {
            val fileWebp = File(packDir,sticker.webpanimationFull)
            // On API 28 and up, when the animated file exists, it is decoded with ImageDecoder and
            // started straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && fileWebp.exists()) {
                val source = ImageDecoder.createSource(fileWebp)
                val drawable = ImageDecoder.decodeDrawable(source)
                { decoder, info, source ->  } as AnimatedImageDrawable  //  end anonymus object

                coverImage.setImageDrawable(drawable)
                drawable.start()
            } else if(fileWebp.exists()) //below Android 9 load the animated file with Glide
            {
                Glide.with(coverImage.context).load(fileWebp).into(coverImage)
            }
            else {
                // The animated name is set but the file is missing, so Glide loads the static WebP
                // instead.
                val file = File(packDir,sticker.fileNameWEBP)
                Glide.with(coverImage.context).load(file).into(coverImage)
            }
        } // end if
        else {
            // With no animated name, the static WebP is set directly by file URI.
            val packIm = Uri.fromFile(File(packDir,sticker.fileNameWEBP))
            coverImage.setImageURI(packIm)
        }
    }

    init {
        view.layoutParams.height = viewSize
        view.layoutParams.width = viewSize
        view.requestLayout()
        emojiView = view.findViewById(R.id.emoji_view)
        val onClickListener = listener

        view.setOnClickListener { onClickListener.onItemClick(stickerId) }

        coverImage = view.findViewById(R.id.cover_image)
        // The spinner is hidden up front. No later loading path shows it again.
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        coverImage.visibility = View.VISIBLE

        packDir = File(BsApplication.context().filesDir, packId)
    }
}
