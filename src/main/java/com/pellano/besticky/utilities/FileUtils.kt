/*
 * Copies files, streams and bundled assets, turns uris into paths or streams, and hands files out
 * through FileProvider, all as static helpers callable from Java. The copy overloads chain from
 * File down to streams: each layer opens and closes only the stream it creates, and the innermost
 * one copies without closing either side. getFilePathFromUri tries the uri's own path first, then
 * the provider's data column, and last copies the content through getStreamFromUri into the cache.
 */
package com.pellano.besticky.utilities

import android.content.Context
import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File helpers shared by the Kotlin and Java code.
 */
object FileUtils {
    const val FILE_PROVIDER_AUTHORITY = "com.pellano.besticky.fileprovider"

    @JvmStatic
    fun mkDirs(dir: File?) {
        dir?.mkdirs()
    }

    @JvmStatic
    fun copyFile(src: File, dst: File) {
        FileOutputStream(dst).use { copyFile(src, it) }
    }

    @JvmStatic
    fun copyFile(src: File, dst: OutputStream) {
        FileInputStream(src).use { copyFile(it, dst) }
    }

    @JvmStatic
    fun copyFile(src: InputStream, dst: OutputStream) {
        // copyTo reads until the end of the stream and closes nothing, so callers that pass their
        // own streams keep ownership of them.
        src.copyTo(dst)
    }

    @JvmStatic
    fun copyFileFromAssets(assets: AssetManager, assetName: String, dst: File) {
        FileOutputStream(dst).use { copyFileFromAssets(assets, assetName, it) }
    }

    @JvmStatic
    fun copyFileFromAssets(assets: AssetManager, assetName: String, dst: OutputStream) {
        assets.open(assetName).use { copyFile(it, dst) }
    }

    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)

    /**
     * A file: uri gives its path; a content: uri the path that its provider reports, else a copy
     * of its content in the cache (null when it can't be opened).
     */
    @JvmStatic
    fun getFilePathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            // The return inside let leaves getFilePathFromUri itself, after use has closed the
            // cursor; a missing column, an empty cursor or a null value falls through to the cache
            // copy.
            if (column >= 0 && it.moveToFirst()) it.getString(column)?.let { path -> return path }
        }
        return getStreamFromUri(context, uri)?.use { input ->
            val copy = File.createTempFile("uri_", null, context.cacheDir)
            FileOutputStream(copy).use { copyFile(input, it) }
            copy.path
        }
    }

    @JvmStatic
    fun getStreamFromUri(context: Context, uri: Uri): InputStream? = try {
        // Only FileNotFoundException turns into null; any other failure of openInputStream reaches
        // the caller.
        context.contentResolver.openInputStream(uri)
    } catch (e: FileNotFoundException) {
        null
    }

    @JvmStatic
    fun getDateStringForImgFile(): String = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    @JvmStatic
    fun deleteRecursive(file: File) {
        file.deleteRecursively()
    }
}
