/*
 * Callback passing a file Uri and an event string to implementers.
 */
package com.pellano.besticky.utilities

import android.net.Uri

interface OnOpenImageListener {
    fun onOpenImage(fileUri: Uri, event: String)
}
