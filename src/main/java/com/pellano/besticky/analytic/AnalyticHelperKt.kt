/*
 * Builds and sends the cut-background and save-sticker analytic events from the fields gathered in
 * AnalyticHelper. Each function posts its work to the main looper, so the fields are read when the
 * posted block runs, not when the function is called, and a reset made in between changes what is
 * sent. Both events share the text, add-on, delete and pattern fields. save_sticker adds the
 * template and emoji keys.
 */
@file:JvmName("AnalyticHelperKt")

package com.pellano.besticky.analytic

import android.os.Handler
import android.os.Looper

fun sendEventCutBackground() {
    Handler(Looper.getMainLooper()).post {
        with(AnalyticHelper) {
            val eventBuilder = Analytic.EventBuilder("cut_background")
            eventBuilder
                .set("source", stickerSource)
                .set("getPhoto", photoSource)
                .set("adjust", usedAdjust)
                .set("shape", shapeName)

            //text sets
            if (textCount > 0) {
                // Each item gets a leading comma, then the first char is dropped: {red, blue}
                // gives ",red,blue" and then "red,blue". An empty set leaves "", which sends a
                // real null. HashSet order is not insertion order.
                var textColor = ""
                textColors.forEach {
                    textColor += ",$it"
                }
                eventBuilder
                    .set("text", textCount)
                    .set("textColor", if (textColor.length > 1) textColor.substring(1) else null)
            } else {
                // With no text the key gets the literal string null, not a null value, the same as
                // the other absent fields.
                eventBuilder
                    .set("text", "null")
            }

            //Add once
            if (addOnsCount > 0) {
                // The add-on sets are joined only when addOnsCount is positive, so entries in them
                // are not sent while the count is zero.
                eventBuilder
                    .set("addOnceCount", addOnsCount)
                var addOnsString = ""
                this.addOns.forEach {
                    addOnsString += ",$it"
                }

                eventBuilder
                    .set("addOns", if (addOnsString.length > 1) addOnsString.substring(1) else null)

                // The same variable is reused for the category set, so it must be cleared first or
                // the categories would be appended to the add-on names.
                addOnsString = ""
                this.addOnsCategory.forEach {
                    addOnsString += ",$it"
                }
                eventBuilder
                    .set("addOnsCategory", if (addOnsString.length > 1) addOnsString.substring(1) else null)
            } else {
                eventBuilder
                    .set("addOnceCount", "null")
                    .set("addOns", "null")
                    .set("addOnsCategory", "null")
            }

            eventBuilder
                .set("textDelete", textDelete)
                .set("addOnsDelete", addOnsDelete)

            eventBuilder
                .set("pattern", patternColor)
            eventBuilder.send()
        }
    }
}

fun sendEventSaveSticker(parentPackTitle: String?, parentStickerId: String?, emoji: String) {
    Handler(Looper.getMainLooper()).post {
        // Keeps the part after the last slash, so packs/cats/s7 gives s7. An id without a slash is
        // kept whole, and a null or empty id gives the string null.
        val templateStickerName =
            if (!parentStickerId.isNullOrEmpty()) parentStickerId.substringAfterLast('/') else "null"

        with(AnalyticHelper) {
            val eventBuilder = Analytic.EventBuilder("save_sticker")
            eventBuilder
                .set("source", stickerSource)
                .set("getPhoto", photoSource)
                .set("adjust", usedAdjust)
                .set("shape", shapeName)
                .set("templatePackName", parentPackTitle ?: "null")
                .set("templatesStickerName", templateStickerName)
                .set("customerEmojiName", emoji)

            //text sets
            if (textCount > 0) {
                var textColor = ""
                textColors.forEach {
                    textColor += ",$it"
                }
                eventBuilder
                    .set("text", textCount)
                    .set("textColor", if (textColor.length > 1) textColor.substring(1) else null)
            } else {
                eventBuilder
                    .set("text", "null")
            }

            //Add once
            if (addOnsCount > 0) {
                eventBuilder
                    .set("addOnceCount", addOnsCount)
                var addOnsString = ""
                this.addOns.forEach {
                    addOnsString += ",$it"
                }

                eventBuilder
                    .set("addOns", if (addOnsString.length > 1) addOnsString.substring(1) else null)

                addOnsString = ""
                this.addOnsCategory.forEach {
                    addOnsString += ",$it"
                }
                eventBuilder
                    .set("addOnsCategory", if (addOnsString.length > 1) addOnsString.substring(1) else null)
            } else {
                eventBuilder
                    .set("addOnceCount", "null")
                    .set("addOns", "null")
                    .set("addOnsCategory", "null")
            }

            eventBuilder
                .set("textDelete", textDelete)
                .set("addOnsDelete", addOnsDelete)

            eventBuilder
                .set("pattern", patternColor)
            eventBuilder.send()
        }
    }
}
