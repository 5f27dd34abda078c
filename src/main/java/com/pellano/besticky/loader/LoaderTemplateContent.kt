/*
 * Prepares the files a sticker template needs in the cache directory and reports progress per
 * sticker id. addTask marks an id STARTED and queues a ContentLoadingTask on a single background
 * thread, so templates are processed one after another. The task reads the template from Realm and
 * copies local files from the assets or collects remote ones. It downloads the remote ones in
 * parallel through ContentCallback while waiting on a latch, verifies the results on disk, then
 * marks the template as loaded in Realm. Each terminal state is stored in tasks and delivered to
 * the registered listeners on the main thread.
 */
package com.pellano.besticky.loader

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.decodeUrl
import com.pellano.besticky.utilities.encodeUrl
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object LoaderTemplateContent {
    /**
     * Guards mainListeners and the check-then-set in addTask.
     */
    private val lockObj = Object()

    /**
     * One worker thread, so at most one ContentLoadingTask runs at a time. The downloads inside a
     * task still run on OkHttp's threads.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Latest State per sticker id, written from the worker thread and read from any thread.
     */
    val tasks = ConcurrentHashMap<String, State>()

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A plain set, so every access goes through lockObj.
     */
    private val mainListeners = HashSet<OnStateListener>()

    fun addTask(sticker_id: String) {
        // Check and write share the lock, so two threads cannot both queue the same id. Ids that
        // ended in ERROR, or were never seen, are queued again.
        synchronized(lockObj) {
            val state = tasks[sticker_id]
            if (state in declineStates) return
            tasks[sticker_id] = State.STARTED
        }

        executor.submit(ContentLoadingTask(sticker_id))
    }

    fun getState(sticker_id: String) : State {
        return tasks[sticker_id] ?: State.UNDEFINED
    }

    /**
     * Each listener call is posted to the main thread. The lock covers only iterating the set, not
     * running the callbacks.
     */
    fun notifyState(sticker_id: String, state: State) {
        synchronized(lockObj) {
            for (listener in mainListeners) {

                uiHandler.post {
                    listener.onContentState(sticker_id, state)
                }
            }
        }
    }

    fun addStateListener(listener: OnStateListener) {
        synchronized(lockObj) {
            mainListeners.add(listener)
        }
    }

    fun removeStateListener(listener: OnStateListener) {
        synchronized(lockObj) {
            mainListeners.remove(listener)
        }
    }

    /**
     * Runs on the executor thread and blocks it until all of its downloads finish, so the next
     * template starts only after this one ends.
     */
    class ContentLoadingTask(private val sticker_id: String) : Runnable {
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS))
            .build()

        private val headers = Headers.Builder()
            .set(
                "User-Agent",
                "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
            .build()

        override fun run() {
            // PROCESS is stored without notifying; only ERROR and FINISHED are passed to
            // notifyState.
            tasks[sticker_id] = State.PROCESS

            val context = BsApplication.context()
            val cacheDir = context.cacheDir

            val sticker_checksum: String
            val files_to_load = HashSet<String>()

            // use is inline, so the returns inside this block leave run itself while the Realm is
            // still closed.
            Realm.getDefaultInstance().use { realm ->
                val sticker = realm.where(StickerTemplate::class.java)
                    .equalTo("id", sticker_id).findFirst()

                // A template with no layers is treated as broken, the same as a missing one.
                if (sticker == null || sticker.layers == null || sticker.layers!!.isEmpty()) {
                    Log.e("_TAGGG_", "error in sticker data")
                    val state = State.ERROR
                    tasks[sticker_id] = state
                    notifyState(sticker_id, state)

                    return
                }

                sticker_checksum = sticker.checkSum
                val assets = context.assets

                // The cached cover is stored with the template checksum appended to its name
                val cover_path = "${sticker_id}/cover.png"
                // E.g. id "s1" with checksum "abc" gives "s1/cover.png_abc". A changed checksum
                // therefore yields a new file name and forces a fresh copy or download.
                val cover_file = File(cacheDir, "${cover_path}_$sticker_checksum")
                FileUtils.mkDirs(cover_file.parentFile)
                if (!cover_file.exists()) {
                    if (sticker.isLocal) {
                        FileUtils.copyFileFromAssets(assets, "templatePacks/$cover_path", cover_file)
                    } else {
                        // Queued without the checksum suffix because the entry is also the
                        // download URL path. ContentCallback and detectError add the suffix back.
                        files_to_load.add(cover_path)
                    }
                } else {
                    // Files shorter than 10 bytes count as broken: they are deleted and queued for
                    // download, even for local templates.
                    if (cover_file.length() < 10) {
                        files_to_load.add(cover_path)
                        cover_file.delete()
                    }
                }

                // Copies a missing file from the assets for local templates, otherwise queues it for download
                fun check_file(file_path: String) {
                    val file = File(cacheDir, file_path)
                    // Skips any name from the template data whose canonical path leaves the cache
                    // directory, e.g. a layer source of "../../x".
                    if (!isInsideDir(cacheDir, file)) {
                        Log.e("_TAGGG_", "error in sticker data")
                        return
                    }
                    if (!file.exists()) {
                        if (sticker.isLocal) {
                            FileUtils.copyFileFromAssets(assets, "templatePacks/$file_path", file)
                        } else {
                            files_to_load.add(file_path)
                        }
                    } else {
                        if (file.length() < 10) {
                            files_to_load.add(file_path)
                            file.delete()
                        }
                    }
                }

                if (!sticker.filterFileName.isNullOrEmpty()) {
                    check_file("${sticker_id}/${sticker.filterFileName}")
                }

                sticker.layers?.let { layers ->
                    for (layer in layers) {
                        // Layers with faceSnap set need no file here.
                        if (layer.faceSnap == null && !layer.source.isNullOrEmpty()) {
                            check_file("${sticker_id}/${layer.source}")
                        }
                    }
                }
            }

            // If every file is already present, downloading is skipped and the template is marked
            // loaded at once.
            if (files_to_load.size > 0) {
                if (!NetworkStateManager.isOnline) {
                    val state = State.ERROR
                    tasks[sticker_id] = state
                    notifyState(sticker_id, state)

                    return
                }

                // One count per file. Each ContentCallback counts down once, in onFailure or in
                // onResponse's outer finally, so await returns after every request has ended,
                // whether or not it succeeded.
                val latch = CountDownLatch(files_to_load.size)

                for (url in files_to_load) {

                    val request = Request.Builder()
                        .url(encodeUrl(Utilities.getUrl() + "templatePacks/" + url))
                        .headers(headers).build()

                    client.newCall(request).enqueue(ContentCallback(latch, sticker_checksum))
                }

                try {
                    latch.await()
                } catch (e: InterruptedException) {
                }

                // Callbacks report no result, so success is judged from disk. Covers get the
                // checksum suffix, and a missing file or one under 10 bytes sets ERROR. The first
                // broken file ends run.
                fun detectError(url: String): Boolean {
                    val path = if (url.endsWith("cover.png")) {
                        "${url}_$sticker_checksum"
                    } else {
                        url
                    }

                    val file = File(cacheDir, path)
                    if (!file.exists() || (file.length() < 10)) {
                        Log.e("_TAGGG_", "$url file is broken")
                        file.delete()
                        val state = State.ERROR
                        tasks[sticker_id] = state
                        notifyState(sticker_id, state)

                        return true
                    }

                    return false
                }

                for (url in files_to_load) {
                    if (detectError(url)) {
                        return
                    }
                }
            }

            // A fresh Realm instance is opened because objects from the first one cannot be used
            // after it was closed. The flag is written inside a transaction, as Realm requires.
            Realm.getDefaultInstance().use { realm ->
                val sticker = realm.where(StickerTemplate::class.java)
                    .equalTo("id", sticker_id).findFirst()

                if (sticker != null) {
                    realm.beginTransaction()
                    sticker.isContentLoaded = true
                    realm.commitTransaction()
                }
            }

            val state = State.FINISHED
            tasks[sticker_id] = state
            notifyState(sticker_id, state)
        }

    }

    /**
     * Writes one downloaded file into the cache and always counts the latch down. Errors show up
     * only as a missing or deleted file for detectError to find.
     */
    class ContentCallback(private val latch: CountDownLatch,
                          private val check_sum: String) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            latch.countDown()
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                if (!response.isSuccessful) return

                val responseBody = response.body
                if (responseBody == null) {
                    return
                }

                // Recovers the relative path by stripping the base-plus-templatePacks prefix from
                // the decoded URL.
                val path_length = (Utilities.getUrl() + "templatePacks/").length
                val url = decodeUrl(call.request().url.toString())

                val context = BsApplication.context()
                val cacheDir = context.cacheDir

                val subPart = url.substring(path_length)

                // Covers get the checksum suffix, matching the name ContentLoadingTask checks for.
                val file = if (subPart.endsWith("cover.png")) {
                     File(cacheDir, "${subPart}_$check_sum")
                } else {
                    File(cacheDir, subPart)
                }

                if (!isInsideDir(cacheDir, file)) {
                    return
                }

                FileUtils.mkDirs(file.parentFile)

                if (file.exists()) {
                    file.delete()
                }

                var outputStream: OutputStream? = null
                try {
                    file.createNewFile()
                    val responseBodyStream: InputStream = responseBody.byteStream()
                    val inputStream: BufferedInputStream = BufferedInputStream(responseBodyStream)
                    outputStream = FileOutputStream(file)
                    val data = ByteArray(1024)
                    var count: Int
                    while (inputStream.read(data).also { count = it } != -1) {
                        outputStream.write(data, 0, count)
                    }

                    outputStream.flush()
                    outputStream.close()
                    inputStream.close()
                    responseBody.close()

                } catch (e: FileNotFoundException) {
                    // A partly written file is deleted so that detectError sees it as missing
                    // rather than keeping a truncated file.
                    e.printStackTrace()
                    file.delete()
                    return
                } catch (e: IOException) {
                    e.printStackTrace()
                    file.delete()
                    return
                } finally {
                    try {
                        // Closes the stream when the copy threw before its own close. Closing
                        // again after success has no effect.
                        outputStream?.close()
                    } catch (e: IOException) {
                    }
                }
            } finally {
                // Runs on every path, including the early returns above, so this request always
                // contributes its one count.
                response.close()
                latch.countDown()
            }
        }
    }

    interface OnStateListener {
        fun onContentState(sticker_id: String, state: State)
    }

    /**
     * UNDEFINED and ERROR are absent, so those ids can be queued again.
     */
    private val declineStates = arrayOf(State.STARTED, State.PROCESS, State.FINISHED)

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * appended separator keeps a sibling such as "cache2" from matching "cache", and the base
     * directory itself does not count as inside. A resolution error counts as outside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }
}
