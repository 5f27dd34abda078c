/*
 * Binds one pack's sticker images into a RecyclerView and reports taps by adapter position through
 * the listener. Each bind picks an image source. Base packs decode the image straight from app
 * assets, local packs load an asset URI with Glide, and other packs read a file from the cache
 * directory. When the cached file is missing, the adapter shows a spinning progress drawable and
 * queues a download with LoaderPreparedContent. The download callback marks the row changed, so a
 * later bind finds the file and decodes it with ImageDecoder, WebPDrawable or Glide, depending on
 * API level and the animation flag.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.loader.LoaderPreparedContent.OnFileStateListener
import com.pellano.besticky.loader.State
import com.github.penfeizhou.animation.webp.WebPDrawable
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class AddonsAdapter(
    private val addonsData: ArrayList<AddonStickerInfoWrapper>,
    private val packId: String,
    private val isAnimated: Boolean,
    private val isLocal : Boolean,
    private val isBasePack : Boolean,
    private val listener: (Int) -> Unit
) :
    RecyclerView.Adapter<AddonsAdapter.AddonViewHolder>() {
    override fun getItemCount(): Int {
        return addonsData.size
    }

    inner class AddonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.image_view)

        init {
            itemView.setOnClickListener {
                // If the item was removed before the click is handled, bindingAdapterPosition is
                // NO_POSITION (-1), and the listener receives that value unchanged.
                listener(bindingAdapterPosition)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddonViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_addon, parent, false)
        return AddonViewHolder(v)
    }


    /**
     * One progress drawable is shared by every holder waiting for a download, so restyling or
     * starting it affects all of them.
     */
    var circleDrawable = CircularProgressDrawable(BsApplication.context())

    override fun onBindViewHolder(holder: AddonViewHolder, position: Int) {
        val file: File
        val item = addonsData[position]
        if(isBasePack){
            try{
                val imageStream: InputStream = holder.itemView.context.assets.open(item.imagePath)
                // A null drawable leaves the view unchanged, and use closes the stream either way.
                val image: Drawable = imageStream.use { Drawable.createFromStream(it, null) } ?: return
                holder.imageView.setImageDrawable(image)
                return
            }catch (ioException: FileNotFoundException){
                ioException.printStackTrace()
            }
            return
        }

        if(isLocal){
            // Pack p1 and path 7/a.webp give the asset stickerPacks/p1/7/a.webp.
            val uri = Uri.parse("file:///android_asset/stickerPacks/${packId}/${item.imagePath}")
            Glide.with(holder.imageView).load(uri).into(holder.imageView)
            return
        }else {
            // The same relative path serves as the cache file location and as the key handed to
            // the loader.
            val path = "stickerImagePacks/${packId}/${item.imagePath}"
            file = File(holder.imageView.context.cacheDir, path)

            if (!file.exists()) {
                val fileState = object : OnFileStateListener {
                    var pos = 0
                    override fun onFileState(path: String, state: State) {
                        // The holder may have been recycled for another row since the request, so
                        // its image is touched only while it still shows the requested position.
                        val stillBound = holder.bindingAdapterPosition == pos
                        if (state == State.ERROR) {
                            if (stillBound) {
                                holder.imageView.setImageResource(R.drawable.ic_baseline_error_24)
                            }

                        } else {
                            if (stillBound) {
                                holder.imageView.setImageDrawable(null)
                            }
                            // For any state other than ERROR, the row is rebound so
                            // onBindViewHolder checks the cache file again.
                            notifyItemChanged(pos)
                        }
                    }

                }.apply { this.pos = position }

                val blue = ContextCompat.getColor(holder.imageView.context, R.color.com_facebook_blue)
                circleDrawable.setColorSchemeColors(
                    blue,
                    blue,
                    blue
                )
                circleDrawable.centerRadius = 30f
                circleDrawable.strokeWidth = 5f
                circleDrawable.start()

                holder.imageView.setImageDrawable(circleDrawable)

                LoaderPreparedContent.addFileLoadingTask(
                    path,
                    item.imageCheckSum,
                    fileState)
                return
            }
        }
        // On API 28 and above, ImageDecoder returns an AnimatedImageDrawable for animated images.
        // The decode runs on the binding thread, and only the view update is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source: ImageDecoder.Source = ImageDecoder.createSource(file)
            val drawable: Drawable = ImageDecoder.decodeDrawable(source)
            holder.imageView.post(Runnable {
                holder.imageView.setImageDrawable(drawable)
                if (drawable is AnimatedImageDrawable) {
                    drawable.start()
                }
            })
        } else if (isAnimated) {
            val drawable = WebPDrawable.fromFile(file.absolutePath)
            holder.imageView.setImageDrawable(drawable)
            drawable.start()
        } else {
            val uri = Uri.fromFile(file)
            Glide.with(holder.imageView).load(uri).into(holder.imageView)
        }
    }
}
