package com.pellano.besticky.ui.screen_stickers

import com.pellano.besticky.BsApplication
import com.pellano.besticky.utilities.FileUtils
import java.io.File

class DeletePackFiles // Simply execute this runnable in background thread to delete stickers files
// pack_id - id of a deleting pack
(private val pack_id: String) : Runnable {
    // Removes filesDir/pack_id and everything under it.
    override fun run() {
        FileUtils.deleteRecursive(File(BsApplication.context().filesDir, pack_id))
    }
}
