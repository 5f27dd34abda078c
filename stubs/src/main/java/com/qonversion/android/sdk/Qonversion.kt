// Stand-in for the Qonversion SDK (its AAR can't be had here). Sends nothing: it keeps the config, the user
// properties and the attribution data it is given.
package com.qonversion.android.sdk

import com.qonversion.android.sdk.dto.QAttributionProvider
import com.qonversion.android.sdk.dto.QUserProperty

class Qonversion private constructor(private val config: QonversionConfig) {
    private val properties = mutableMapOf<QUserProperty, String>()
    private val attributions = mutableMapOf<QAttributionProvider, Map<String, Any>>()
    private var historicalDataSynced = false

    @Synchronized
    fun setProperty(key: QUserProperty, value: String) {
        properties[key] = value
    }

    @Synchronized
    fun syncHistoricalData() {
        historicalDataSynced = true
    }

    @Synchronized
    fun attribution(data: Map<String, Any>, provider: QAttributionProvider) {
        attributions[provider] = data
    }

    companion object {
        private var instance: Qonversion? = null

        /** Throws IllegalStateException before initialize(). */
        @JvmStatic
        val shared: Qonversion
            @Synchronized get() = instance ?: throw IllegalStateException("Qonversion.initialize() was not called")

        @JvmStatic
        @Synchronized
        fun initialize(config: QonversionConfig): Qonversion = Qonversion(config).also { instance = it }
    }
}
