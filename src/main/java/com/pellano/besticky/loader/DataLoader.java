/*
 * Process-wide entry point that queues loader tasks on two single-thread executors, both created
 * with the lazily built singleton. Template and sticker tasks share executor, while prepared-pack
 * tasks use executor2. Each executor runs its tasks one at a time in the order they were
 * submitted. So a follow-up task queued on the same executor starts only after the current task
 * returns, while the two queues can run in parallel.
 */
package com.pellano.besticky.loader;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataLoader {

    @SuppressWarnings("FieldCanBeLocal")
    public final ExecutorService executor;
    public final ExecutorService executor2;
    public static volatile DataLoader sInstance;

    /**
     * This is double-checked locking. The volatile field makes a fully constructed instance
     * visible to other threads without taking the lock on every call.
     */
    public static DataLoader getInstance() {
        if (sInstance == null) {
            synchronized (DataLoader.class) {
                if (sInstance == null) sInstance = new DataLoader();
            }
        }
        return sInstance;
    }

    public DataLoader() {
        executor = Executors.newSingleThreadExecutor();
        executor2 = Executors.newSingleThreadExecutor();
    }

    /**
     * When localActive is true, the bundled asset copy is loaded; otherwise the server checksum is
     * checked and a download happens if needed. Either way the task goes on executor2.
     */
    public static void updatePreparedDb(boolean localActive,  @Nullable TaskCallback callback) {
        final DataLoader i = getInstance();
        if (localActive) i.addTask2(new LoadPreparedDbFromAssetsTask(callback));
        else i.addTask2(new LoadPreparedDbFromNetTask(callback));
    }

    public static void updateTemplatesDb(boolean localActive, @Nullable TaskCallback callback) {
        final DataLoader i = getInstance();
        if (localActive) i.addTask(new LoadDbFromAssetsTask(callback));
        else i.addTask(new LoadDbFromNetTask(callback));
    }

    public static void updateStickerDb(boolean localActive, @Nullable TaskCallback callback) {

        if (localActive) {
        getInstance().addTask(new LoadStickerDbFromAssetsTask(callback));
        } else {
            getInstance().addTask(new LoadStickerDbFromNetTask(callback));
        }
    }

    /**
     * submit keeps any exception thrown by the task inside the returned Future, which is discarded
     * here, so such exceptions are not rethrown on any thread.
     */
    public void addTask(final Runnable runnable)  {
        executor.submit(runnable);
    }

    public void addTask2(final Runnable runnable) {
        executor2.submit(runnable);
    }
}
