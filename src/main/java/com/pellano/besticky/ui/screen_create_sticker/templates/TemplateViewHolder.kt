/*
 * Binds one template pack to a list row: tag badge, premium or social-unlock marker, title,
 * sticker count, description, static cover and an optional animated cover. The adapter creates the
 * holder with a row height and a click listener. setTemplatePack refills the row on every bind and
 * stores the pack id that onClick passes to the listener. Covers come from bundled assets, the
 * cache directory or a remote URL. A missing animated file is requested from CoverLoader with this
 * holder's adapter position.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.loader.CoverLoader
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.widgets.CrownView
import com.pellano.besticky.utilities.ImageTools
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.replaceExtToGif
import java.io.File
import java.util.Locale

/**
 * RecyclerView.ViewHolder which shows a template pack and reports its clicks
 *
 * @param view     The item view of this holder
 */
class TemplateViewHolder(view: View, viewSize: Int, val listener: OnItemClickListener) :
    RecyclerView.ViewHolder(view), View.OnClickListener {
    val context: Context = view.context

    /**
     * Empty until the first bind, so a click before any bind reports an empty id.
     */
    var packId = ""

    val coverImage: ImageView = view.findViewById(R.id.cover_image)
    val title: TextView = view.findViewById(R.id.title)
    val counter: TextView = view.findViewById(R.id.counter)
    val description: TextView = view.findViewById(R.id.description)
    val tagView: FrameLayout = view.findViewById(R.id.tag_view)
    val tagText: TextView = view.findViewById(R.id.tag_text)
    val crown: CrownView = view.findViewById(R.id.crown_view)
    val paymentIcon: ImageView = view.findViewById(R.id.payment_icon)
    val coverAnimPlayer: VideoView = view.findViewById(R.id.cover_anim_player)

    /**
     * Application cache directory; each pack's cover files are looked up in a folder named after
     * the pack id.
     */
    val cacheDir: File = BsApplication.context().cacheDir

    init {
        // Forces the row to the height passed by the creator instead of the layout's own height.
        view.layoutParams.height = viewSize
        view.requestLayout()
        view.setOnClickListener(this)
        // A prepared video loops, so the animated cover keeps playing until stopPlayback runs on
        // the next bind or on an error.
        coverAnimPlayer.setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.start()
        }
        // On a playback error the row falls back to the static image; returning true marks the
        // error as handled by this listener.
        coverAnimPlayer.setOnErrorListener { _, _, _ ->
            coverImage.visibility = View.VISIBLE
            coverAnimPlayer.visibility = View.GONE
            coverAnimPlayer.stopPlayback()
            return@setOnErrorListener true
        }
    }

    override fun onClick(v: View?) {
        listener.onItemClick(packId)
    }

    /**
     * Bind the view to a template pack
     *
     * @param pack the item to bind the data from
     */
    fun setTemplatePack(pack: PackTemplate?, adapter: PackTemplatesAdapter) {
        // A null item leaves the row showing whatever it was last bound to.
        if (pack == null) return
        packId = pack.id
        // The Updated badge takes precedence over any tags.
        if (pack.isUpdated) {
            tagText.text = context.getString(R.string.Updated)
            tagText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            tagText.setTextColor(Utilities.getColorTheme(context, R.attr.color_1))
            tagView.setBackgroundResource(R.drawable.tag_background_yellow)
            tagView.visibility = View.VISIBLE
        } else if (pack.tags.isNotEmpty()) {
            // Hidden first so that tags other than hot or new leave no badge. The first match,
            // compared case-insensitively under Locale.US, wins: tags [Sale, HOT, New] show "HOT"
            // with ic_fair.
            tagView.visibility = View.GONE
            for (tag in pack.tags) {
                when (tag.lowercase(Locale.US)) {
                    "hot" -> {
                        tagText.text = tag
                        tagText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_fair, 0, 0, 0)
                        tagText.setTextColor(Utilities.getColorTheme(context, R.attr.color_5))
                        tagView.setBackgroundResource(R.drawable.tag_background_hot)
                        tagView.visibility = View.VISIBLE
                        break
                    }
                    "new" -> {
                        tagText.text = tag
                        tagText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                        tagText.setTextColor(Utilities.getColorTheme(context, R.attr.color_1))
                        tagView.setBackgroundResource(R.drawable.tag_background_yellow)
                        tagView.visibility = View.VISIBLE
                        break
                    }
                }
            }
        } else {
            tagView.visibility = View.GONE
        }
        // A missing key counts as locked because only an explicit true passes the == true check.
        val remoteConfigContent = RConfigManager.getUnlockContent()
        val unlockInst = remoteConfigContent["instagram"] == true
        val unlockTT = remoteConfigContent["tik_tok"] == true
        // Example: isTikTok true, instagram false, tik_tok true gives paidTT true and paidInst
        // false, so the TikTok icon branch is taken.
        val paidTT = pack.isTikTok && !unlockInst && unlockTT
        val paidInst = pack.isTikTok && unlockInst && !unlockTT

        val isNoContent = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")
        // Both markers are reset because the holder is recycled; the branches below only switch
        // one on.
        crown.visibility = View.GONE
        paymentIcon.visibility = View.GONE
        // Free packs and premium users never show a marker, since every VISIBLE assignment is
        // inside this check.
        if (pack.isPaid && !BillingManager.isPremium) {
            if (paidTT && !paidInst) {
                // The icon or crown in the two social branches appears only when hasNoContent
                // reports true for both keys; otherwise the row stays unmarked.
                if (isNoContent) {
                    if (unlockTT) {
                        paymentIcon.visibility = View.VISIBLE
                        paymentIcon.setImageResource(R.drawable.ic_tik_tok)
                    } else {
                        crown.visibility = View.VISIBLE
                    }
                }
            } else if (!paidTT && paidInst) {
                if (isNoContent) {
                    if (unlockInst) {
                        paymentIcon.visibility = View.VISIBLE
                        paymentIcon.setImageResource(R.drawable.ic_insta_export_45)
                    } else {
                        crown.visibility = View.VISIBLE
                    }
                }
            } else if (paidTT && paidInst) {
                if (!isNoContent) {
                    crown.visibility = View.GONE
                }
            } else {
                // Any other paid pack, for example one with isTikTok false, shows the crown
                // whatever isNoContent says.
                crown.visibility = View.VISIBLE
            }
        }
        title.text = pack.title
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        counter.text = context.resources.getQuantityString(
            R.plurals.item_header_counter_stickers,
            pack.stickers.size, pack.stickers.size
        )
        description.text = pack.description

        // The same relative path, packId/cover.jpg, is used for the asset, the cache file and the
        // remote URL.
        val coverFolderFileName = "$packId/cover.jpg"
        val coverFile = File(cacheDir, coverFolderFileName)
        // Bundled asset, cached file, or remote URL, in that order
        val coverUri = if (pack.isLocal)
            Uri.parse("file:///android_asset/templatePacks/$coverFolderFileName")
        else if (coverFile.exists())
            Uri.fromFile(coverFile)
        else
            Uri.parse("${Utilities.getUrl()}templatePacks/$coverFolderFileName")

        ImageTools.loadCoverRGB565(
            itemView,
            coverUri, itemView.height,
            coverImage,
            pack.checkSum
        )
        // Resets to the static cover and stops any video left from a previous bind before deciding
        // on animation.
        coverImage.visibility = View.VISIBLE
        coverAnimPlayer.visibility = View.GONE
        coverAnimPlayer.stopPlayback()
        val animatedCover = pack.animatedCover
        if (!animatedCover.isNullOrEmpty()) {
            // The cached name comes from replaceExtToGif; a file ending in gif loads as an image,
            // and any other extension plays in the VideoView.
            val fileName = animatedCover.replaceExtToGif()
            val animFile = File(cacheDir, "$packId/$fileName")
            if (animFile.exists()) {
                if (animFile.extension == "gif") {
                    ImageTools.loadCoverGIF(itemView, Uri.fromFile(animFile), itemView.height, coverImage, pack.checkSum)
                } else {
                    coverAnimPlayer.setVideoURI(Uri.fromFile(animFile))
                    coverAnimPlayer.visibility = View.VISIBLE
                    coverImage.visibility = View.GONE
                }
            } else {
                // When nothing is cached, CoverLoader receives the adapter, this holder's position
                // and the checksum; until then the static cover stays visible.
                CoverLoader.loadFile(packId, fileName, adapter, bindingAdapterPosition, pack.checkSum)
            }
        }
    }
}
