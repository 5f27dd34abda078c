/*
 * One sticker cell in the camera strip: a square cover, a premium badge and a loading spinner. The
 * badge is chosen once at construction from the pack, the premium flag, remote config and
 * preferences, so it stays the same for every sticker bound to this holder. Each bind stores the
 * sticker id, shows the cached cover if content is ready, or else asks LoaderTemplateContent for
 * its state and queues a download when needed. Clicks report the last bound id.
 */
package com.pellano.besticky.ui.screen_camera

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.loader.LoaderTemplateContent
import com.pellano.besticky.loader.State
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.makeTSickerCoverPath
import java.io.File

class CameraStickerViewHolder(
    itemView: View,
    coverSize: Int,
    pack: PackTemplate,
    unlockContent: Map<String, Boolean>,
    private val listener: OnCameraStickerSelectListener
) : RecyclerView.ViewHolder(itemView) {

    private val cacheDir = itemView.context.cacheDir
    private val coverImage: ImageView = itemView.findViewById(R.id.cover_image)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    /**
     * Empty until the first setTemplateSticker with a non-null sticker; a click before that
     * reports "".
     */
    var stickerId: String = ""
        private set

    init {
        itemView.setOnClickListener {
            // bindingAdapterPosition is RecyclerView.NO_POSITION when the holder is no longer
            // bound to an adapter position.
            listener.onStickerSelected(stickerId, bindingAdapterPosition)
        }

        val crown = itemView.findViewById<ImageView>(R.id.crown_image)
        // The badge follows the remote config rather than the passed-in map
        val remoteUnlockContent = RConfigManager.getUnlockContent()
        val insta = remoteUnlockContent["instagram"] == true
        val tiktok = remoteUnlockContent["tik_tok"] == true
        // Both flags need a TikTok pack and exactly one of the two platforms enabled. For example,
        // with instagram and tik_tok both true, both are false and the generic crown is shown.
        val isTiktokCurrent = pack.isTikTok && !insta && tiktok
        val isInstagramCurrent = pack.isTikTok && insta && !tiktok
        // When false, a platform-specific branch hides the badge completely instead of showing the
        // crown.
        val smallIcon = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")

        // The badge only appears on paid packs for users who are not premium; every other case
        // hides it.
        if (pack.isPaid) {
            if (!BillingManager.isPremium) {
                if (isTiktokCurrent && !isInstagramCurrent) {
                    if (smallIcon) {
                        if (remoteUnlockContent["tik_tok"] == true) {
                            crown.setImageResource(R.drawable.ic_camera_tik_tok)
                        } else {
                            crown.setImageResource(R.drawable.ic_crown_small)
                        }
                        crown.visibility = View.VISIBLE
                    } else {
                        crown.visibility = View.GONE
                    }
                } else if (isInstagramCurrent && !isTiktokCurrent) {
                    if (smallIcon) {
                        if (remoteUnlockContent["instagram"] == true) {
                            crown.setImageResource(R.drawable.ic_insta_little)
                        } else {
                            crown.setImageResource(R.drawable.ic_crown_small)
                        }
                        crown.visibility = View.VISIBLE
                    } else {
                        crown.visibility = View.GONE
                    }
                } else {
                    crown.setImageResource(R.drawable.ic_crown_small)
                    crown.visibility = View.VISIBLE
                }
            } else {
                crown.visibility = View.GONE
            }
        } else {
            crown.visibility = View.GONE
        }

        val container = itemView.findViewById<FrameLayout>(R.id.cover_image_container)
        // Square cover: width and height both take coverSize.
        container.layoutParams.width = coverSize
        container.layoutParams.height = coverSize
    }

    /**
     * Null is ignored and leaves the previous sticker's id and image in place. Content that is not
     * yet loaded shows the spinner, and the cover appears on a later bind once loading has
     * finished.
     */
    fun setTemplateSticker(sticker: StickerTemplate?) {
        if (sticker == null) {
            return
        }
        this.stickerId = sticker.id
        val isReady = sticker.isContentLoaded
        if (isReady) {
            updateView(sticker)
        } else {
            progressBar.visibility = View.VISIBLE
            coverImage.visibility = View.GONE
            // FINISHED shows the cover even while isContentLoaded is still false. ERROR retries
            // only when online. UNDEFINED queues a first load. Any other state leaves the spinner
            // running.
            val state = LoaderTemplateContent.getState(stickerId)

            when (state) {
                State.FINISHED -> {
                    updateView(sticker)
                }
                State.ERROR -> {
                    if (NetworkStateManager.isOnline) {
                        LoaderTemplateContent.addTask(stickerId)
                    }
                }
                State.UNDEFINED -> {
                    LoaderTemplateContent.addTask(stickerId)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Uses the stickerId field, not sticker.id, so stickerId must already hold this sticker's id.
     */
    fun updateView(sticker: StickerTemplate) {
        // The checksum is part of the file name, so changed content points to a different cached
        // file.
        val covers = makeTSickerCoverPath(stickerId, sticker.checkSum)
        val coverFile = File(cacheDir, covers)
        coverImage.setImageURI(Uri.fromFile(coverFile))
        coverImage.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }
}
