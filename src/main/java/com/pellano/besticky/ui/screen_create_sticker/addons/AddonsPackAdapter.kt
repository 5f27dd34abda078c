/*
 * Shows each addon pack in packData as a selectable button with a cover image, a title, an
 * optional animation badge and a payment badge. onCreateViewHolder inflates item_addon_pack, and
 * onBindViewHolder fills it from the wrapper at that position. The cover comes from one of three
 * places: a resource id, a bundled asset loaded through Glide, or a cached file. If the cached
 * file is missing, it is fetched through LoaderPreparedContent, and the row is re-bound when the
 * fetch finishes. selectedPosition is shared by holder clicks and binding, so that one row is
 * marked selected.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import androidx.core.content.ContextCompat
import com.pellano.besticky.BsApplication
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.loader.State
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.widgets.BottomBarButtonStickerView
import com.pellano.besticky.utilities.PrefUtils

import java.io.File
import java.util.LinkedList
import java.util.Locale

import org.json.JSONException

/**
 * Adapter positions index packData directly. defIndex is the row selected at start. listener
 * receives a position only when the user picks a different row.
 */
class AddonsPackAdapter(
    private val packData: LinkedList<AddonPackInfoWrapper>,
    defIndex : Int = 0,
    private val listener: (Int) -> Unit,
) : RecyclerView.Adapter<AddonsPackAdapter.PackViewHolder>(){

    /**
     * Written in onClick and read in every bind, which sets each button's selected state from it.
     */
    var selectedPosition = defIndex
    private val unlockContent = RConfigManager.getUnlockContent()
    /**
     * Set from outside the adapter; finished downloads for positions below it do not trigger a
     * re-bind.
     */
    var firstVisiblePos = 0
    /**
     * Captured once when the adapter is built, for example "pt" becomes "PT", so a later locale
     * change is not picked up here.
     */
    private var loc = Locale.getDefault().language.uppercase(Locale.ROOT)

    override fun getItemCount(): Int {
        return packData.size
    }

    /**
     * Read once with the keys "tik_tok" and "instagram"; it gates the Instagram and TikTok badges
     * in onBindViewHolder.
     */
    var hasNoContent: Boolean = PrefUtils.hasNoContent(
        BsApplication.context(),
        "tik_tok",
        "instagram")

    /**
     * A shared Glide request built on the application context, used for asset covers and for cache
     * files below API 28.
     */
    var globalGlide: RequestBuilder<Drawable>
    init {
        globalGlide = Glide
            .with(BsApplication.context())
            .asDrawable()
            .encodeQuality(80)
            .priority(Priority.NORMAL)
    }

    inner class PackViewHolder(
        view: View,
        private val listener: (Int) -> Unit
    ) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        val icon: ImageView
        val animationIcon: ImageView
        val button: BottomBarButtonStickerView

        init {
            icon = view.findViewById(R.id.payment_icon)
            button = view.findViewById(R.id.button_view)
            animationIcon = view.findViewById(R.id.animation_icon)
            button.setOnClickListener(this)
        }


        /**
         * Re-binding oldPos clears the old row's selected state, while this button is marked
         * directly instead of being re-bound.
         */
        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            if (position == selectedPosition)
                return
            val oldPos = selectedPosition
            selectedPosition = position
            notifyItemChanged(oldPos)
            button.isSelected = true
            listener.invoke(position)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_addon_pack, parent, false)

        return PackViewHolder(view, listener)
    }

    /**
     * A single spinner instance that every holder in the loading state displays and restarts.
     */
    private var drawableLoading: CircularProgressDrawable = CircularProgressDrawable(BsApplication.context())

    /**
     * Both badge views are hidden first because recycled holders may still show badges from a
     * previous pack.
     */
    override fun onBindViewHolder(holder: PackViewHolder, position: Int) {
        val packInfoWrapper = packData[position]
        holder.button.isSelected = selectedPosition == position
        holder.icon.visibility = View.GONE
        holder.animationIcon.visibility = View.GONE
        val iconResId = packInfoWrapper.iconResId
        var nameLocalizeJson = ""
        var descLocalizeJson = ""

        // An icon resource id other than -1 marks a built-in pack: it skips the cover, the
        // animation badge and the localized title, but still gets the payment badge.
        if (iconResId != -1) {
            holder.button.setIcon(iconResId)
            holder.button.setTitle(packInfoWrapper.nameResId)
        } else {
            val coldPackName = packInfoWrapper.packID
            val isColdPack = packInfoWrapper.isLocal
            if (packInfoWrapper.isAnimated)
                holder.animationIcon.visibility = View.VISIBLE
            holder.animationIcon.setImageResource(R.drawable.ic_animated_sticks)

            // Non-local packs read their cover from
            // cacheDir/stickerImagePacks/<packID>/<coverImageName>; local packs read it from the
            // app assets.
            if (!isColdPack){
                val pathItem =  "stickerImagePacks/${coldPackName}/" +  packInfoWrapper.coverImageName
                val file = File(holder.button.context.cacheDir, pathItem)
                if (!file.exists()) {
                    // pos holds the position bound at request time. stillBound checks that the
                    // holder has not been recycled to another row before its view is touched. A
                    // FINISHED state re-binds pos, and that bind finds the file and decodes it. An
                    // ERROR state shows the error icon.
                    val listener = object : LoaderPreparedContent.OnFileStateListener{
                        var pos = 0
                        override fun onFileState(path: String, state: State) {
                            val stillBound = holder.bindingAdapterPosition == pos
                            if (stillBound)
                                holder.button.iconView.setImageDrawable(null)
                            when (state) {
                                State.FINISHED -> {
                                    if (pos >= firstVisiblePos)
                                        notifyItemChanged(pos)
                                }
                                State.ERROR -> {
                                    if (stillBound)
                                        holder.button.iconView.setImageResource(R.drawable.ic_baseline_error_24)
                                }
                                else -> {}
                            }
                        }

                    }
                    listener.pos = position
                    drawableLoading.setColorSchemeColors(
                        ContextCompat.getColor(BsApplication.context(), R.color.com_facebook_blue),
                        ContextCompat.getColor(BsApplication.context(), R.color.com_facebook_blue),
                        ContextCompat.getColor(BsApplication.context(), R.color.com_facebook_blue)
                    )
                    drawableLoading.centerRadius = 30f
                    drawableLoading.strokeWidth = 5f
                    holder.button.iconView.setImageDrawable(drawableLoading)
                    drawableLoading.start()
                    // The cover checksum is passed along with the cache-relative path.
                    LoaderPreparedContent.addFileLoadingTask(
                        pathItem, packInfoWrapper.coverImageChecksum,
                        listener
                    )
                } else {
                    drawableLoading.setColorSchemeColors(
                        ContextCompat.getColor(BsApplication.context(), R.color.com_facebook_blue),
                        ContextCompat.getColor(BsApplication.context(), R.color.com_facebook_blue),
                        ContextCompat.getColor(BsApplication.context(), R.color.com_facebook_blue)
                    )
                    drawableLoading.centerRadius = 30f
                    drawableLoading.strokeWidth = 5f
                    holder.button.iconView.setImageDrawable(drawableLoading)
                    drawableLoading.start()
                    // On API 28 and above, ImageDecoder decodes the file on the calling thread.
                    // The drawable is set inside post, and an AnimatedImageDrawable is started so
                    // animated covers play.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val source: ImageDecoder.Source = ImageDecoder.createSource(file)
                        val resultDrawable = ImageDecoder.decodeDrawable(source)
                        holder.button.iconView.post {
                            holder.button.iconView.setImageDrawable(resultDrawable)
                            if (resultDrawable is AnimatedImageDrawable)
                                resultDrawable.start()
                        }
                    } else {
                        Log.v("TAG", "WE LOAD PACKS BELOW 28")
                        globalGlide.load(Uri.fromFile(file)).into(holder.button.iconView)
                    }
                }
            }
            else {
                val pathItem = "file:///android_asset/stickerPacks/${coldPackName}/${packInfoWrapper.coverImageName}"
                globalGlide.load(Uri.parse(pathItem))
                    .placeholder(R.drawable.loading_progress_bar)
                    .error(R.drawable.ic_baseline_error_24)
                    .into(holder.button.iconView)
            }

            holder.icon.setImageResource(R.drawable.ic_crown_small)
            // Portuguese locales use the "PT-BR" localization key
            var curLoc = loc
            if (curLoc.contains("PT")){
                curLoc = "PT-BR"
            }

            // DEFAULT is read first and stays empty when missing. If the locale key throws, the
            // description stays empty.
            try {
                nameLocalizeJson = packInfoWrapper.localizeJsonObject.optString("DEFAULT")
                descLocalizeJson = packInfoWrapper.localizeJsonObject.getString(curLoc)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            // The first character is upper-cased with ROOT rules, so "summer" becomes "Summer".
            var readableID = packInfoWrapper.readableID
            if (readableID.isNotEmpty()){
                readableID = readableID[0].toString().uppercase(
                    Locale.ROOT) + readableID.substring(1)
            }
            // Later setTitle calls overwrite this one. The order of preference is: the locale
            // description, then the DEFAULT name, then readableID.
            holder.button.setTitle(readableID)
            if (descLocalizeJson.isNotEmpty()){
                descLocalizeJson = descLocalizeJson[0].toString().uppercase(Locale.ROOT) +
                        descLocalizeJson.substring(1)
                holder.button.setTitle(descLocalizeJson)
            } else if (nameLocalizeJson.isNotEmpty()){
                nameLocalizeJson = nameLocalizeJson[0].toString().uppercase(Locale.ROOT) +
                        nameLocalizeJson.substring(1)
                holder.button.setTitle(nameLocalizeJson)
            }
        }

        // Premium users get no payment badge. MONEY always shows a crown. INSTAGRAM and TIK_TOK
        // show a badge only when hasNoContent is true: the social icon if unlockContent enables
        // that key, otherwise a crown. Other payment types show nothing.
        if (!BillingManager.isPremium){
            when (packInfoWrapper.paymentType) {
                PaymentType.MONEY ->  {
                    holder.icon.setImageResource(R.drawable.ic_crown_little)
                    holder.icon.visibility = View.VISIBLE
                }
                PaymentType.INSTAGRAM ->  {
                    if (hasNoContent){
                        if (unlockContent["instagram"] == true)
                            holder.icon.setImageResource(R.drawable.ic_insta_little)
                        else
                            holder.icon.setImageResource(R.drawable.ic_crown_little)
                        holder.icon.visibility = View.VISIBLE
                    }
                }
                PaymentType.TIK_TOK -> {
                    if (hasNoContent){
                        if (unlockContent["tik_tok"] == true)
                            holder.icon.setImageResource(R.drawable.ic_tik_tok_little)
                        else
                            holder.icon.setImageResource(R.drawable.ic_crown_little)
                        holder.icon.visibility = View.VISIBLE
                    }
                }

                else -> {}
            }
        }
    }

}
