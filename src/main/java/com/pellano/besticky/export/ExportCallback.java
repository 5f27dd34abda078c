/*
 * Reports the outcome of an export and the path of the prepared file.
 */
package com.pellano.besticky.export;

import androidx.annotation.NonNull;

public interface ExportCallback {
	void onExportSuccess();
	void onExportFail();
	void onExportFilePrepared(@NonNull String path);
}
