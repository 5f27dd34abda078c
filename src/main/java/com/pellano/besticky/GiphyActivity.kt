/*
 * Screen for browsing Giphy content. A button opens GiphyDialogFragment with the shared settings,
 * and Glide loads the chosen item's original GIF into the image view. The activity registers
 * itself as the selection listener, so onGifSelected receives each pick, logs its Media fields and
 * renders it. onActivityResult also logs any Media returned under the gph_media extra.
 */
package com.pellano.besticky

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pellano.besticky.utilities.ImageTools
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.views.GiphyDialogFragment

class GiphyActivity : AppCompatActivity(),
    GiphyDialogFragment.GifSelectionListener {

    companion object {
        /**
         * Launches the activity with a plain explicit Intent that carries no extras.
         */
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, GiphyActivity::class.java)
            context.startActivity(intent)
        }
    }

    lateinit var imageView: ImageView

    /**
     * One settings object is filled in onCreate and reused for every dialog the button opens.
     */
    val settings: GPHSettings = GPHSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giphy)
        imageView = findViewById(R.id.image_view)

        // Giphy has to be configured before the button below creates any dialog.
        Giphy.configure(this, "YOUR_GIPHY_API_KEY")

        settings.theme = GPHTheme.Light
        settings.mediaTypeConfig = arrayOf(
            GPHContentType.gif,
            GPHContentType.sticker,
            GPHContentType.text,
            GPHContentType.emoji
        )
        settings.showConfirmationScreen = true
        settings.stickerColumnCount = 3

        findViewById<View>(R.id.button_show_giphy).setOnClickListener {
            // Setting the listener on each new dialog routes its selection to onGifSelected here.
            GiphyDialogFragment.newInstance(settings).apply {
                gifSelectionListener = this@GiphyActivity
            }.show(supportFragmentManager, "giphy_dialog")
        }

        findViewById<View>(R.id.button_send_wa).setOnClickListener {

        }
    }

    override fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType) {
        printLog(media)
        // Only the original rendition is shown; when Giphy supplies none, nothing is loaded and
        // the view keeps its current image.
        val original = media.images.original
        if (original != null) {
            // RESOURCE caches the decoded result on disk, and the generated placeholder shows
            // while the GIF downloads.
            Glide.with(this)
                .asGif()
                .load(original.gifUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter())
                .placeholder(ImageTools.makePlaceholder(this))
                .into(imageView)
        }
    }

    override fun didSearchTerm(term: String) {}
    override fun onDismissed(selectedContentType: GPHContentType) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            // Reads the Media stored under gph_media; results without it are only passed to super.
            val mediaExtra = data.getParcelableExtra<Media>("gph_media")
            if (mediaExtra != null) {
                printLog(mediaExtra)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Logs each Media link plus the original rendition's GIF, WebP and MP4 urls under the _GIPHY_
     * tag; a missing rendition prints null.
     */
    @SuppressLint("LogNotTimber")
    fun printLog(media: Media) {
        Log.i("_GIPHY_", "id: ${media.id}")
        Log.i("_GIPHY_", "Url: ${media.url}")
        Log.i("_GIPHY_", "bitlyUrl: ${media.bitlyUrl}")
        Log.i("_GIPHY_", "bitlyGifUrl: ${media.bitlyGifUrl}")
        Log.i("_GIPHY_", "contentUrl: ${media.contentUrl}")
        Log.i("_GIPHY_", "embedUrl: ${media.embedUrl}")
        Log.i("_GIPHY_", "sourcePostUrl: ${media.sourcePostUrl}")
        Log.i("_GIPHY_", "source: ${media.source}")
        Log.i("_GIPHY_", "sourceTld: ${media.sourceTld}")
        Log.i("_GIPHY_", "type: ${media.type}")
        Log.i("_GIPHY_", "img gifUrl: ${media.images.original?.gifUrl}")
        Log.i("_GIPHY_", "img webPUrl: ${media.images.original?.webPUrl}")
        Log.i("_GIPHY_", "img mp4Url: ${media.images.original?.mp4Url}")
    }

}
