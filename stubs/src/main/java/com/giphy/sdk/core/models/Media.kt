// Stand-in for the Giphy SDK's media record (see com/giphy/sdk/ui/Giphy.kt): the fields GiphyActivity reads.
// Parcelable, as the real one is, for the "gph_media" extra.
package com.giphy.sdk.core.models

import android.os.Parcel
import android.os.Parcelable

class Image(val gifUrl: String?, val webPUrl: String? = null, val mp4Url: String? = null)

class Images(val original: Image?)

class Media(
    val id: String,
    val url: String?,
    val images: Images,
    val source: String? = null,
    val type: String? = "gif"
) : Parcelable {
    /**
     * In this stub bitlyUrl and embedUrl just return url, and bitlyGifUrl and contentUrl return
     * the original GIF URL, whereas the Giphy SDK's Media holds each as its own API field.
     */
    val bitlyUrl: String? get() = url
    val bitlyGifUrl: String? get() = images.original?.gifUrl
    val contentUrl: String? get() = images.original?.gifUrl
    val embedUrl: String? get() = url
    val sourcePostUrl: String? get() = source
    val sourceTld: String? get() = source?.substringAfter("://")?.substringBefore('/')

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(url)
        dest.writeString(source)
        dest.writeString(type)
        dest.writeString(images.original?.gifUrl)
        dest.writeString(images.original?.webPUrl)
        dest.writeString(images.original?.mp4Url)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Media> {
            override fun createFromParcel(p: Parcel): Media {
                val id = p.readString() ?: ""
                val url = p.readString()
                val source = p.readString()
                val type = p.readString()
                return Media(id, url, Images(Image(p.readString(), p.readString(), p.readString())), source, type)
            }

            override fun newArray(size: Int): Array<Media?> = arrayOfNulls(size)
        }
    }
}
