/*
 * Completes a cover download started by CoverLoader. It recovers the relative path from the
 * request URL, streams the body into a temporary file beside the target and renames that file into
 * place. Each failure path removes the path's entry from CoverLoader.tasks, so a later loadFile
 * can retry. On success the checksum recorded with the task is passed to saveFileChecksum. The
 * entry is then removed on the main thread, where the stored adapter, if still alive, redraws its
 * item.
 */
package com.pellano.besticky.loader

import android.os.Handler
import android.os.Looper
import com.pellano.besticky.BsApplication
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.decodeUrl
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CoverLoadingCallback : Callback {
    /**
     * Strips the base-plus-templatePacks prefix by length from the decoded URL. With a
     * 30-character prefix, a URL ending in "p1/cover.png" gives "p1/cover.png", the same key
     * CoverLoader stored.
     */
    fun getPath(call: Call) : String {
        val path_length = (Utilities.getUrl() + "templatePacks/").length
        val url = call.request().url
        return decodeUrl(url.toString()).substring(path_length)
    }

    override fun onFailure(call: Call, e: IOException) {
        CoverLoader.tasks.remove(getPath(call))
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        val path = getPath(call)
        if (!response.isSuccessful) {
            response.close()
            CoverLoader.tasks.remove(path)
            return
        }

        val responseBody = response.body
        if (responseBody == null) {
            CoverLoader.tasks.remove(path)
            return
        }

        val context = BsApplication.context()
        val cacheDir = context.cacheDir
        val file = File(cacheDir, path)
        // Download into a temporary file first, then rename it into place
        val mFile = File(cacheDir, "${path}_")

        // Creates the pack subdirectory so both the temporary file and the final file can be
        // created in it.
        FileUtils.mkDirs(File(file.parent))

        try {
            mFile.createNewFile()
            val responseBodyStream = responseBody.byteStream()
            val inputStream = BufferedInputStream(responseBodyStream)

            val outputStream: OutputStream = FileOutputStream(mFile)
            outputStream.use {
                val data = ByteArray(1024)
                var count: Int
                while (inputStream.read(data).also { count = it } != -1) {
                    outputStream.write(data, 0, count)
                }
                outputStream.flush()
            }
            outputStream.close()
            inputStream.close()
            responseBody.close()
        } catch (e: FileNotFoundException) {
            mFile.delete()
            CoverLoader.tasks.remove(path)
            return
        } catch (e: IOException) {
            mFile.delete()
            CoverLoader.tasks.remove(path)
            return
        } finally {
            responseBody.close()
        }

        mFile.renameTo(file)

        // Read before the main-thread removal below, because removing the entry first would lose
        // the checksum.
        val checksum = CoverLoader.tasks[path]?.packChecksum
        saveFileChecksum(path, checksum)

        // notifyItemChanged runs on the main thread with the position stored when the request was
        // made. If the adapter was collected, only the entry is removed.
        Handler(Looper.getMainLooper()).post {
            val adapterRef = CoverLoader.tasks.remove(path)
            if (adapterRef != null) {
                val adapter = adapterRef.get()
                if (adapter != null) {
                    adapter.notifyItemChanged(adapterRef.position)
                }
            }
        }
    }
}
