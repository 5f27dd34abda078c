/*
 * Keeps one private boolean: isNeedShow stays true until saveGDPRConfirming stores true, and
 * nothing here sets it back to false.
 */
package com.pellano.besticky.utilities

import android.content.Context

/**
 * Consent is asked for until the user confirms it once.
 */
object GdprUtilities {
    private const val PREFS_NAME = "gdpr"
    private const val CONFIRMED = "gdpr_confirmed"

    fun isNeedShow(context: Context): Boolean =
        !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(CONFIRMED, false)

    fun saveGDPRConfirming(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(CONFIRMED, true).apply()
}
