/*
 * Reads and writes flags, strings and an export counter in a single private preferences file, each
 * through its own key constant. Setters use apply, so the disk write happens later while reads in
 * the same process already see the new value. saveExpCounter writes the export counter and its day
 * together, and getExpDate decodes that day back into a calendar.
 */
package com.pellano.besticky.utilities

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * The app's own settings, in one preferences file. Each value is read under the key it is
 * written with.
 */
object PrefUtils {
    private const val PREFS_NAME = "besticky_prefs"
    private const val TELEGRAM_USER_ID = "telegram_user_id"
    private const val HAS_NEW_TEMPLATES = "has_new_templates"
    /**
     * A prefix, not a whole key: setUnlockContent and hasNoContent append the caller's key to it,
     * so key x is stored as unlock_content_x.
     */
    private const val UNLOCK_CONTENT = "unlock_content_"
    private const val EXP_COUNTER = "exp_counter"
    private const val EXP_DATE = "exp_date"
    private const val FIRST_START = "first_start"
    private const val WT_SHOWN = "wt_shown"
    private const val PROMOCODE_DISABLE = "promocode_disable"
    private const val RATE_US_SUCCESS = "rate_us_success"
    private const val HAS_SHARED_PACKS_STICKERS = "has_shared_packs_stickers"
    private const val DEBUG_URL = "debug_url"

    /**
     * Within a process, getSharedPreferences returns the same cached instance for this name, so
     * repeated calls here don't reopen the file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getTelegramUserID(context: Context): String? = prefs(context).getString(TELEGRAM_USER_ID, null)

    @JvmStatic
    fun setTelegramUserID(context: Context, id: String) =
        prefs(context).edit().putString(TELEGRAM_USER_ID, id).apply()

    @JvmStatic
    fun isHasNewTemplates(context: Context): Boolean = prefs(context).getBoolean(HAS_NEW_TEMPLATES, false)

    @JvmStatic
    fun setHasNewTemplates(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(HAS_NEW_TEMPLATES, value).apply()

    /**
     * True while none of the given social unlocks has been made.
     */
    @JvmStatic
    fun hasNoContent(context: Context, vararg keys: String): Boolean =
        keys.none { prefs(context).getBoolean(UNLOCK_CONTENT + it, false) }

    @JvmStatic
    fun setUnlockContent(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(UNLOCK_CONTENT + key, value).apply()

    /**
     * Counts the exports of the current day: a new day starts again at one.
     */
    @JvmStatic
    fun saveExpCounter(context: Context) {
        val today = Calendar.getInstance()
        // Packs the day into one int as year*10000 + month*100 + day, with Calendar's month
        // counted from 0: month index 2, day 5 of year Y gives Y*10000 + 205.
        val day = today[Calendar.YEAR] * 10000 + today[Calendar.MONTH] * 100 + today[Calendar.DAY_OF_MONTH]
        // A stored day other than today, including the default 0 before any export, starts the
        // count again at 1.
        val count = if (prefs(context).getInt(EXP_DATE, 0) == day) getExpCounter(context) + 1 else 1
        // Both values go in one edit, so the day and its count are never stored apart.
        prefs(context).edit().putInt(EXP_DATE, day).putInt(EXP_COUNTER, count).apply()
    }

    @JvmStatic
    fun getExpCounter(context: Context): Int = prefs(context).getInt(EXP_COUNTER, 0)

    /**
     * The day of the last counted export, built as the callers build today: a cleared
     * GregorianCalendar with only year, month and day set. With no export yet it is in 1970.
     */
    @JvmStatic
    fun getExpDate(context: Context): Calendar {
        // Through the arithmetic below, the default decodes as 19700001 / 10000 = 1970, 19700001 /
        // 100 % 100 = 0 and 19700001 % 100 = 1.
        val day = prefs(context).getInt(EXP_DATE, 19700001)
        val calendar = GregorianCalendar()
        // clear() drops the time of day and all other fields, so only year, month and day are left
        // to compare.
        calendar.clear()
        calendar[Calendar.YEAR] = day / 10000
        calendar[Calendar.MONTH] = day / 100 % 100
        calendar[Calendar.DAY_OF_MONTH] = day % 100
        return calendar
    }

    @JvmStatic
    fun isFirstStart(context: Context): Boolean = prefs(context).getBoolean(FIRST_START, true)

    @JvmStatic
    fun resetFirstStart(context: Context) = prefs(context).edit().putBoolean(FIRST_START, false).apply()

    @JvmStatic
    fun isNeedShowWT(context: Context): Boolean = !prefs(context).getBoolean(WT_SHOWN, false)

    @JvmStatic
    fun setWTShown(context: Context) = prefs(context).edit().putBoolean(WT_SHOWN, true).apply()

    @JvmStatic
    fun isPromoCodeDisable(context: Context): Boolean = prefs(context).getBoolean(PROMOCODE_DISABLE, false)

    @JvmStatic
    fun setPromocodeDisable(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(PROMOCODE_DISABLE, value).apply()

    @JvmStatic
    fun setRateUsSuccess(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(RATE_US_SUCCESS, value).apply()

    @JvmStatic
    fun isHasSharedPacksStickers(context: Context): Boolean =
        prefs(context).getBoolean(HAS_SHARED_PACKS_STICKERS, false)

    @JvmStatic
    fun setDebugURL(context: Context, url: String) = prefs(context).edit().putString(DEBUG_URL, url).apply()
}
