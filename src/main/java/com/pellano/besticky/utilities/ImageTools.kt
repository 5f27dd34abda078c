/*
 * Loads images from a Uri into ImageViews through Glide, caching the decoded resource on disk, and
 * converts between dp and px using the system display density. Each loader builds its request from
 * the same pieces: a cache strategy, an optional scaling or size option, and a signature made from
 * the caller's string, with "0" used when that string is empty. Most loaders also attach the
 * spinning placeholder from makePlaceholder. The signature becomes part of Glide's cache key, so a
 * new signature for the same Uri makes Glide load it again instead of reusing the cached copy.
 * getBitmapFromAsset decodes a Bitmap from the app's assets and returns null on an I/O failure.
 */
package com.pellano.besticky.utilities

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.pellano.besticky.R
import java.io.IOException
import java.io.InputStream

object ImageTools {
    @Suppress("unused")
    fun downloadImageOnly(context: Context, uri: Uri, signature: String) {
        // submit() starts the load with no target, so the result only fills Glide's caches; the
        // returned future is discarded.
        Glide.with(context)
                .load(uri)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .signature(ObjectKey(if (TextUtils.isEmpty(signature)) "0" else signature))
                .submit()
    }

    /**
     * Uses the system display metrics rather than a context's, and the cast truncates; e.g.
     * density 2.0 turns 24 dp into 48 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    @Suppress("unused")
    fun loadBgImage(view: View, uri: Uri, imageView: ImageView, signature: String) {
        Glide.with(view)
                .load(uri)
                .apply(
                        RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .centerCrop()
                )
                .signature(ObjectKey(if (TextUtils.isEmpty(signature)) "0" else signature))
                .into(imageView)
    }

    /**
     * asGif decodes an animated GIF; override bounds decoding to a size by size pixel square, and
     * fitCenter scales into it keeping the aspect ratio.
     */
    fun loadCoverGIF(view: View, uri: Uri, size: Int, imageView: ImageView, signature: String) {
        Glide.with(view)
                .asGif()
                .load(uri)
                .apply(
                        RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .fitCenter()
                                .override(size, size)
                )
                .signature(ObjectKey(if (TextUtils.isEmpty(signature)) "0" else signature))
                .placeholder(makePlaceholder(view.context))
                .into(imageView)
    }

    @Suppress("unused")
    fun loadCoverRGB565(view: View, uri: Uri, size: Int, imageView: ImageView, signature: String) {
        // PREFER_RGB_565 asks for 2 bytes per pixel instead of the 4 of ARGB_8888, so the image
        // carries no alpha channel.
        Glide.with(view)
                .load(uri)
                .apply(
                        RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .fitCenter()
                                .override(size, size)
                )
                .signature(ObjectKey(if (TextUtils.isEmpty(signature)) "0" else signature))
                .placeholder(makePlaceholder(view.context))
                .into(imageView)
    }

    fun loadStickerImage(view: View, uri: Uri, imageView: ImageView, signature: String) {
        Glide.with(view)
                .load(uri)
                .apply(
                        RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .fitCenter()
                )
                .signature(ObjectKey(if (TextUtils.isEmpty(signature)) "0" else signature))
                .placeholder(makePlaceholder(view.context))
                .into(imageView)
    }

    /**
     * Decodes into Glide's WebpDrawable so animated WebP images can play; unlike the other loaders
     * it sets no fit or size option.
     */
    fun loadStickerWebp(view: View, uri: Uri, imageView: ImageView, signature: String) {
        Glide.with(view)
                .`as`(WebpDrawable::class.java)
                .load(uri)
                .apply(
                        RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                )
                .signature(ObjectKey(if (TextUtils.isEmpty(signature)) "0" else signature))
                .placeholder(makePlaceholder(view.context))
                .into(imageView)
    }

    /**
     * The !! throws a NullPointerException for a null context even though the parameter type
     * allows null.
     */
    fun makePlaceholder(context: Context?): Drawable {
        val progressDrawable = CircularProgressDrawable(context!!)
        progressDrawable.setColorSchemeColors(Utilities.getColorTheme(context, R.attr.colorControlActivated))
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT)
        // Started before it is returned so the spinner already animates while the request is still
        // pending.
        progressDrawable.start()
        return progressDrawable
    }

    /**
     * Inverse of dpToPx, and both truncate, so a round trip can lose a pixel: at density 1.5, 25
     * px becomes 16 dp and 16 dp becomes 24 px.
     */
    fun pxToDp(px: Int): Int {
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }

    @Suppress("unused")
    fun getBitmapFromAsset(assetManager: AssetManager, filePath: String?): Bitmap? {
        val istr: InputStream
        val bitmap: Bitmap?
        try {
            // A null path throws a NullPointerException here, which the IOException handler does
            // not catch.
            istr = assetManager.open(filePath!!)
            // use closes the stream even if decoding throws; decodeStream itself returns null for
            // data it cannot decode.
            bitmap = istr.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return bitmap
    }
}
