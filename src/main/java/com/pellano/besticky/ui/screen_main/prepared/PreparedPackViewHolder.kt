/*
 * Binds one prepared sticker pack to a row that shows a tinted title strip, an optional payment
 * badge, a cover background and a horizontal list of the pack's stickers. The owning adapter calls
 * setPreparedPack on each bind, which records the pack id and readable id that onClick later sends
 * to analytics and the listener. The cover comes from bundled assets for local packs or from the
 * cache directory once downloaded. Otherwise it is queued with the loader, which reports back
 * through the given event receiver.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.utilities.ImageTools
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.getLocalizedTitle
import io.realm.RealmList
import java.io.File

class PreparedPackViewHolder(view: View, private val listener: OnItemClickListener) :
    RecyclerView.ViewHolder(view), View.OnClickListener {

    private val context: Context = view.context
    private val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
    private val backgroundImage = view.findViewById<ImageView>(R.id.background_image)
    private val buttonSeeAll = view.findViewById<TextView>(R.id.button_see_all)
    private val title = view.findViewById<TextView>(R.id.title_view)
    private val titleBackground = view.findViewById<View>(R.id.title_background)
    private val paymentIcon: ImageView = view.findViewById(R.id.payment_icon)

    /**
     * Empty until the first bind, so a click before setPreparedPack reports empty values.
     */
    private var packId: String = ""
    private var packName: String = ""

    init {
        val fontPath = "fonts/AvenirNext-Bold.ttf"
        val typeFont = Typeface.createFromAsset(view.context.assets, fontPath)
        title.typeface = typeFont
        buttonSeeAll.typeface = typeFont
        buttonSeeAll.visibility = View.INVISIBLE
        // One click handler serves the see-all button, the title and the title background.
        buttonSeeAll.setOnClickListener(this)
        title.setOnClickListener(this)
        titleBackground.setOnClickListener(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView also reports layout-driven callbacks with dx and dy of zero, so
                // only a real scroll of the inner sticker list reveals the see-all button.
                if (dx != 0 || dy != 0) {
                    buttonSeeAll.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // The see-all button is reported as seeAll and both title views as tapPack, but every
        // source then opens the same pack id.
        Analytic.EventBuilder("choose_ready_sticker_pack")
            .set("chooseSticker", if (v?.id == R.id.button_see_all) "seeAll" else "tapPack")
            .set("stickerPackName", packName)
            .send()
        listener.onItemClick(packId)
    }

    fun setPreparedPack(pack: PackPrepared,
                        localLanguage: String,
                        unlockContent: Map<String, Boolean>,
                        eventReceiver: EventReceiverP) {

        packId = pack.id
        packName = pack.readableId
        ContextCompat.getDrawable(context, R.drawable.title_prepared_pack_background)?.let {
            // mutate gives this drawable its own state, so tinting it with the pack's colour does
            // not tint other users of the same resource.
            it.mutate().colorFilter = PorterDuffColorFilter(pack.titleBackgroundColor, PorterDuff.Mode.SRC_IN)
            titleBackground.background = it
        }

        // Hidden first because holders are recycled, and only the branches below make it visible
        // again.
        paymentIcon.visibility = View.GONE
        // Unlock flags come from remote config, not from the passed map
        val remoteUnlockContent = RConfigManager.getUnlockContent()
        var isTikTokPayment = false
        var isInstaPayment = false
        if (pack.isTikTok) {
            val isUnlockInsta = remoteUnlockContent["instagram"] == true
            val isUnlockTT = remoteUnlockContent["tik_tok"] == true
            // The two flags exclude each other and are set only for TikTok packs. For example,
            // instagram true with tik_tok false gives an Instagram payment, while both true or
            // both false leaves both flags false.
            isTikTokPayment = !isUnlockInsta && isUnlockTT
            isInstaPayment = isUnlockInsta && !isUnlockTT
        }
        val hasExclusive = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")
        // Premium users and free packs get no badge. A paid pack with exactly one platform flag
        // shows that platform's icon, but only when hasExclusive holds, and every other paid pack
        // shows the crown.
        if (pack.isPaid && !BillingManager.isPremium) {
            if (isInstaPayment && !isTikTokPayment) {
                if (hasExclusive) {
                    if (remoteUnlockContent["instagram"] == true) {
                        paymentIcon.setImageResource(R.drawable.ic_insta_sticker)
                    } else {
                        paymentIcon.setImageResource(R.drawable.ic_crown_56)
                    }
                    paymentIcon.visibility = View.VISIBLE
                }
            } else if (isTikTokPayment && !isInstaPayment) {
                if (hasExclusive) {
                    if (remoteUnlockContent["tik_tok"] == true) {
                        paymentIcon.setImageResource(R.drawable.ic_tik_tok_56)
                    } else {
                        paymentIcon.setImageResource(R.drawable.ic_crown_56)
                    }
                    paymentIcon.visibility = View.VISIBLE
                }
            } else {
                paymentIcon.setImageResource(R.drawable.ic_crown_56)
                paymentIcon.visibility = View.VISIBLE
            }
        }

        title.text = pack.getLocalizedTitle(localLanguage)
        // This relative path serves as the asset path, the cache path and the download key. For
        // pack p1 with cover c.webp the cache lookup is preparedPacks/p1/c.webp, falling back to
        // preparedPacks/p1/cover.webp.
        val coverUri = "preparedPacks/$packId/${pack.cover}"
        var coverFile = File(context.cacheDir, coverUri)
        if (!coverFile.exists()) {
            coverFile = File(context.cacheDir, "preparedPacks/$packId/cover.webp")
        }

        val checksum = pack.coverChecksum
        if (pack.isLocal) {
            val uri = Uri.parse("file:///android_asset/$coverUri")
            ImageTools.loadBgImage(itemView, uri, backgroundImage, checksum)
        } else if (coverFile.exists()) {
            val uri = Uri.fromFile(coverFile)
            ImageTools.loadBgImage(itemView, uri, backgroundImage, checksum)
        } else {
            // Clears any cover left by a recycled row while the download is queued.
            backgroundImage.setImageResource(R.drawable.transparent_rect)
            LoaderPreparedContent.addFileLoadingTask(coverUri, checksum, eventReceiver)
        }

        buttonSeeAll.visibility = View.INVISIBLE

        // Sorting a copy leaves pack.stickers in its stored order.
        val list = RealmList<StickerPrepared>().also {
            it.addAll(pack.stickers)
        }
        if (list.size > 1) {
            list.sortBy { it.z_fok_pack }
        }

        recyclerView.adapter = PreparedPacksStickersAdapter(list, packId, packName, listener, pack.isLocal)
    }
}
