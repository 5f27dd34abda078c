/*
 * Standalone helpers for dp-to-pixel conversion and for mapping the device locale to a language
 * code. It also encodes URLs, builds sticker ids and cover paths, and clears a field by
 * reflection. Other helpers fire a short vibration and open a URL, falling back to an in-app web
 * view.
 */
package com.pellano.besticky.utilities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import com.pellano.besticky.ui.WebViewActivity
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.text.replaceAfterLast

/**
 * Scales by the display density, so 10dp at density 2.0 gives 20.0 pixels.
 */
fun dip(context: Context, value: Float) : Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)
}

fun dipPixelSize(context: Context, value: Float) : Int {
    return dip( context , value).roundToInt()
}

/**
 * Only RU, ES and PT-BR get their own code. Portuguese outside Brazil and every other language map
 * to "en".
 */
fun getContentLanguage(): String {
    return when (getLocalLanguage()) {
        "RU" -> "ru"
        "ES" -> "es"
        "PT-BR" -> "pt"
        else -> "en"
    }
}

fun getLocalLanguage(): String {
    val currentLocale: Locale = Locale.getDefault()
    // Uppercasing with Locale.ENGLISH keeps the result independent of the default locale's case
    // rules, such as Turkish dotted i.
    var local_lang = currentLocale.language.uppercase(Locale.ENGLISH)
    if (local_lang == "PT"){
        if (currentLocale.country.uppercase(Locale.ENGLISH) == "BR" ) {
            local_lang = "PT-BR"
        }
    }
    return local_lang
}

fun encodeUrl(url: String): String {
    // Characters in the allow list, '%' included, stay as they are. A space becomes %20, but an
    // existing %20 is not encoded again.
    return Uri.encode(url, "@#&=*+-_.,:!?()/~'%")
}

fun decodeUrl(url: String): String {
    return Uri.decode(url)
}

fun String.replaceExtToGif(): String {
    // "a.b.png" becomes "a.b.gif". A string with no dot is returned unchanged.
    return this.replaceAfterLast(".","gif")
}

fun makeStickerID(pack_id: String, sticker_id: String): String {
    return "${pack_id}/${sticker_id}"
}
fun makeTSickerCoverPath(sticker_id: String, check_sum: String, size: Int = 0): String {
    // ("s1","abc",128) gives "s1/cover.png_128_abc". A size of zero or less drops the size part,
    // giving "s1/cover.png_abc".
    return "${sticker_id}/cover.png${if (size > 0) "_$size" else ""}_${check_sum}"
}

@SuppressLint("DiscouragedPrivateApi")
fun resetField(target: Any, fieldName: String) {
    try {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones. Only a missing field is silently ignored.
        val field = target.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }
        field[target] = null
    } catch (_: NoSuchFieldException) {
    }
}

@Suppress("DEPRECATION")
fun vibrateShortPulse(vibrator: Vibrator?) {
    if(vibrator==null) return
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Sends a 50 ms pulse at amplitude 128 on the 1..255 scale. Older versions use the
            // default strength.
            vibrator.vibrate(VibrationEffect.createOneShot(50, 128))
        } else {
            vibrator.vibrate(50)
        }
    }catch (e:Exception){
        e.printStackTrace()
    }
}

fun showWebPage(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    catch (e: ActivityNotFoundException) {
        // Opens in application's built-in WebView
        WebViewActivity.start(context,url)
    }
}
