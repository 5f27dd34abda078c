/*
 * Reads Firebase Remote Config values and turns them into typed objects or boolean flags. The two
 * Gson parsers, createFromJson for remote values and createFromDefaultJson for RCDefaults, are the
 * base the other methods build on. getPurchasesIDs merges product IDs from both sources into a
 * cached set, which stays filled until reset() clears it. The flag readers parse with org.json and
 * return false, or an all-false map, when the JSON is malformed.
 */
package com.pellano.besticky.remote_config

import com.pellano.besticky.ui.shop.ShopConfigEntity
import com.pellano.besticky.ui.shop.amplitude.SuperSaleEntity
import com.pellano.besticky.utilities.NetworkStateManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import org.json.JSONObject

object RConfigManager {
    private val gson: Gson = GsonBuilder()
            .create()
    /**
     * Filled once by getPurchasesIDs and returned as the same instance. Being a set, it keeps the
     * IDs that appear in both remote and default configs only once.
     */
    private val purchasesIDs = hashSetOf<String>()

    /**
     * Only JsonSyntaxException is caught, so a syntax error gives null instead of propagating.
     */
    fun <T> createFromDefaultJson(key: String, classOfT: Class<T>): T? {
        return try {
            gson.fromJson(RCDefaults.defaults[key], classOfT)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Same parsing as createFromDefaultJson, but the JSON text comes from the current
     * remote-config value for the key.
     */
    fun <T> createFromJson(key: String, classOfT: Class<T>): T? {
        return try {
            FirebaseRemoteConfig.getInstance().all
            val jsonString = FirebaseRemoteConfig.getInstance().getString(key)
            gson.fromJson(jsonString, classOfT)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The set is rebuilt only while it is empty, so later remote-config changes are not seen until
     * reset() runs. With the current defaults, all four default configs list the same two IDs and
     * add just two entries.
     */
    fun getPurchasesIDs(): Set<String> {
        if (purchasesIDs.isEmpty()) {
            val ss_wt = createFromJson(RCKeys.ss_wt, ShopConfigEntity::class.java)
            val ss_int = createFromJson(RCKeys.ss_internal, ShopConfigEntity::class.java)
            val ss_launch = createFromJson(RCKeys.ss_launch_app, ShopConfigEntity::class.java)
            val ss_export = createFromJson(RCKeys.ss_export, ShopConfigEntity::class.java)

            val ss_wt_d = createFromDefaultJson(RCKeys.ss_wt, ShopConfigEntity::class.java)
            val ss_int_d = createFromDefaultJson(RCKeys.ss_internal, ShopConfigEntity::class.java)
            val ss_launch_d = createFromDefaultJson(RCKeys.ss_launch_app, ShopConfigEntity::class.java)
            val ss_export_d = createFromDefaultJson(RCKeys.ss_export, ShopConfigEntity::class.java)

            ss_wt?.let { purchasesIDs.addAll(it.availableProductIDs) }
            ss_int?.let { purchasesIDs.addAll(it.availableProductIDs) }
            ss_launch?.let { purchasesIDs.addAll(it.availableProductIDs) }
            ss_export?.let { purchasesIDs.addAll(it.availableProductIDs) }

            ss_wt_d?.let { purchasesIDs.addAll(it.availableProductIDs) }
            ss_int_d?.let { purchasesIDs.addAll(it.availableProductIDs) }
            ss_launch_d?.let { purchasesIDs.addAll(it.availableProductIDs) }
            ss_export_d?.let { purchasesIDs.addAll(it.availableProductIDs) }

            // The gift dialog's product and the super-sale products are priced from the same query.
            listOfNotNull(ss_wt, ss_int, ss_launch, ss_export, ss_wt_d, ss_int_d, ss_launch_d, ss_export_d)
                .forEach { if (!it.addProductID.isNullOrEmpty()) purchasesIDs.add(it.addProductID) }
            // If super_sale does not parse, a default-constructed SuperSaleEntity is used and its
            // two IDs are added as they are.
            val superSale = createFromJson(RCKeys.super_sale, SuperSaleEntity::class.java) ?: SuperSaleEntity()
            purchasesIDs.add(superSale.productId)
            purchasesIDs.add(superSale.secondaryProductId)
        }
        return purchasesIDs
    }

    // Kotlin callers read this as a property.
    val unlockContent: Map<String, Boolean>
        /**
         * Renaming the JVM getter avoids a signature clash with the getUnlockContent() function
         * below, since both would otherwise compile to getUnlockContent().
         */
        @JvmName("unlockContentMap") get() = getUnlockContent()

    /**
     * Every key of the JSON object is copied. A value that getBoolean cannot read throws
     * JSONException, and the whole result then falls back to tik_tok and instagram both false.
     */
    fun getUnlockContent(): Map<String, Boolean> {
        val jsonString = FirebaseRemoteConfig.getInstance().getString(RCKeys.unlock_content)
        return try {
            val map = HashMap<String, Boolean>()
            val json = JSONObject(jsonString)
            for (key: String in json.keys()) {
                map[key] = json.getBoolean(key)
            }
            map
        } catch (e: JSONException) {
            mapOf(
                    Pair(RCKeys.tik_tok, false),
                    Pair(RCKeys.instagram, false)
            )
        }
    }

    /**
     * If the remote config parses, the result is true. If it does not and the device is online,
     * the result is false without consulting defaults. Only offline, or after an exception, does
     * the RCDefaults entry decide. A key with no default therefore returns false offline.
     */
    fun isShowSSForKey(key: String): Boolean {
        return try {
            val ss = createFromJson(key, ShopConfigEntity::class.java)
            if (ss != null) return true
            if (NetworkStateManager.isOnline) {
                return false
            }
            val ssDefault = createFromDefaultJson(key, ShopConfigEntity::class.java)
            return ssDefault != null
        } catch (e: Exception) {
            val ssDefault = createFromDefaultJson(key, ShopConfigEntity::class.java)
            e.printStackTrace()
            return ssDefault != null
        }
    }

    /**
     * The loop keeps only the last boolean read, so {"gift_promocode":true} gives true. An empty
     * object gives false, and so does any value that fails to parse.
     */
    fun isPromodeEnable(): Boolean {
        val jsonString = FirebaseRemoteConfig.getInstance().getString(RCKeys.gift_promocode)
        return try {
            val json = JSONObject(jsonString)
            var isOn = false
            for (key: String in json.keys()) {
                isOn = json.getBoolean(key)
            }
            return isOn
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * A missing allowOnlyThreeTimesPerDay field throws JSONException and yields false, the same as
     * malformed JSON.
     */
    fun isPackExportLimited(): Boolean {
        val jsonString = FirebaseRemoteConfig.getInstance().getString(RCKeys.pack_export)
        jsonString?.let {
            return try {
                val json = JSONObject(it)
                json.getBoolean("allowOnlyThreeTimesPerDay")
            } catch (e: JSONException) {
                false
            }
        } ?: return false
    }

    /**
     * Clearing the cache makes the next getPurchasesIDs call rebuild it from the current configs.
     */
    fun reset() {
        purchasesIDs.clear()
    }
}
