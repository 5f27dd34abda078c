package com.pellano.besticky.billing

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import androidx.preference.PreferenceManager

const val IN_APP_TEMPLATE: String = ".in_app."
const val PIT: String = "pit"
const val SP_TM: String = "sp_tm"

fun saveState(context: Context, id: String, time: Long) {
    PreferenceManager.getDefaultSharedPreferences(context)
            .edit { putLong(SP_TM, time); putString(PIT, id) }
}

const val TAG = "_BillingManager_"


fun loadLastState(context: Context): Boolean {
    val sp = PreferenceManager.getDefaultSharedPreferences(context)

    val pit_tm: Long = sp.getLong(SP_TM, 0)
    val sku_id: String? = sp.getString(PIT, null)
    Log.v("TAG", "PIT " + sku_id)
    Log.v("TAG", "PIT_SP_TM " + pit_tm)
    Log.v("TAG", "PIT_CURRENT " + System.currentTimeMillis())

    return sku_id != null && ((sku_id.contains(IN_APP_TEMPLATE)) || (pit_tm >= 1 && pit_tm >= System.currentTimeMillis()))
}
