/*
 * Copies the bundled sticker database into a stickerPacks folder in the cache and applies it by
 * running UpdateStickerDBTask inline, with true and no checksum. The SUCCESS_LOCAL_STICKER
 * broadcast follows only after that run returns normally. DataLoader queues this task on the same
 * executor as the template tasks, so it never overlaps with them.
 */
package com.pellano.besticky.loader;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.utilities.FileUtils;

import java.io.File;

public class LoadStickerDbFromAssetsTask extends BaseTask {

    public LoadStickerDbFromAssetsTask(@Nullable TaskCallback callback) {
        super.callback = callback;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("LoadStickerDbFromAssetsTask");
        final Context context = BsApplication.getInstance().getApplicationContext();
        final AssetManager assetManager = context.getAssets();
        final File dbPreparedFolder = new File(context.getCacheDir(), "stickerPacks");
        // The folder must exist before the asset is copied into it.
        FileUtils.mkDirs(dbPreparedFolder);
        {
            final File dbFile = new File(dbPreparedFolder, "stickersLocal.sqlite");
            if (dbFile.exists()) dbFile.delete();
            FileUtils.copyFileFromAssets(assetManager, "stickerPacks/stickersLocal.sqlite", dbFile);
            Log.v("TAG", "STARTING LOCAL STICKER TASK");
            // Calling run directly keeps the update on this worker thread, so it completes before
            // the broadcast.
            new UpdateStickerDBTask(dbFile.getPath(), true, callback, null).run();
            context.sendBroadcast(new Intent("SUCCESS_LOCAL_STICKER"));
        }
    }
}
