/*
 * Decides whether the sticker database must be rebuilt and, when it must, downloads, unzips,
 * checks and imports it on the calling thread. A remote md5 checksum signals new stickers, and the
 * locale in the single DbInfo record signals a language change. With neither change it reports
 * success at once. A locale-only change with a cached file queues a re-import of that file instead
 * of downloading.
 */
package com.pellano.besticky.loader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.database.ExtDbHelperKt;
import com.pellano.besticky.database.data.DbInfo;
import com.pellano.besticky.utilities.ToolsKt;
import com.pellano.besticky.utilities.Utilities;

import io.realm.Realm;

import java.io.File;

public class LoadStickerDbFromNetTask extends BaseLoadTask {
    public final String baseUrl = Utilities.getUrl() + "stickerImagePacks/";

    public LoadStickerDbFromNetTask(@Nullable TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LoadStickerDbFromNetTask");
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        Context appContext = BsApplication.getInstance().getApplicationContext();

        boolean isNewSticker = false;
        // A null checksum is logged but does not stop the task: isNewSticker stays false, so only
        // a locale change can lead to a download.
        String newStickerUrl = loadDbCheckSum(baseUrl + "b.md5");
        if (newStickerUrl == null) {
            sendError(Log.DEBUG, "LoadDbFromNetTask ERROR",
                    baseUrl + "b.md5",
                    "db checksum is NULL", null);
        } else {
            // Compared with the sticker db's own checksum, which the import stores under the path
            // of its md5 file (the templates' DbInfo checksum is another file's).
            isNewSticker = com.pellano.besticky.loader.ToolsKt.isNeedUpdateFile("stickerImagePacks/b.md5", newStickerUrl);
        }
        boolean isNewLocale = false;
        try (Realm realm = Realm.getDefaultInstance()) {
            DbInfo dbInfo = realm.where(DbInfo.class).findFirst();
            // A freshly created DbInfo has a null locale, so equals returns false and an import
            // follows on first run.
            if (dbInfo == null) {
                realm.beginTransaction();
                dbInfo = realm.createObject(DbInfo.class);
                realm.commitTransaction();
            }
            isNewLocale = !ToolsKt.getLocalLanguage().equals(dbInfo.getLocale());
        }

        File destFilePath = new File(appContext.getCacheDir(), "stickers.sqlite");

        if (isNewSticker || isNewLocale) {
            // Re-imports the cached file through the loader queue with a null checksum and returns
            // without touching the network.
            if (!isNewSticker && destFilePath.exists()) {
                Log.v("TAG", "DB UPDATE CALL");
                DataLoader.getInstance().addTask(new UpdateStickerDBTask(destFilePath.getPath(), false, callback, null));
                return;
            }
        } else {
            sendCallbackSuccess();
            appContext.sendBroadcast(new Intent("SUCCESS_NET_STICKER"));
            return;
        }

        // download zip file from network
        final String newCheckSum = newStickerUrl;
        // newCheckSum keeps the fetched value for the import. It is null when only the locale
        // changed and the checksum read failed. The variable is then reused for the zip URL.
        newStickerUrl = baseUrl + "store.zip";
        File tmp = new File(appContext.getCacheDir(), "stickersDb.zip");
        if (!downloadFile(newStickerUrl, tmp)) {
            sendError(Log.DEBUG, "ERROR", newStickerUrl, "Error downloading file", null);
            sendCallbackError(false);
            return;
        }

        // The locale-only branch reuses whatever file has this name, so the old copy is removed
        // before the new one is extracted.
        if (destFilePath.exists()) destFilePath.delete();
        // and unzip it!
        if (!unzipFile(tmp, "store.sqlite", destFilePath)) {
            sendError(Log.DEBUG, "Content ERROR", "", "Unzipping DB file Error", null);
            sendCallbackError(false);
            return;
        }

        if (ExtDbHelperKt.isDbOk(destFilePath.getPath())) {
            Log.v("TAG", "STARTING NETWORK STICKER TASK");
            // This runs on the current thread and reports to the callback itself, so the broadcast
            // below is sent only after the import returns.
            new UpdateStickerDBTask(destFilePath.getPath(), false, callback, newCheckSum).run();
        } else {
            // A rejected file ends the task with an error callback and no success broadcast.
            sendError(Log.DEBUG, "Content ERROR", "", "DB is wrong", null);
            sendCallbackError(false);
            return;
        }
        appContext.sendBroadcast(new Intent("SUCCESS_NET_STICKER"));
    }
}
