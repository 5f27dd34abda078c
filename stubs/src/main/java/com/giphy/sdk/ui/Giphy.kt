// Stand-in for the Giphy UI SDK (a content service whose SDK and API key can't be had here). It keeps the key it
// is given; the picker below offers GIFs from the app's own content server instead of Giphy's.
package com.giphy.sdk.ui

import android.content.Context

object Giphy {
    var apiKey: String? = null
        private set

    fun configure(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}
