/*
 * Checks the server checksum for prepared packs against the DbInfo record in the separate prepared
 * Realm, and downloads only when they differ. A download saves store.zip, extracts store.sqlite as
 * prepared.sqlite and checks it with isDbOk. If the file is valid, UpdatePreparedDbTask runs
 * inline with the new checksum and then a SUCCESS_NET broadcast is sent. When nothing changed, the
 * callback receives success directly.
 */
package com.pellano.besticky.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.database.ExtDbHelperKt;
import com.pellano.besticky.database.data.DbInfo;
import com.pellano.besticky.utilities.Utilities;

import io.realm.Realm;

import java.io.File;

public class LoadPreparedDbFromNetTask extends BaseLoadTask {

    /**
     * This is computed when the task is constructed, not when it runs.
     */
    public final String baseUrl = Utilities.getUrl() + "preparedPacks/";

    public LoadPreparedDbFromNetTask(@Nullable TaskCallback callback) {
        super.callback = callback;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LoadPreparedDbFromNetTask");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final Context context = BsApplication.getInstance().getApplicationContext();
        final String url = baseUrl + "b.md5";
        final String checksumStr = loadDbCheckSum(url);

        // A null checksum counts as unchanged, so a failed fetch leads to the success branch.
        // After most fetch failures the callback has already been cleared, so that success is not
        // delivered.
        boolean dbChecksumHasChanged = false;
        if (checksumStr == null) {
            sendError(ERROR, "LoadDbFromNetTask ERROR", null, "db checksum is NULL", null);
        } else {
            // The prepared configuration keeps this checksum separate from the template checksum
            // in the default Realm.
            try (Realm dbRealm = Realm.getInstance(BsApplication.getConfigPrepared())) {
                DbInfo db = dbRealm.where(DbInfo.class).findFirst();
                if (db == null) {
                    dbRealm.beginTransaction();
                    db = dbRealm.createObject(DbInfo.class);
                    dbRealm.commitTransaction();
                }
                final String localChecksumStr = db.getChecksum();
                dbChecksumHasChanged = !checksumStr.equals(localChecksumStr);
            }
        }

        if (dbChecksumHasChanged) {
            final String downloadUrl = baseUrl + "store" + ".zip";
            final String downloadFileName = "preparedDb" + ".zip";
            final String dbInnerMeta = "store" + ".sqlite";
            final String dbFileName = "prepared" + ".sqlite";

            final File downloadFile = new File(context.getCacheDir(), downloadFileName);
            boolean downed = downloadFile(downloadUrl, downloadFile);
            if (!downed) {
                sendError(ERROR, "ERROR", downloadUrl, "Error downloading file", null);
                sendCallbackError(false);
                return;
            }
            final File dbFile = new File(context.getCacheDir(), dbFileName);
            // The old file is removed so that unzipFile's exists check reflects only this
            // extraction.
            if (dbFile.exists()) dbFile.delete();
            boolean unzipDone = unzipFile(downloadFile, dbInnerMeta, dbFile);
            // Each branch ends the method, so an unzip or validation failure reports an error,
            // skips the update and sends no broadcast.
            if (!unzipDone) {
                sendError(ERROR, "Content ERROR", "", "Unzipping DB file Error", null);
                sendCallbackError(false);
            } else if (!ExtDbHelperKt.isDbOk(dbFile.getPath())) {
                sendError(ERROR, "Content ERROR", "", "DB is wrong", null);
                sendCallbackError(false);
            } else {
                // The update runs inline, so SUCCESS_NET is broadcast only after it returns, and
                // only when the file passed isDbOk.
                new UpdatePreparedDbTask(dbFile.getPath(), false, callback, checksumStr).run();
                context.sendBroadcast(new Intent("SUCCESS_NET"));
            }
        } else {
            // db from net is Ok or LoadDbFromNetTask ERROR
            sendCallbackSuccess();
        }
    }
}
