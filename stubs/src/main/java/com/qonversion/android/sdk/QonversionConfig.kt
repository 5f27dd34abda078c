// Stand-in for the Qonversion SDK's configuration (its AAR can't be had here; see Qonversion).
package com.qonversion.android.sdk

import android.content.Context
import com.qonversion.android.sdk.dto.QLaunchMode

class QonversionConfig private constructor(
    private val context: Context,
    private val projectKey: String,
    private val launchMode: QLaunchMode
) {
    class Builder(private val context: Context, private val projectKey: String, private val launchMode: QLaunchMode) {
        fun build(): QonversionConfig = QonversionConfig(context.applicationContext, projectKey, launchMode)
    }
}
