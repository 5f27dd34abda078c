/*
 * Keeps session and sticker counters in a private preferences file. The rating dialog is due once
 * at least two sessions and three stickers are counted, until setShownRateDialog() records that it
 * was shown.
 */
package com.pellano.besticky.managers

import android.content.Context
import com.pellano.besticky.BsApplication

/**
 * Counts sessions and saved stickers, and asks for a rating once the user has come back and made
 * some stickers.
 */
object AppManager {
    private const val PREFS_NAME = "app_manager"
    private const val SESSIONS = "sessions"
    private const val STICKERS = "stickers"
    private const val RATE_SHOWN = "rate_shown"
    private const val MIN_SESSIONS = 2
    private const val MIN_STICKERS = 3

    private fun prefs() = BsApplication.context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun onStartSession(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A read-then-write increment; apply() saves asynchronously.
        prefs.edit().putInt(SESSIONS, prefs.getInt(SESSIONS, 0) + 1).apply()
    }

    fun updateStickerCounter() {
        prefs().edit().putInt(STICKERS, prefs().getInt(STICKERS, 0) + 1).apply()
    }

    /**
     * Example: 2 sessions and 3 stickers with no dialog shown give true, while 2 sessions and 2
     * stickers give false.
     */
    fun isNeedShowRateDialog(): Boolean = !prefs().getBoolean(RATE_SHOWN, false) &&
            prefs().getInt(SESSIONS, 0) >= MIN_SESSIONS && prefs().getInt(STICKERS, 0) >= MIN_STICKERS

    fun setShownRateDialog() {
        prefs().edit().putBoolean(RATE_SHOWN, true).apply()
    }
}
