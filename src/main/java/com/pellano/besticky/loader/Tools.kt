/*
 * Helpers for HTTP responses and for a Realm table of checksums keyed by file path: one reads a
 * response body as text, the others compare and store a path's checksum.
 */
package com.pellano.besticky.loader

import android.util.Log
import com.pellano.besticky.database.data.PathInfo
import io.realm.Realm
import okhttp3.Response
import java.io.IOException

/**
 * Returns an empty string when the body is null or reading fails, so an error looks like an empty
 * body.
 */
internal fun getBodyAsString(response: Response): String {
    val responseBody = response.body
    var bodyString = ""
    if (responseBody != null) {
        try {
            bodyString = responseBody.string()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        responseBody.close()
    } else {
        Log.e("_TAG_", "OkHttpClient ERROR: body is NULL url: " + response.request.url)
    }
    return bodyString
}


@Suppress("MoveVariableDeclarationIntoWhen")
internal fun isNeedUpdateFile(path: String, checksum: String?): Boolean {
    Realm.getDefaultInstance().use {
        val pathInfo = it.where(PathInfo::class.java).equalTo("path", path).findFirst()

        return when {
            pathInfo == null -> {
                true
            }
            // Unequal also when just one side is null; two nulls count as equal.
            pathInfo.checksum != checksum -> {
                true
            }
            else -> false
        }
    }
}

internal fun saveFileChecksum(path: String, checksum: String?) {
    Realm.getDefaultInstance().use {
        val pathInfo = it.where(PathInfo::class.java).equalTo("path", path).findFirst()
        it.beginTransaction()
        // Creates the row with the path as key when none exists.
        val pathTemp = pathInfo ?: it.createObject(PathInfo::class.java, path)
        pathTemp?.checksum = checksum
        it.commitTransaction()
    }
}
