/*
 * Replaces the cached template database with the copy bundled in the app's assets and hands its
 * path to UpdateTemplateDbTask, with true and no checksum. The follow-up is queued on the same
 * single-thread executor rather than run inline, so it starts only after this run returns. This
 * task passes the callback along and never calls it itself.
 */
package com.pellano.besticky.loader;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.utilities.FileUtils;

import java.io.File;

public class LoadDbFromAssetsTask extends BaseTask {

    public LoadDbFromAssetsTask(@Nullable TaskCallback callback) {
        super.callback = callback;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LoadDbFromAssetsTask");
        final Context context = BsApplication.getInstance().getApplicationContext();
        final AssetManager assetManager = context.getAssets();
        {
            final File dbFile = new File(context.getCacheDir(), "templateLocal.sqlite");
            if (dbFile.exists()) dbFile.delete();
            FileUtils.copyFileFromAssets(assetManager, "templatePacks/templateLocal.sqlite", dbFile);

            DataLoader.getInstance().addTask(new UpdateTemplateDbTask(dbFile.getPath(), true, callback, null));
        }
    }
}
