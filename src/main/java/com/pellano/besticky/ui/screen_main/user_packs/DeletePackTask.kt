/*
 * Deletes a sticker pack and all its stickers from the default Realm in one transaction. It then
 * queues removal of the pack's folder, named by its id under the app files dir, on the app
 * executor, and refreshes the analytics pack count.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import com.pellano.besticky.BsApplication
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.utilities.FileUtils
import io.realm.Realm
import java.io.File

class DeletePackTask(val packId: String) : Runnable {
    override fun run() {
        // `use` is inline, so the return on a missing pack exits run itself and skips file
        // deletion and the analytics update.
        Realm.getDefaultInstance().use { realm ->
            val pack = realm.where(StickerPack::class.java).equalTo("id", packId).findFirst()
                ?: return
            realm.beginTransaction()
            // Each sticker is unlinked through the iterator before deleteFromRealm, which keeps
            // the list and the iteration in step.
            val iterator = pack.stickers.iterator()
            while (iterator.hasNext()) {
                val sticker = iterator.next()
                iterator.remove()
                sticker.deleteFromRealm()
            } // end while
            pack.deleteFromRealm()
            realm.commitTransaction()
        } // end use in Realm

        // delete all data from packs folder
        BsApplication.instance.executor.submit {
            FileUtils.deleteRecursive(File(BsApplication.context().filesDir, packId))
        }

        // update packs count
        Analytic.updateCountStickerPack(BsApplication.context())
    } // end run
}
