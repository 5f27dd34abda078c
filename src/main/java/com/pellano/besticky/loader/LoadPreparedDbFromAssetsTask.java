/*
 * Copies the bundled prepared-pack database into a preparedPacks folder in the cache and applies
 * it with UpdatePreparedDbTask, passing true and no checksum. Unlike the template tasks, the
 * update runs inline on this worker thread. As a result, the SUCCESS_LOCAL broadcast is sent only
 * after that run returns normally.
 */
package com.pellano.besticky.loader;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Process;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.utilities.FileUtils;

import java.io.File;

public class LoadPreparedDbFromAssetsTask extends BaseTask {

    public LoadPreparedDbFromAssetsTask(@Nullable TaskCallback callback) {
        super.callback = callback;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LoadDbFromAssetsTask");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final Context context = BsApplication.getInstance().getApplicationContext();
        final AssetManager assetManager = context.getAssets();
        final File dbPreparedFolder = new File(context.getCacheDir(), "preparedPacks");
        // The folder must exist before the asset is copied into it.
        FileUtils.mkDirs(dbPreparedFolder);
        {
            final File dbFile = new File(dbPreparedFolder, "preparedLocal.sqlite");
            if (dbFile.exists()) dbFile.delete();
            FileUtils.copyFileFromAssets(assetManager, "preparedPacks/preparedLocal.sqlite", dbFile);

            // Calling run directly keeps the update on executor2's thread and finishes it before
            // the broadcast.
            new UpdatePreparedDbTask(dbFile.getPath(), true, callback, null).run();
            context.sendBroadcast(new Intent("SUCCESS_LOCAL"));
        }
    }
}
