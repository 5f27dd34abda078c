/*
 * Downloads template pack cover files into the app cache directory, with at most one request per
 * relative path at a time. loadFile builds the path and skips it if a download for it is already
 * running, the file already exists or the device is offline. Otherwise it records the requesting
 * adapter in tasks and enqueues an asynchronous request. CoverLoadingCallback later writes the
 * file and removes the tasks entry.
 */
package com.pellano.besticky.loader

import com.pellano.besticky.BsApplication
import com.pellano.besticky.ui.screen_create_sticker.templates.PackTemplatesAdapter
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.encodeUrl
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

object CoverLoader {
    private val connectionPool = ConnectionPool(5, 60, TimeUnit.SECONDS)

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .connectionPool(connectionPool)
        .build()

    private val headers = Headers.Builder()
        .set(
            "User-Agent",
            "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
        .build()

    /**
     * Keyed by the path relative to both the cache directory and the templatePacks URL. An entry
     * lives from enqueue until the callback removes it, and the weak reference lets the adapter be
     * collected in the meantime.
     */
    val tasks = ConcurrentHashMap<String, AdapterWeakReference<PackTemplatesAdapter>>()

    /**
     * Joins pack id and file name, e.g. pack "p1" and "cover.png" give the key "p1/cover.png".
     */
    fun loadFile(packId: String, fileName: String, adapter: PackTemplatesAdapter? = null, position: Int = 0, packChecksum: String = "") {
         loadFile("${packId}/$fileName", adapter, position, packChecksum)
    }

    fun loadFile(path: String, adapter: PackTemplatesAdapter? = null, position: Int = 0, packChecksum: String = "") {
        val weakRef = tasks[path]
        if (weakRef != null) {
            // Download already running: only re-attach an adapter if the previous one was collected
            if(weakRef.get() == null && adapter != null) {
                tasks[path] = AdapterWeakReference(adapter, position, packChecksum)
            }

            return
        }

        val context = BsApplication.context()
        val cacheDir = context.cacheDir
        // The key doubles as the cache-relative file path, so an existing file means the cover is
        // already cached and no request is made.
        val file = File(cacheDir, path)

        if (!file.exists()) {
            if (NetworkStateManager.isOnline) {

                // Registered before enqueuing so a second call for the same path returns early. A
                // null adapter is allowed; its reference then reads as null, so a later caller can
                // attach its own adapter.
                tasks[path] = AdapterWeakReference(adapter, position, packChecksum)

                val request = Request.Builder()
                    .url(encodeUrl(Utilities.getUrl() + "templatePacks/" + path))
                    .headers(headers).build()

                client.newCall(request).enqueue(CoverLoadingCallback())
            }
        }
    }


}
