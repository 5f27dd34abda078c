/*
 * Loads typefaces from app assets on first request and caches them by font name. A later request
 * with the same name reuses the cached one, even if its path differs.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.graphics.Typeface

import com.pellano.besticky.BsApplication
import com.pellano.besticky.utilities.FontInfo

object FontManager {

    val typefaceMap = HashMap<String, Typeface>(6)

    fun getFont(fontInfo: FontInfo): Typeface {
        val typeface: Typeface? = typefaceMap[fontInfo.name] ?: run {
            val tf = Typeface.createFromAsset(BsApplication.context().assets, fontInfo.path)
            typefaceMap[fontInfo.name] = tf
            tf
        }
        return typeface ?: Typeface.DEFAULT
    }
}
