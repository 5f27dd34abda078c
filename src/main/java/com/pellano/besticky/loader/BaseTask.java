/*
 * Base for loader tasks that run as Runnables on background threads. Each task holds one optional
 * TaskCallback, and every callback event is delivered on the main thread through a Handler.
 * Progress events leave the callback in place. sendCallbackSuccess and sendCallbackError hand the
 * current callback to the posted Runnable and then clear the field, so only the first terminal
 * event of a task reaches it and later ones are ignored. sendError only logs and does not notify
 * the callback itself.
 */
package com.pellano.besticky.loader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class BaseTask implements Runnable {

    /**
     * These are the category codes passed as the first argument to sendError.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int ERROR_OFFLINE = 0;
    public static final int ERROR_HTTP = 1;
    public static final int ERROR_JSON = 2;
    public static final int ERROR = 3;

    @SuppressWarnings("WeakerAccess")
    public TaskCallback callback;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public void setCallback(@Nullable TaskCallback callback) {
        this.callback = callback;
    }

    public void showProgress() {
        // The callback is copied to a local so the posted lambda uses the callback present now,
        // even if a terminal event clears the field before the lambda runs.
        final TaskCallback callback = this.callback;
        if (callback == null) return;
        uiHandler.post(() -> callback.onShowProgress());
    }


    public void sendCallbackSuccess() {
        if (callback == null) return;
        uiHandler.post(new Runnable() {
            // This initializer runs during construction, before the field is cleared below.
            // Nulling listener after use limits this Runnable to a single delivery.
            TaskCallback listener = callback;
            @Override
            public void run() {
                if (listener == null) return;
                listener.onSuccess();
                listener = null;
            }
        });
        callback = null;
    }

    public void sendCallbackError(boolean unrecoverableError) {
        if (callback == null) return;
        uiHandler.post(new Runnable() {
            // The instance initializer copies the parameter into the anonymous Runnable before it
            // is posted.
            private boolean unrecError;
            {
                unrecError = unrecoverableError;
            }
            TaskCallback listener = callback;
            @Override
            public void run() {
                if (listener == null) return;
                listener.onError(unrecError);
                listener = null;
            }
        });
        callback = null;
    }

    public void setProgress(int p) {
        final TaskCallback callback = this.callback;
        if (callback == null) return;
        uiHandler.post(() -> callback.onProgress(p));
    }

    /**
     * Writes the same message to Logcat and to the Crashlytics log. A null url or error shows up
     * as the text null. The exception message is appended with no separator, and the exception
     * itself is recorded only when it is present.
     */
    public void sendError(final int type, final String etype, final String url, final String error, final Throwable e) {
        Log.e("_TAGGG_", etype + ": " + url + " " + error, e);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("E/_APP_ERROR_: " + etype + ": " + url + " " + error + (e != null ? e.getMessage() : ""));
        if (e != null) crashlytics.recordException(e);
    }
}
