/*
 * Creates and rearranges user sticker packs stored in the default Realm. Each sticker's image
 * files are kept in a folder named after the pack id, under the app's files directory. A new
 * sticker can come from temporary files in the files directory, from another user pack, or from
 * the prepared-pack cache. Each path numbers the sticker from the target pack's size, records it
 * in a Realm transaction, moves or copies its files into the pack folder, and rebuilds the
 * 96-pixel pack icon when the pack had no stickers before. On success, each sticker-adding
 * function then updates the sticker counter and sets the notification timer after its Realm
 * instance is closed.
 */
package com.pellano.besticky.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.pellano.besticky.BsApplication
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.sendEventSaveSticker
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.managers.AppManager
import com.pellano.besticky.notifications.AlarmNotificationManager
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random

/**
 * Pool of 62 characters that generatePackId samples from.
 */
const val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789"

/**
 * Builds an id from 20 random characters of alphabet followed by the current time in milliseconds.
 * A 13-digit millis value gives a 33-character id, and the timestamp suffix separates ids made in
 * different milliseconds even if the random parts match.
 */
fun generatePackId(): String {
    val rnd = Random()
    val sb = StringBuilder()
    for (i in 0 until 20) sb.append(alphabet[rnd.nextInt(alphabet.length)])
    sb.append(System.currentTimeMillis())

    return sb.toString()
}

/**
 * Inserts an empty StickerPack with a fresh id in one Realm transaction and returns that id. The
 * pack's telegram_id is set equal to its own id.
 */
fun createPack(packName :String, authorName :String, animated :Boolean = false) : String {
    val newPackId = generatePackId()

    val r = Realm.getDefaultInstance()
    // use closes the Realm instance even if the transaction throws.
    r.use { realm ->
        realm.beginTransaction()
        val pack = realm.createObject(StickerPack::class.java, newPackId)
        pack?.let {
            it.currentDate = System.currentTimeMillis()
            it.isAnimated = animated
            it.telegram_id = it.id
            it.name = packName
            it.publisher = authorName
            // Every function here that changes a pack's stickers rewrites this with the current
            // time, so the value moves on with each edit.
            it.imageDataVersion = System.currentTimeMillis().toString()
        }
        realm.commitTransaction()
    }

    //analytic
    Analytic.incrementUserProperty(BsApplication.context(), "countPack")

    return newPackId
}


/**
 * Turns the temporary sticker files in the files directory into a new sticker of pack pack_id and
 * returns its id. It returns null when the temporary webp or png file is missing or when the pack
 * does not exist. The temporary files are renamed into the pack folder, so they are used up, and a
 * second call without new files returns null.
 */
fun createStickerInPack( pack_id :String, emoji :String?, parentPackId: String?, parentStickerId :String?): String? {
    val context = BsApplication.context()
    val gifStickerFilePath = "sticker_tmp.gif"
    val animationName = "sticker_tmp_animation.webp"
    val fullanimationName = "sticker_tmp_full_animation.webp"
    val stickerWebPPath = "sticker_tmp.webp"
    val stickerPngPath = "sticker_tmp.png"

    val filesDir = context.filesDir
    val stickerPackDir = File(filesDir, pack_id)
    val stickerFile = File(filesDir, stickerWebPPath)
    val pngStickerFile = File(filesDir, stickerPngPath)
    val gifStickerFile = File(filesDir, gifStickerFilePath)
    val animationFile = File(filesDir, animationName)
    val fullanimationFile = File(filesDir, fullanimationName)

    // Both the webp and the png temp files are required; the gif and animation temp files are
    // optional extras.
    if ( stickerFile.exists() && pngStickerFile.exists()) {
        val r = Realm.getDefaultInstance()
        val newStickerId = r.use { realm ->

            val pack = realm.where(StickerPack::class.java).equalTo("id", pack_id).findFirst() ?: return null
            // Read before the add, so the cover and the pack icon are set only for the pack's
            // first sticker.
            val isEmpty = pack.stickers.isEmpty()

            val parentTemplatePack = realm.where(PackTemplate::class.java).equalTo("id", parentPackId).findFirst()
            val parentTemplatePackTitle = parentTemplatePack?.title
            // If a template pack is found, the matching template sticker's emoji is used unless
            // the caller passes a non-empty emoji, which wins. Without a template pack, the
            // caller's emoji is used as is. If the result is null or empty, a random entry of
            // Emojies.ALL is chosen below.
            var toStickerEmoji: String? = ""
            if (parentTemplatePack != null) {
                val parentSticker = parentTemplatePack.stickers.where().equalTo("id", parentStickerId).findFirst()
                if(parentSticker != null && parentSticker.id.equals(parentStickerId)) {
                    toStickerEmoji = parentSticker.emoji
                }
                if(emoji.isNullOrEmpty().not()) {
                    toStickerEmoji = emoji
                }
            } else {
                toStickerEmoji = emoji
            }

            // The sticker is numbered one past the current count, zero-padded below 10, and a
            // millisecond timestamp is added. A pack with 2 stickers gives "03_<millis>" and one
            // with 11 gives "12_<millis>"; the id is the pack id, an underscore and that name.
            val stickerNumber = pack.stickers.size + 1
            val fileName = (if (stickerNumber < 10) "0$stickerNumber" else stickerNumber.toString()) + "_" + System.currentTimeMillis()
            val stickerID = "${pack_id}_$fileName"

            realm.beginTransaction()
            val sticker = realm.createObject(Sticker::class.java, stickerID)
            // After this call, the sticker's file-name properties give the names the temp files
            // are renamed to.
            sticker.setFileName(fileName)

            // nextInt(size) yields 0 to size - 1.
            val randomEmojiIndex = Random().nextInt(Emojies.ALL.size - 1 - 0 + 1) + 0
            sticker.emoji = if (toStickerEmoji.isNullOrEmpty()) Emojies.ALL[randomEmojiIndex] else toStickerEmoji

            sticker.parentTemplatePackId = parentPackId
            sticker.parentTemplatePackTitle = parentTemplatePackTitle
            sticker.parentTemplateStickerId = parentStickerId

            pack.stickers.add(sticker)
            pack.imageDataVersion = System.currentTimeMillis().toString()

            if (isEmpty) {
                pack.coverFileName = sticker.fileNameWEBP
            }

            // The pack counts as animated only when the full-animation name is non-empty and the
            // temporary gif exists. Then the pack is flagged animated, and for a first sticker the
            // full animation replaces the webp as the cover.
            if(!TextUtils.isEmpty(sticker.webpanimationFull)) {
                if(gifStickerFile.exists()) {
                    pack.isAnimated = true

                    if (isEmpty) {
                        pack.coverFileName = sticker.webpanimationFull
                    }
                }
            }

            realm.commitTransaction()

            // save sticker files
            FileUtils.mkDirs(stickerPackDir)
            // The pack folder is created before the renames, since renameTo into a missing
            // directory does not succeed.
            if (gifStickerFile.exists()) {
                gifStickerFile.renameTo(File(stickerPackDir, sticker.fileNameGif) )
            }
            if (animationFile.exists()) {
                animationFile.renameTo(File(stickerPackDir, sticker.animationWebP))
            }
            if (fullanimationFile.exists()) {
                fullanimationFile.renameTo(File(stickerPackDir, sticker.webpanimationFull))
            }

            stickerFile.renameTo(File(stickerPackDir, sticker.fileNameWEBP))
            pngStickerFile.renameTo(File(stickerPackDir, sticker.fileNamePNG))

            // The icon is made only after the webp has been moved, because createPackIcon decodes
            // it from the pack folder.
            if (isEmpty) {
                createPackIcon(pack_id, sticker.fileNameWEBP)
            }

            val emojiCode = sticker.emoji
            sendEventSaveSticker(parentTemplatePackTitle, parentStickerId, emojiCode)

            stickerID
        }

        //update intercept of sticker counter
        AppManager.updateStickerCounter()
        // Reached only when the sticker was created, after the Realm instance is closed; the early
        // null returns skip it.
        AlarmNotificationManager.setNotificationTimer(context, 1)

        return newStickerId
    } else {
        Log.e("TAG","FILE IS EMPTY!")
        return null
    }
}

/**
 * Decodes sourceName from the pack folder, scales it to 96 by 96 pixels and writes it as
 * ic_pack.png, replacing any older icon. If writing fails, the partial file is removed.
 */
fun createPackIcon(pack_id :String, sourceName :String) {
    val context = BsApplication.context()
    val savedStickerPath = context.filesDir
    val savedPackFolder = File(savedStickerPath, pack_id)

    val stickerSrcFile = File(savedPackFolder, sourceName)
    val bmSrc = BitmapFactory.decodeFile(stickerSrcFile.absolutePath)
    val bits = 96

    val bm = Bitmap.createScaledBitmap(bmSrc, bits, bits, true)
    // createScaledBitmap can return the source itself when no scaling is needed. The source is
    // recycled only when a new bitmap came back, so bm stays usable.
    if (bmSrc != bm) bmSrc.recycle()

    val createFile = File(savedPackFolder, "ic_pack.png")
    if (createFile.exists()) createFile.delete()

    try {
        FileOutputStream(createFile).use { fos ->
            bm.compress(Bitmap.CompressFormat.PNG, 85, fos)
            fos.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
        if (createFile.exists()) createFile.delete()
    }
    bm.recycle()
}

/**
 * Removes ic_pack.png from the pack folder if it is there; the move path calls it when a pack
 * loses its last sticker.
 */
fun deletePackIcon(pack_id :String) {
    val context = BsApplication.context()
    val savedStickerPath = context.filesDir
    val savedPackFolder = File(savedStickerPath, pack_id)

    val createFile = File(savedPackFolder, "ic_pack.png")
    if (createFile.exists()) createFile.delete()
}

/**
 * Moves a sticker by creating a new Sticker in toPackId with a new id and the old sticker's emoji
 * and template fields. It then renames the files into the target folder and deletes the old Realm
 * object. Returns the new id, or null when the sticker, its webp or png file, or the target pack
 * is missing.
 */
fun moveStickerInPack(fromPackId :String, fromStickerId :String, toPackId :String) : String? {
    val context = BsApplication.context()
    val r = Realm.getDefaultInstance()
    val newStickerId = r.use { realm ->

        val sticker_from = realm.where(Sticker::class.java).equalTo("id", fromStickerId).findFirst() ?: return null
        //Хранение данных и файлов
        val filesDir = context.filesDir
        // Resolving File(fromPackId, name).path under filesDir gives filesDir/fromPackId/name.
        val fromStickerFile = File(filesDir, File(fromPackId, sticker_from.fileNameWEBP).path)
        val fromPngFile = File(filesDir, File(fromPackId, sticker_from.fileNamePNG).path)
        //Сперва убеждаемся, что файлы все таки имеются, все логично
        if (!fromStickerFile.exists() || !fromPngFile.exists()) return null

        // создаем стикер
        //получаем пачку, в которой у нас должен появиться данный стикер
        val pack = realm.where(StickerPack::class.java).equalTo("id", toPackId).findFirst() ?: return null
        // Read before the add, so only a target that had no stickers gets a new cover and icon.
        val isEmpty = pack.stickers.isEmpty()
        val stickerNumber = pack.stickers.size + 1
        val fileName = (if (stickerNumber < 10) "0$stickerNumber" else stickerNumber.toString()) + "_" + System.currentTimeMillis()
        val stickerID = "${toPackId}_$fileName"
        //создаем стикер
        realm.beginTransaction()
        val sticker = realm.createObject(Sticker::class.java, stickerID)
        //записываем данные файлов
        sticker.setFileName(fileName)
        sticker.emoji = sticker_from.emoji
        sticker.parentTemplatePackId = sticker_from.parentTemplatePackId
        sticker.parentTemplatePackTitle = sticker_from.parentTemplatePackTitle
        sticker.parentTemplateStickerId = sticker_from.parentTemplateStickerId

        pack.stickers.add(sticker)
        pack.imageDataVersion = System.currentTimeMillis().toString()
        if (isEmpty) pack.coverFileName = sticker.fileNameWEBP

        // If the source pack is not found, only the target pack and the files are updated.
        val sourcePack = realm.where(StickerPack::class.java).equalTo("id", fromPackId).findFirst()
        if (sourcePack != null) {
            sourcePack.imageDataVersion = System.currentTimeMillis().toString()
            sourcePack.stickers.remove(sticker_from)

            // The flag is read before it can be reset below, so the target pack can take on the
            // source pack's animated state from before the move.
            val isAnimated = sourcePack.isAnimated

            // A source pack left with no stickers loses its cover, its animated flag and its icon
            // file.
            if (sourcePack.stickers.isEmpty()) {
                sourcePack.coverFileName = null
                sourcePack.isAnimated = false

                deletePackIcon(fromPackId)
            } else {

                // When the moved sticker was the cover, by webp or full-animation name, the first
                // remaining sticker takes over. It supplies its full animation for an animated
                // pack and its webp otherwise, and the icon is rebuilt from its webp.
                if (sourcePack.coverFileName == sticker_from.fileNameWEBP || (!TextUtils.isEmpty(sticker_from.webpanimationFull) && sourcePack.coverFileName == sticker_from.webpanimationFull)) {
                    val newSticker = sourcePack.stickers?.first()
                    newSticker?.let {
                        if (sourcePack.isAnimated.not()) {
                            sourcePack.coverFileName = it.fileNameWEBP
                        } else {
                            sourcePack.coverFileName = it.webpanimationFull
                        }
                        createPackIcon(fromPackId, it.fileNameWEBP)
                    }
                }
            }
            // The target becomes animated if either pack was animated before the move; this line
            // never clears the flag.
            pack.isAnimated = pack.isAnimated || isAnimated
        }
        val savedPackFolder = File(filesDir, toPackId)
        FileUtils.mkDirs(savedPackFolder)

        // The files are renamed while the transaction is still open, before the old object is
        // deleted.
        fromStickerFile.renameTo(File(savedPackFolder, sticker.fileNameWEBP))
        fromPngFile.renameTo(File(savedPackFolder, sticker.fileNamePNG))

        try {
            // Each optional file moves only when its name is set and the file exists. Each try
            // block logs its own failure, so one bad file does not stop the other moves or the
            // commit.
            if (!TextUtils.isEmpty(sticker_from.fileNameGif)) {
                val fromGifFile = File(filesDir, File(fromPackId, sticker_from.fileNameGif).path)
                if(fromGifFile.exists()) {
                    fromGifFile.renameTo(File(savedPackFolder, sticker.fileNameGif))
                }
            }
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()

        }


        try {
            if (!TextUtils.isEmpty(sticker_from.animationWebP)) {
                val fromGifFile = File(filesDir, File(fromPackId, sticker_from.animationWebP).path)
                if(fromGifFile.exists()) {
                    fromGifFile.renameTo(File(savedPackFolder, sticker.animationWebP))

                }
            }
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()

        }

        try {
            if (!TextUtils.isEmpty(sticker_from.webpanimationFull)) {
                val fromGifFile = File(filesDir, File(fromPackId, sticker_from.webpanimationFull).path)
                if(fromGifFile.exists()) {
                    fromGifFile.renameTo(File(savedPackFolder, sticker.webpanimationFull))

                }
            }
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()

        }

        // Deleted last, after all of its fields have been read for the new sticker and the file
        // paths; a deleted Realm object can no longer be read.
        sticker_from.deleteFromRealm()
        realm.commitTransaction()
        // The target icon is built after the commit, once the webp sits in the target folder.
        if (isEmpty) {
            createPackIcon(toPackId, sticker.fileNameWEBP)
        }

        stickerID
    }

    //update intercept of sticker counter
    AppManager.updateStickerCounter()
    AlarmNotificationManager.setNotificationTimer(context, 1)
    return newStickerId
}

/**
 * Copies a sticker from the prepared-pack Realm into user pack user_pack_id and returns the new
 * id. It returns null if the prepared sticker, its image name, its cached png, its webp or the
 * user pack is missing. prepared_sticker_id must contain '/': "p1/s7" gives prepared pack id "p1"
 * and analytics sticker id "s7".
 */
fun copyPreparedStickerInUserPack(user_pack_id :String, prepared_sticker_id :String) : String? {
    val context = BsApplication.context()
    val separatorIndex = prepared_sticker_id.indexOf('/')
    val packId = prepared_sticker_id.substring(0, separatorIndex)
    val stickerId = prepared_sticker_id.substring(separatorIndex + 1)

    var emoji = ""
    var png: String
    var analyticsPackName: String

    // Prepared data lives in its own Realm configuration, opened and closed apart from the default
    // Realm.
    val realmPrepared = Realm.getInstance(BsApplication.configPrepared)

    realmPrepared.use { realm ->
        val sticker = realm.where(StickerPrepared::class.java).equalTo("id", prepared_sticker_id).findFirst() ?: return null
        emoji = sticker.emoji
        // The image name is preferred and the webp name is the fallback. Without either, the
        // function returns null before any file is touched.
        png = sticker.image ?: sticker.webp ?: return null

        // для аналитики забираем имя набора
        val pack = realm.where(PackPrepared::class.java).equalTo("id", packId).findFirst()
        // A missing prepared pack leaves the analytics name empty rather than failing the copy.
        analyticsPackName = pack?.readableId ?: ""
    }

    val cacheDir = context.cacheDir
    val savedStickerPath = context.filesDir
    val savedPackFolder = File(savedStickerPath, user_pack_id)

    // Cached files sit at cacheDir/preparedPacks/<prepared id>/<name>, with the webp at the same
    // name plus ".webp". For example, the name "a.png" gives "a.png" and "a.png.webp".
    val preparedPngFile = File(cacheDir, "preparedPacks/" + prepared_sticker_id + "/" + png)
    val preparedWebPFile = File(cacheDir, "preparedPacks/" + prepared_sticker_id + "/" + png + ".webp")


    if (preparedPngFile.exists().not()) return null

    // A missing webp is made once from the png and kept in the cache for later copies. If the
    // conversion leaves no file, null is returned before any Realm write.
    if (preparedWebPFile.exists().not()) {
        makeWebPFile(preparedPngFile, preparedWebPFile)
        if (preparedWebPFile.exists().not()) return null
    }

    val r = Realm.getDefaultInstance()
    val newStickerId = r.use { realm ->
        val pack = realm.where(StickerPack::class.java).equalTo("id", user_pack_id).findFirst() ?: return null
        val isEmpty = pack.stickers.isEmpty()

        val stickerNumber = pack.stickers.size + 1
        val fileName = (if (stickerNumber < 10) "0$stickerNumber" else stickerNumber.toString()) + "_" + System.currentTimeMillis()
        val stickerID = "${user_pack_id}_$fileName"

        realm.beginTransaction()
        val sticker = realm.createObject(Sticker::class.java, stickerID)
        sticker.setFileName(fileName)
        // An empty emoji from the prepared sticker falls back to a fixed default emoji.
        sticker.emoji = if(emoji.isEmpty()) "\uD83D\uDE00" else emoji

        pack.stickers.add(sticker)
        pack.imageDataVersion = System.currentTimeMillis().toString()

        if (isEmpty) pack.coverFileName = sticker.fileNameWEBP
        realm.commitTransaction()

        FileUtils.mkDirs(savedPackFolder)

        // Copied, not moved, so the cached files stay available for later copies.
        FileUtils.copyFile(preparedWebPFile, File(savedPackFolder, sticker.fileNameWEBP))
        FileUtils.copyFile(preparedPngFile, File(savedPackFolder, sticker.fileNamePNG))

        if (isEmpty) {
            createPackIcon(user_pack_id, sticker.fileNameWEBP)
        }

        // send event
        Analytic.EventBuilder("save_ready_sticker")
            .set("stickerID", stickerId)
            .set("stickerPackName", analyticsPackName)
            .send()

        stickerID
    }

    //update intercept of sticker counter
    AppManager.updateStickerCounter()
    AlarmNotificationManager.setNotificationTimer(context, 1)

    return newStickerId
}

/**
 * Decodes srcFile and writes it to dstFile as WebP at quality 85, replacing any existing dstFile.
 * On an IOException the partial file is deleted, so a caller checks dstFile.exists() to learn
 * whether it worked.
 */
fun makeWebPFile(srcFile: File, dstFile: File) {
    val srcPng = BitmapFactory.decodeFile(srcFile.absolutePath)

    if (dstFile.exists()) dstFile.delete()
    try {
        // Below Android R (API 30) the plain WEBP format is used; from R on, WEBP_LOSSY is chosen,
        // since the plain format is deprecated there.
        FileOutputStream(dstFile).use { fos ->
            val written = srcPng.compress(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP
                else Bitmap.CompressFormat.WEBP_LOSSY, 85, fos)
            fos.flush()
            // compress reports a failed write by returning false; no partial webp is kept.
            if (!written) dstFile.delete()
        }
    } catch (e: IOException) {
        e.printStackTrace()
        if (dstFile.exists()) dstFile.delete()
    }
    srcPng.recycle()
}
