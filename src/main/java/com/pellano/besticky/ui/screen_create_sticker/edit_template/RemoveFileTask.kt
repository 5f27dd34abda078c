/*
 * Deletes one named file from the app cache directory when run, letting HistoryOfEdit hand
 * deletions to an executor.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

import com.pellano.besticky.BsApplication

import java.io.File

class RemoveFileTask(
    val filename: String
) : Runnable {

    override fun run() {
        val maskFile = File(BsApplication.context().cacheDir, filename)
        maskFile.delete()
    }
}
