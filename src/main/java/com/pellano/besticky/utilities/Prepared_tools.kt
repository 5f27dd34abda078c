/*
 * Helpers for prepared sticker packs. One picks a pack's display title from its JSON map of
 * localized titles. The other writes a 96x96 PNG icon for a pack under the app cache directory at
 * preparedPacks/<pack_id>/ic_pack.png.
 */
package com.pellano.besticky.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.data.PackPrepared
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Fallback order is the requested language key, then "DEFAULT", then "EN", then readableId. Each
 * step parses the JSON again, so malformed JSON ends at readableId.
 */
inline fun PackPrepared.getLocalizedTitle( localLanguage: String): String {
    var local_title =""
    try {
        local_title= JSONObject(localizedTitlesData).getString( localLanguage  )
    }catch (e: JSONException){
        try {
            local_title= JSONObject(localizedTitlesData).getString( "DEFAULT" )
        }catch (e: JSONException){
            try {
                local_title= JSONObject(localizedTitlesData).getString( "EN" )
            }catch (e: JSONException){
                local_title= readableId
            }
        }
    }
    return  local_title
}

fun createPreparedPackIcon(pack_id:String, sourceFile:File ){
    //save icon file
    val preparedPacksPath = File( BsApplication.context().getCacheDir(), "preparedPacks" +"/"+ pack_id )

    val source = BitmapFactory.decodeFile( sourceFile.absolutePath )
    val scaled = Bitmap.createScaledBitmap(source, 96, 96, true)
    // createScaledBitmap can hand back the source itself when it is already 96x96. The source is
    // recycled only when a new bitmap was made.
    if (source !== scaled) {
        source.recycle()
    }
    val file = File(preparedPacksPath, "ic_pack" + ".png")
    if (file.exists()) file.delete()
    try {
        FileOutputStream(file).use { out ->
            scaled.compress(Bitmap.CompressFormat.PNG, 85, out)
            out.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
        // Removes a partly written file when writing fails.
        if (file.exists()) file.delete()
    }
    scaled.recycle()
}
