/*
 * Holds in one shared object the choices a user makes while building a sticker, so the analytic
 * events can report them. resetBeforeCreateSticker clears the per-sticker fields before each new
 * sticker, while stickerSource and photoSource keep their values across stickers.
 */
package com.pellano.besticky.analytic

import com.pellano.besticky.borderColors
import okhttp3.internal.toHexString

object AnalyticHelper {
    var stickerSource = "null"
    var photoSource = "null"
    // Bit flags: 1 = erase used, 2 = restore used
    private var _usedAdjust = 0
    /**
     * The setter ORs in one bit per known value and ignores any other string. The getter maps the
     * sum back: setting erase then restore gives 3, which reads as both, and nothing set reads as
     * the string null.
     */
    var usedAdjust: String
        get() = when (_usedAdjust) {
            1 -> "erase"
            2 -> "restore"
            3 -> "both"
            else -> "null"
        }
        set(value) {
            if (_usedAdjust > 2) return
            if (value == "erase") {
                _usedAdjust = _usedAdjust or 0x01
            } else if (value == "restore") {
                _usedAdjust = _usedAdjust or 0x02
            }
        }
    var shapeName: String? = null

    var textCount = 0
    var textDelete = false
    val textColors = HashSet<String>()

    var addOnsCount = 0
    var addOnsDelete = false
    val addOns = HashSet<String>()
    val addOnsCategory = HashSet<String>()

    var patternColor = borderColors[0].toHexString()
    val patternValues = HashSet<String>()

    fun resetBeforeCreateSticker() {
        _usedAdjust = 0
        shapeName = null

        textCount = 0
        textDelete = false
        textColors.clear()

        addOnsCount = 0
        addOnsDelete = false
        addOns.clear()
        addOnsCategory.clear()

        patternColor = borderColors[0].toHexString()
        patternValues.clear()
    }

    val currentEventBuilder: Analytic.EventBuilder? = null
}
