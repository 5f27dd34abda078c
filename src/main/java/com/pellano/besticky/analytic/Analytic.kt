/*
 * Forwards events and user properties to both Amplitude and Firebase Analytics. EventBuilder
 * gathers parameters in order, then send turns them into a JSON object for Amplitude and a Bundle
 * for Firebase. The property helpers map one key and value onto an Amplitude Identify and a
 * Firebase user property; updateCountStickerPack counts the stored sticker packs and records that
 * count.
 */
package com.pellano.besticky.analytic

import android.content.Context
import android.os.Bundle
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.google.firebase.analytics.FirebaseAnalytics
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.data.StickerPack
import io.realm.Realm
import org.json.JSONObject

/**
 * Hands events and user properties on to the analytics SDKs that BsApplication starts:
 * Amplitude and Firebase Analytics.
 */
object Analytic {

    class EventBuilder(private val name: String) {
        /**
         * Setting a key again replaces its value but keeps its first position.
         */
        private val params = LinkedHashMap<String, Any?>()

        fun set(key: String, value: Any?): EventBuilder {
            params[key] = value
            return this
        }

        fun send(context: Context? = null) {
            val ctx = context ?: BsApplication.context()
            val json = JSONObject()
            val bundle = Bundle()
            params.forEach { (key, value) ->
                json.put(key, value)
                // Firebase gets every Number as a long, so 2.7 becomes 2; anything else, null
                // included, is put in as a string.
                when (value) {
                    is Number -> bundle.putLong(key, value.toLong())
                    else -> bundle.putString(key, value?.toString())
                }
            }
            Amplitude.getInstance().logEvent(name, json)
            FirebaseAnalytics.getInstance(ctx).logEvent(name, bundle)
        }
    }

    fun setUserProperty(context: Context, key: String, value: Any) {
        // Amplitude keeps Int and Boolean typed, while any other value, a Long included, goes as
        // its string; Firebase always gets the string.
        Amplitude.getInstance().identify(
            when (value) {
                is Int -> Identify().set(key, value)
                is Boolean -> Identify().set(key, value)
                else -> Identify().set(key, value.toString())
            }
        )
        FirebaseAnalytics.getInstance(context).setUserProperty(key, value.toString())
    }

    fun setOnceUserProperty(context: Context, key: String, value: String) {
        Amplitude.getInstance().identify(Identify().setOnce(key, value))
        FirebaseAnalytics.getInstance(context).setUserProperty(key, value)
    }

    fun incrementUserProperty(context: Context, key: String) {
        Amplitude.getInstance().identify(Identify().add(key, 1))
        // On the Firebase side an increment is only logged as an event, e.g. "increment_share" for
        // the key "share".
        FirebaseAnalytics.getInstance(context).logEvent("increment_$key", null)
    }

    fun updateCountStickerPack(context: Context) {
        // use closes the Realm instance once the packs are counted.
        val count = Realm.getDefaultInstance().use { it.where(StickerPack::class.java).findAll().size }
        setUserProperty(context, "countPack", count)
    }

    fun sendPurchase(context: Context, skuId: String, orderId: String) {
        EventBuilder("purchase").set("productId", skuId).set("orderId", orderId).send(context)
    }
}
