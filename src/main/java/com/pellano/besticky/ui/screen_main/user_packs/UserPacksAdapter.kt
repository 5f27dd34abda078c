package com.pellano.besticky.ui.screen_main.user_packs

import android.content.Context
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pellano.besticky.R
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.utilities.OnItemClickListener
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import java.io.File

/**
 * User stickers adapter
 * can work in normal mode (Show packs)
 * or in inserted mode for inserting pack on sent
 */
class UserPacksAdapter(packs: OrderedRealmCollection<StickerPack>, listener: OnItemClickListener, val insertData: Boolean, val animatedSticker: Boolean)
    : RealmRecyclerViewAdapter<StickerPack, UserPacksAdapter.PackViewHolder>(packs, true, true)
{
    val packs: OrderedRealmCollection<StickerPack>
    val listener: OnItemClickListener
    val insertedMode: Boolean
    /**
     * Starts false; in inserted mode it decides which kind of pack is greyed out.
     */
    var isAnimatedSticker:Boolean = false

    // Provide a suitable constructor (depends on the kind of dataset)
    init {
        this.packs = packs
        this.listener = listener
        this.insertedMode = insertData
    }

    override fun getItemCount(): Int {
        return packs.size
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackViewHolder {
        // create a new view

        val v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker_pack, parent, false)
        // Every row uses the same layout and holder type, so viewType is not used.
        return PackViewHolder(v, listener)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: PackViewHolder, position: Int) {
        // - get element from your data set at this position
        // - replace the contents of the view with that element
        holder.setStickerPack(packs[position])
    } // end onBindViewHolder

    /**
     * Holder describes item
     */
    inner class PackViewHolder(view: View, listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
        val context: Context
        val filesDir: File
        val coverImage: ImageView
        val title: TextView
        val counter: TextView
        val authorName: TextView
        val rootView: CardView
        val imagePlayStickers: ImageView
        var packId: String = ""

        /**
         * Align data to some pack
         */
        fun setStickerPack(pack: StickerPack?) {
            if (pack == null)
                return
            packId = pack.id
            title.text = pack.name
            counter.text = context.resources.getQuantityString(R.plurals.item_header_counter_stickers,pack.stickers.size,pack.stickers.size)
            authorName.text = pack.publisher
            coverImage.visibility = View.VISIBLE

            // Holders are recycled, so the background and play icon are reset on every bind;
            // otherwise a previous pack's state would show. The tag is reset here too.
            itemView.tag = null
            rootView.setBackgroundColor(Color.WHITE)
            Log.v("TAG","PACK IS ANIM" + pack.isAnimated)
            imagePlayStickers.visibility = View.GONE

            if (pack.isAnimated)
            {
                imagePlayStickers.visibility = View.VISIBLE
            }
            else
            {
                imagePlayStickers.visibility = View.GONE
            }

            // In inserted mode a non-empty pack of the other kind (static vs animated) is greyed
            // and tagged, and its click reports the tag instead of the pack id.
            if (insertedMode && isAnimatedSticker && !pack.isAnimated && !pack.stickers.isEmpty())
            {
                itemView.tag = "staticpack"

                rootView.setBackgroundColor(Color.parseColor("#e9e9e9"))
            }
            else if (insertedMode && !isAnimatedSticker && pack.isAnimated && !pack.stickers.isEmpty())
            {
                itemView.tag = "animatedpack"
                rootView.setBackgroundColor(Color.parseColor("#e9e9e9"))
            }


            // Animated pack with a cover: decoded directly on API 28+, loaded through Glide below
            // that, or replaced by the first sticker's static webp when the cover file is missing.
            if(pack.stickers.isNotEmpty()) {
                val packItemSticker = pack.stickers[0]

                //display anim webp sticker instead of static one
                if(pack != null && pack.isAnimated && pack.coverFileName != null && pack.coverFileName!!.isNotEmpty())
                {
                    val fileWebp = File(filesDir,packId + "/" + pack.coverFileName)
                    // O_MR1 is API 27, so this branch runs only where ImageDecoder is available.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && fileWebp.exists()) {
                        val source = ImageDecoder.createSource(fileWebp)
                        val drawable = ImageDecoder.decodeDrawable(source)
                        coverImage.setImageDrawable(drawable)
                        if(drawable is AnimatedImageDrawable)
                            drawable.start()
                        // Returning here keeps the Glide loads below from replacing the decoded
                        // drawable.
                        return
                    }

                    if (fileWebp.exists()) {
                        Glide.with(context).load(fileWebp).into(coverImage)
                        return
                    }

                    val file = File(filesDir,packId + "/" + packItemSticker?.fileNameWEBP)
                    Glide.with(context).load(file).into(coverImage)
                    return
                }

                // show the pack cover if it has one
                if(pack != null && pack.coverFileName != null && pack.coverFileName!!.isNotEmpty())
                    Glide.with(context).load(File(filesDir,packId + "/" + pack.coverFileName)).into(coverImage)
                else
                    coverImage.setImageDrawable(null)
            } // end if stickers not empty
            else
            {
                if(pack != null && pack.coverFileName != null && pack.coverFileName!!.isNotEmpty())
                    Glide.with(context).load(File(filesDir,packId + "/" + pack.coverFileName)).into(coverImage)
                else
                    coverImage.setImageDrawable(null)
            }
        } // end setStickerPack

        init {
            view.setOnClickListener {
                if(insertedMode)
                {
                    // A String tag replaces the pack id, so the listener receives "staticpack" or
                    // "animatedpack" for packs of the other kind.
                    if(view.getTag() != null && view?.getTag() is String)
                        listener.onItemClick(view?.getTag() as String)
                    else
                        listener.onItemClick(packId)
                }
                else
                    listener.onItemClick(packId)
            } // end setOnClickListener
            // Context and files directory are captured once per holder and reused on every bind.
            context = view.context
            filesDir = context.filesDir
            coverImage = view.findViewById(R.id.cover_image)
            title = view.findViewById(R.id.title)
            counter = view.findViewById(R.id.counter)
            authorName = view.findViewById(R.id.author_name)

            rootView = view.findViewById(R.id.rootView)
            imagePlayStickers = view.findViewById(R.id.imageplaystickers)

        } // end Constructor
    }
}
