/*
 * Keeps the template database current from the server. It compares a remote checksum and the
 * device language with the values stored in the DbInfo record of the default Realm, and downloads
 * only when needed. A download fetches a zip, extracts one sqlite entry into templates.sqlite in
 * the cache, checks it with isDbOk and queues UpdateTemplateDbTask with the new checksum. A
 * language change alone reuses an existing templates.sqlite. The callback is either handed to the
 * queued task or called here with success or error.
 */
package com.pellano.besticky.loader;

import android.content.Context;
import android.os.Process;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.database.ExtDbHelperKt;
import com.pellano.besticky.database.data.DbInfo;
import com.pellano.besticky.utilities.PrefUtils;
import com.pellano.besticky.utilities.Utilities;

import io.realm.Realm;

import java.io.File;

public class LoadDbFromNetTask extends BaseLoadTask {

    /**
     * This is computed when the task is constructed, not when it runs.
     */
    public final String baseUrl = Utilities.getUrl() + "templatePacks/";

    public LoadDbFromNetTask(@Nullable TaskCallback callback) {
        super.callback = callback;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LoadDbFromNetTask");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final Context context = BsApplication.getInstance().getApplicationContext();
        final String url = baseUrl + "b.md5";
        final String checksumStr = loadDbCheckSum(url);

        // A null checksum counts as unchanged, so a failed checksum fetch never forces a download
        // by itself; the decision then depends on language alone. After most fetch failures the
        // callback field is already null, so nothing below reaches it.
        boolean dbChecksumHasChanged = false;
        if (checksumStr == null) {
            sendError(ERROR, "LoadDbFromNetTask ERROR", null, "db checksum is NULL", null);
        } else {
            try (Realm dbRealm = Realm.getDefaultInstance()) {
                DbInfo db = dbRealm.where(DbInfo.class).findFirst();
                // An empty record is created inside a write transaction so the comparison below
                // always has a DbInfo to read.
                if (db == null) {
                    dbRealm.beginTransaction();
                    db = dbRealm.createObject(DbInfo.class);
                    dbRealm.commitTransaction();
                }
                final String localChecksumStr = db.getChecksum();
                // This is an exact string comparison. For example, a remote body of abc followed
                // by a newline differs from a stored abc and triggers a download.
                dbChecksumHasChanged = !checksumStr.equals(localChecksumStr);
            }
        }

        boolean dbLanguageHasChanged = false;
        try (Realm dbRealm = Realm.getDefaultInstance()) {
            DbInfo db = dbRealm.where(DbInfo.class).findFirst();
            if (db == null) {
                dbRealm.beginTransaction();
                db = dbRealm.createObject(DbInfo.class);
                dbRealm.commitTransaction();
            }
            final String localeStr = db.getLocale();
            final String locale = com.pellano.besticky.utilities.ToolsKt.getLocalLanguage();
            // The stored locale is compared with the current device language, and any difference
            // is treated as a language change.
            dbLanguageHasChanged = !locale.equals(localeStr);
        }

        // The new-templates flag is set as soon as the checksum differs, before the download, so
        // it stays set even if a later step fails.
        if (dbChecksumHasChanged) PrefUtils.setHasNewTemplates(context, true);

        final String downloadUrl = baseUrl + "BeStickStoragecloud.zip";
        final String downloadFileName = "templatesDb.zip";
        final String dbInnerMeta = "BeStickStoragecloud.sqlite";
        final String dbFileName = "templates.sqlite";
        final File dbFile = new File(context.getCacheDir(), dbFileName);
        // Both unchanged means success with no download. An unchanged checksum with a new language
        // requeues the update on the cached templates.sqlite if that file exists. Every other case
        // falls through to a download. For example, a failed checksum fetch plus a new language
        // with no cached file still downloads.
        if (!dbChecksumHasChanged) {
            // db from net is Ok or LoadDbFromNetTask ERROR
            // check locale
            if (!dbLanguageHasChanged) {
                // locale is Ok
                sendCallbackSuccess();
                return;
            } else {
                // reload local db
                if (dbFile.exists()) {
                    // The update is queued with a null checksum because nothing new was
                    // downloaded.
                    DataLoader.getInstance().addTask(new UpdateTemplateDbTask(dbFile.getPath(), false, callback, null));
                    return;
                }
            }
        }

        final File downloadFile = new File(context.getCacheDir(), downloadFileName);
        boolean downed = downloadFile(downloadUrl, downloadFile);
        if (!downed) {
            sendError(ERROR, "ERROR", downloadUrl, "Error downloading file", null);
            sendCallbackError(false);
            return;
        }

        // The old database is removed so that unzipFile's exists check reflects only this
        // extraction.
        if (dbFile.exists()) dbFile.delete();
        boolean unzipDone = unzipFile(downloadFile, dbInnerMeta, dbFile);
        if (!unzipDone) {
            sendError(ERROR, "Content ERROR", "", "Unzipping DB file Error", null);
            sendCallbackError(false);
            return;
        } else if (!ExtDbHelperKt.isDbOk(dbFile.getPath())) {
            sendError(ERROR, "Content ERROR", "", "DB is wrong", null);
            sendCallbackError(false);
            return;
        }
        // checksumStr can still be null here, when the checksum fetch failed but the language
        // changed and no cached file existed.
        DataLoader.getInstance().addTask(new UpdateTemplateDbTask(dbFile.getPath(), false, callback, checksumStr));
    }
}
