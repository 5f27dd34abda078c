/*
 * Downloads and prepares the files of prepared sticker packs in the app cache directory, and
 * records each job's progress in one shared state map. Callers queue file, sticker or pack jobs,
 * and each kind runs on its own fixed thread pool. A job looks up its record in the prepared
 * Realm, copies local files from assets or fetches remote ones through one OkHttp client, then
 * blocks on a CountDownLatch until every download callback has counted down. A pack job starts one
 * sticker job per sticker and waits for all of them before building the pack icon. Final states
 * are written to tasks and posted to the registered listeners on the main thread.
 */
package com.pellano.besticky.loader

import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.createPreparedPackIcon
import com.pellano.besticky.utilities.decodeUrl
import com.pellano.besticky.utilities.encodeUrl
import com.pellano.besticky.utilities.getLocalizedTitle
import com.pellano.besticky.utilities.makeWebPFile
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object LoaderPreparedContent {
    /**
     * Guards mainListeners and the read-then-write of tasks in addPackLoadingTask and
     * addStickerLoadingTask; the worker tasks write tasks without it.
     */
    private val lockObj = Any()
    /**
     * Sent with every download request built by FileLoadingTask and StickerLoadingTask.
     */
    private val headers = Headers.Builder().set("User-Agent","Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30").build()
    /**
     * One client serves all downloads: 10 s to connect or write, 15 s between reads, and up to 5
     * idle connections kept for 60 s.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS)).build()
    /**
     * Fixed pools of 4 threads for single files, 10 for packs and 4 for stickers. Each worker
     * blocks on a latch while its downloads run, so this caps how many jobs of each kind are in
     * flight. Pack jobs wait on sticker jobs held in sExecutor, so they never take up sticker
     * threads.
     */
    private val fExecutor = ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, TaskQueue())
    private val pExecutor = ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, TaskQueue())
    private val sExecutor = ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, TaskQueue())
    /**
     * State of every job in one map, keyed by file path, pack id or sticker id. It is written by
     * worker threads and read from any thread, hence the concurrent map.
     */
    val tasks = ConcurrentHashMap<String, State>()
    /**
     * Listener calls are posted here so they run on the main thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private val mainListeners = HashSet<OnStateListener>()
    /**
     * A new pack or sticker request is refused while its job is queued, running or done. ERROR or
     * a missing entry lets the request start again.
     */
    private val declineStates = arrayOf(State.STARTED, State.PROCESS, State.FINISHED)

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
     * A missing key reads as UNDEFINED. The three getters read the same map and differ only in the
     * kind of key passed.
     */
    fun getFileState(path: String) = tasks[path] ?: State.UNDEFINED

    fun getPackState(pack_id: String) = tasks[pack_id] ?: State.UNDEFINED

    fun getStickerState(sticker_id: String) = tasks[sticker_id] ?: State.UNDEFINED

    /**
     * Iterates under the lock, but each callback runs later on the main thread, so a listener
     * removed after this call may still receive it.
     */
    fun notifyPackState(pack_id: String, state: State) {
        synchronized(lockObj) {
            for (listener in mainListeners) {
                uiHandler.post { listener.onPackState(pack_id, state) }
            }
        }
    }

    fun notifyStickerState(sticker_id: String, state: State) {
        synchronized(lockObj) {
            for (listener in mainListeners) {
                uiHandler.post { listener.onStickerState(sticker_id, state) }
            }
        }
    }

    /**
     * Neither checks nor sets tasks before queuing; the task sets PROCESS itself when it starts.
     */
    fun addFileLoadingTask(path: String, checksum: String, listener: OnFileStateListener) {
        fExecutor.submit(FileLoadingTask(path, checksum, listener))
    }

    /**
     * Queues the same FileLoadingTask as addFileLoadingTask.
     */
    fun addStickerFileLoadingTask(path: String, checksum: String, listener: OnFileStateListener) {
        val stickerPath = path
        fExecutor.submit(FileLoadingTask(stickerPath, checksum, listener))
    }

    /**
     * The check and the set happen under one lock, so two concurrent calls for one id queue a
     * single job. For example, a second call while the state is PROCESS only re-posts PROCESS to
     * listeners.
     */
    fun addPackLoadingTask(pack_id: String) {
        synchronized(lockObj) {
            val state = tasks[pack_id]
            if (state != null && declineStates.contains(state)) {
                notifyPackState(pack_id, getPackState(pack_id))
                return
            } else {
                tasks[pack_id] = State.STARTED
            }
        }
        // Submitted outside the lock; the STARTED entry already blocks duplicates.
        pExecutor.submit(PackLoadingTask(pack_id))
    }

    fun addStickerLoadingTask(sticker_id: String) {
        synchronized(lockObj) {
            val state = tasks[sticker_id]
            if (state != null && declineStates.contains(state)) {
                notifyStickerState(sticker_id, getStickerState(sticker_id))
                return
            } else {
                tasks[sticker_id] = State.STARTED
            }
        }
        sExecutor.submit(StickerLoadingTask(sticker_id))
    }

    interface OnStateListener {
        fun onPackState(pack_id: String, state: State)
        fun onStickerState(sticker_id: String, state: State)
    }

    interface OnFileStateListener {
        fun onFileState(path: String, state: State)
    }

    /**
     * Runnable that makes sure one file under the cache directory is present and current,
     * downloading it when needed.
     */
    private class FileLoadingTask(private val path: String, private val checksum: String, private val listener: OnFileStateListener) : Runnable {
        private val context = BsApplication.context()

        private val cacheDir = context.cacheDir
        override fun run() {
            // The file path is the key, so file jobs share the map with pack and sticker ids.
            tasks[path] = State.PROCESS
            try {
                val file = File(cacheDir, path)
                FileUtils.mkDirs(file.parentFile)
                // An existing file is reused unless isNeedUpdateFile reports an update for this
                // path and checksum.
                if (file.exists() && !isNeedUpdateFile(path, checksum)) {
                    tasks[path] = State.FINISHED
                    return
                }
                if (!NetworkStateManager.isOnline) {
                    tasks[path] = State.ERROR
                    return
                }
                // ContentCallback counts this down exactly once, in onFailure or in the finally of
                // onResponse, so the await below returns however the call ends.
                val latch = CountDownLatch(1)
                // The remote URL is the base from Utilities.getUrl() followed by the relative
                // path, passed through encodeUrl. For example, base B and path a/b.png give B +
                // a/b.png.
                val requestBuilder = Request.Builder().url(encodeUrl("${Utilities.getUrl()}$path")).headers(headers)
                val request = requestBuilder.build()
                // The path is passed so the callback writes to it directly instead of deriving it
                // from the URL.
                client.newCall(request).enqueue(ContentCallback(latch, checksum, path, false))
                try {
                    latch.await()
                } catch (e: InterruptedException) {
                }
                // A failed download leaves no file. A file under 10 bytes also counts as broken
                // and is removed, so the next run downloads it again.
                if (!file.exists() || file.length() < 10) {
                    Log.e("_TAGGG_", "$path file is broken")
                    file.delete()
                    tasks[path] = State.ERROR
                    return
                }
                tasks[path] = State.FINISHED
            } finally {
                // Runs on every exit, including the early returns, so the listener always gets the
                // final state.
                notifyFileState(path, getFileState(path))
            }
        }

        /**
         * Posted to the main thread like the pack and sticker notifications, but sent only to this
         * task's own listener.
         */
        fun notifyFileState(path: String, state: State) {
            uiHandler.post {
                listener?.onFileState(path, state)
            }
        }
    }

    /**
     * Runnable for a whole pack: it loads every sticker of the pack, waits for them, then makes
     * the pack icon.
     */
    private class PackLoadingTask(private val pack_id: String) : Runnable {
        override fun run() {
            try {
                tasks[pack_id] = State.PROCESS
                val cacheDir = BsApplication.context().cacheDir
                // use closes the Realm on every exit, including the returns inside the block.
                Realm.getInstance(BsApplication.configPrepared).use { realm ->
                    val pack_data = realm.where(PackPrepared::class.java).equalTo("id", pack_id).findFirst()
                    Log.v("PACK", "ID DATA" + pack_data?.id)
                    Log.v("PACK", "LOC DATA" + pack_data?.localizedTitlesData)
                    Log.v("PACK", "LOC DATA EN" + pack_data?.getLocalizedTitle("en"))
                    if (pack_data == null) {
                        tasks[pack_id] = State.ERROR
                        return
                    }
                    val packDirectory = File(cacheDir, "preparedPacks/$pack_id")
                    FileUtils.mkDirs(packDirectory)
                    // One count per sticker. Each StickerLoadingTask counts down in its finally,
                    // whatever the outcome.
                    val sLatch = CountDownLatch(pack_data.stickers.size)
                    for (i in pack_data.stickers.indices.reversed()) {
                        pack_data.stickers[i]?.id?.let {
                            // Submitted directly rather than through addStickerLoadingTask, so the
                            // duplicate check there is skipped. A sticker that is already loaded
                            // runs again and relies on its own file checks to avoid downloading.
                            sExecutor.submit(StickerLoadingTask(it, sLatch))
                        }
                    }
                    try {
                        // Blocks this pack thread until every sticker task has finished.
                        sLatch.await()
                    } catch (e: InterruptedException) {
                    }
                    // The pack finishes only if each of its stickers ended as FINISHED in tasks; a
                    // single ERROR fails the whole pack.
                    for (s in pack_data.stickers) {
                        if (tasks[s!!.id!!] !== State.FINISHED) {
                            tasks[pack_id] = State.ERROR
                            notifyPackState(pack_id, State.ERROR)
                            return
                        }
                    }
                    // The icon is made once; later runs keep the existing ic_pack.png.
                    val iconPack = File(cacheDir, "preparedPacks/$pack_id/ic_pack.png")
                    if (!iconPack.exists()) {
                        val firstSticker = pack_data.stickers.first(null)
                        if (firstSticker == null) {
                            tasks[pack_id] = State.ERROR
                            return
                        }
                        // The source is the first sticker's image file, or its webp file when
                        // image is null, inside that sticker's directory.
                        val tray = File(cacheDir, "preparedPacks/${firstSticker.id}/${firstSticker.image?: firstSticker.webp}")
                        createPreparedPackIcon(pack_id, tray)
                    }
                    tasks[pack_id] = State.FINISHED
                    notifyPackState(pack_id, State.FINISHED)
                }
            } catch (e: Exception) {
                // Any exception in the pack job becomes ERROR, both in the map and in the listener
                // call.
                e.printStackTrace()
                tasks[pack_id] = State.ERROR
                notifyPackState(pack_id, State.ERROR)
            }
        }
    }

    /**
     * Runnable for one sticker: it copies or downloads the sticker's image, webp and gif files and
     * marks the record loaded. sLatch is set only when a pack job is waiting on it.
     */
    private class StickerLoadingTask(private val sticker_id: String,
                                     private val sLatch: CountDownLatch? = null) : Runnable {
        private val cacheDir = BsApplication.context().cacheDir
        override fun run() {
            try {
                tasks[sticker_id] = State.PROCESS
                // Files to download, keyed by relative path. Each value holds the sticker id, the
                // expected checksum and whether a webp copy must be made after download.
                val content = HashMap<String, Triple<String, String?, Boolean>>()
                Realm.getInstance(BsApplication.configPrepared).use {realm ->
                    val sticker_data = realm.where(StickerPrepared::class.java).equalTo("id", sticker_id).findFirst()
                    if (sticker_data == null) {
                        tasks[sticker_id] = State.ERROR
                        return
                    }
                    val packDirectory = File(cacheDir, "preparedPacks/$sticker_id")
                    FileUtils.mkDirs(packDirectory)
                    val am = BsApplication.context().assets
                    // Only the image asks for a webp copy.
                    checkFile(content, sticker_data.id, sticker_data.image, sticker_data.imageChecksum, sticker_data.isLocal, am, true)
                    checkFile(content, sticker_data.id, sticker_data.webp, sticker_data.webpChecksum, sticker_data.isLocal, am)
                    checkFile(content, sticker_data.id, sticker_data.gif, sticker_data.webpChecksum, sticker_data.isLocal, am)
                    var errorFilesCount = 0
                    // An empty map means every file was local or already present, so no network is
                    // needed.
                    if (content.size > 0) {
                        if (!NetworkStateManager.isOnline) {
                            tasks[sticker_id] = State.ERROR
                            return
                        }
                        val wLatch = CountDownLatch(content.size)
                        for (key in content.keys) {
                            val requestBuilder = Request.Builder().url(encodeUrl("${Utilities.getUrl()}$key")).headers(headers)
                            val request = requestBuilder.build()
                            val data = content[key]
                            // No file path is passed, so the callback recovers the target path
                            // from the request URL. The key here is exactly that relative path.
                            client.newCall(request).enqueue(ContentCallback(wLatch, data?.second, make_webp = data?.third ?: false))
                        }
                        try {
                            wLatch.await()
                        } catch (e: InterruptedException) {
                        }
                    }
                    // Checks every queued file after the downloads, using the same 10-byte minimum
                    // as FileLoadingTask.
                    for (key in content.keys) {
                        val file = File(cacheDir, key)
                        if (!file.exists() || file.length() < 10) {
                            Log.e("_TAGGG_", "$key file is broken")
                            file.delete()
                            errorFilesCount++
                        }
                    }
                    if (errorFilesCount == 0) {
                        // Writes only when the flag changes. The Realm instance belongs to this
                        // thread and is closed by use.
                        if (!sticker_data.isLoaded) {
                            realm.beginTransaction()
                            sticker_data.isLoaded = true
                            realm.commitTransaction()
                        }
                        tasks[sticker_id] = State.FINISHED
                        notifyStickerState(sticker_id, State.FINISHED)
                    } else {
                        tasks[sticker_id] = State.ERROR
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                tasks[sticker_id] = State.ERROR
                notifyStickerState(sticker_id, State.ERROR)
            } finally {
                // Counted down on every path, including exceptions and early returns, so a waiting
                // pack job is never left blocked by this sticker.
                sLatch?.countDown()
            }
        }

        /**
         * Makes fileName.webp next to the source file and returns early if that webp already
         * exists. If the source is missing and the sticker is remote, nothing is made here;
         * ContentCallback makes the webp after the download instead.
         */
        private fun checkWebpFile(sticker_id: String?, webpFileName: String?, isLocal: Boolean, assetManager: AssetManager) {
            if (webpFileName.isNullOrEmpty()) return
            val file = File(cacheDir, "preparedPacks/$sticker_id")
            val fileWebp = File(file, "$webpFileName.webp")
            if (fileWebp.exists()) return
            FileUtils.mkDirs(file)
            val fileSrc = File(file, webpFileName)
            if (fileSrc.exists()) {
                makeWebPFile(fileSrc, fileWebp)
            } else if(isLocal) {
                FileUtils.copyFileFromAssets(assetManager, "preparedPacks/$sticker_id/$webpFileName", fileSrc)
                makeWebPFile(fileSrc, fileWebp)
            }
        }

        // Local files are copied from assets, missing or outdated remote files are queued in content for download
        private fun checkFile(content: HashMap<String, Triple<String, String?, Boolean>>,
                              sticker_id: String,
                              fileName: String?,
                              checksum: String?,
                              isLocal: Boolean,
                              am: AssetManager,
                              isNeedWebp: Boolean = false) {
            if (fileName.isNullOrEmpty()) return

            val file = File(cacheDir, "preparedPacks/$sticker_id")
            FileUtils.mkDirs(file)
            val path = "preparedPacks/$sticker_id/$fileName"
            val fileTo = File(file, fileName)
            // Checked even when the file is missing. A local file is copied again from assets
            // whenever an update is reported.
            val updateFile = isNeedUpdateFile(path, checksum)
            if (!fileTo.exists() || updateFile) {
                if(isLocal) {
                    FileUtils.copyFileFromAssets(am, path, fileTo)
                } else {
                    content[path] = Triple(sticker_id, checksum, isNeedWebp)
                }
            } else {
                // An existing, current file under 10 bytes is deleted and queued for download,
                // even for a local sticker.
                if (fileTo.length() < 10) {
                    content[path] = Triple(sticker_id, checksum, isNeedWebp)
                    fileTo.delete()
                }
            }
            if (isNeedWebp) {
                checkWebpFile(sticker_id, fileName, isLocal, am)
            }
        }
    }

    /**
     * Writes a downloaded body to the cache. With no file_path, the target is the decoded URL
     * minus the base: base B and URL B + preparedPacks/7/a.png give preparedPacks/7/a.png.
     */
    private class ContentCallback(private val latch: CountDownLatch, private val checksum: String?, private val file_path: String? = null, private val make_webp: Boolean = false) : Callback {
        /**
         * Counts down so the waiting task can continue. No file is written, so the task's size
         * check reports the failure.
         */
        override fun onFailure(call: Call, e: IOException) {
            latch.countDown()
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // Unsuccessful responses write nothing; the finally still counts down and closes
                // the response.
                if (!response.isSuccessful) return
                val body = response.body ?: return
                val cacheDir = BsApplication.context().cacheDir
                val path = if (file_path.isNullOrEmpty()) {
                    val root = Utilities.getUrl()!!
                    val decodedUrl = decodeUrl(call.request().url.toString())
                    decodedUrl.substring(root.length)
                } else file_path
                val file = File(cacheDir, path)
                // Downloaded into a temporary file of its own first, then renamed to the target: a
                // list row and the opened pack may load the same file at once
                FileUtils.mkDirs(file.parentFile)
                // createTempFile gives a unique name in the target's own directory, so the rename
                // stays within one directory.
                val file_ = File.createTempFile(file.name, "_", file.parentFile)
                var output: OutputStream? = null
                try {
                    var input: InputStream = body.byteStream()
                    input = BufferedInputStream(input)
                    output = FileOutputStream(file_)
                    val buffer = ByteArray(1024)
                    var len: Int = input.read(buffer)
                    while (len != -1) {
                        output.write(buffer, 0, len)
                        len = input.read(buffer)
                    }
                    output.flush()
                    output.close()
                    input.close()
                    body.close()
                    // The checksum is saved only after the rename, under the path where the file
                    // now lives.
                    file_.renameTo(file)
                    saveFileChecksum(path, checksum)

                    if (make_webp) {
                        // Named path.webp, the same name checkWebpFile looks for, so a later check
                        // finds it and skips conversion.
                        val webpFile = File(cacheDir, "$path.webp")
                        makeWebPFile(file, webpFile)
                        saveFileChecksum("$path.webp", checksum)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    output?.close()
                    // Both the target and the temp file are removed, so the task's existence check
                    // sees the download as failed.
                    file.delete()
                    file_.delete()
                }
            } finally {
                // Counted down before the response is closed, whether writing succeeded, failed or
                // returned early.
                latch.countDown()
                response.close()
            }
        }
    }
}
