/*
 * Progress, success and error hooks that loading tasks report to.
 */
package com.pellano.besticky.loader;

public interface TaskCallback {
    void onShowProgress();
    void onProgress(int progress);
    void onSuccess();
    void onHideProgress();
    void onError(boolean clearDb);
}
