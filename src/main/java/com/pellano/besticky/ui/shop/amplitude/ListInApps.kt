/*
 * Holds a string list and serializes the object to JSON through Gson.
 */
package com.pellano.besticky.ui.shop.amplitude

import com.google.gson.Gson

import java.util.ArrayList

class ListInApps {

    val list = ArrayList<String>(2)

    fun toJson(): String? = Gson().toJson(this)
}
