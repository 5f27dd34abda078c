/*
 * Copies prepared packs and stickers from a Core Data style SQLite file into the prepared Realm.
 * run opens the file into mDB and walks every ZPREPAREDPACK row. For each row, processPack first
 * upserts that pack's stickers through processSticker and then upserts the pack itself and links
 * those stickers to it. Each sticker and each pack is committed in its own Realm transaction. When
 * isBuildIn is false, packs not seen in this pass are deleted together with their stickers, and
 * newCheckSum is stored in DbInfo.
 */
package com.pellano.besticky.loader

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.convertCoreDataToUnixTimestamp
import com.pellano.besticky.database.data.DbInfo
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.database.openDb
import com.pellano.besticky.utilities.makeStickerID
import com.pellano.besticky.utilities.resetField
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.oneOf
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Stack

/**
 * Background import task. isBuildIn marks imported rows as local and skips both pruning and the
 * checksum save, while newCheckSum is written only after a successful non-built-in import.
 */
class UpdatePreparedDbTask(
    private val dbPath: String, //путь к файлу
    private val isBuildIn: Boolean = false,
    callback: TaskCallback? = null,
    val newCheckSum: String? = null
) : BaseLoadTask() {

    init {
        this.callback = callback
    }

    /**
     * Set by run before any processPack call and closed in run's finally block, so processPack and
     * processSticker only work while run is executing.
     */
    private lateinit var mDB: SQLiteDatabase
    /**
     * Collects the ZID of every pack row read in this pass, and after the loop decides which Realm
     * packs are kept.
     */
    val currentPacksId = Stack<String>()

    /**
     * Reused for every annual pack and cleared before each use, so no field from a previous pack
     * leaks into the next.
     */
    val startTime: Calendar = GregorianCalendar()
    val endTime: Calendar = GregorianCalendar()

    /**
     * Expects c to sit on a ZPREPAREDPACK row whose columns follow the SELECT order in run, with
     * index 0 being Z_PK and index 1 being ZID.
     */
    fun processPack(localRealm: Realm, c: Cursor) {
        val localPkId = c.getLong(0).toString()
        val id = c.getString(1)

        // stickersId holds the Realm keys used later to link stickers, and stFromPackId holds the
        // SQLite Z_PK values for the IN clause.
        val stickersId = Stack<String>()
        var stFromPackId = ""
        mDB.rawQuery(
            "SELECT Z_PK, ZID FROM ZPREPAREDSTICKER WHERE ZPACK = ?",
            arrayOf(localPkId)
        ).use {
            if (it.moveToFirst()) {
                do {
                    // Builds a string with a leading comma, for example ",12,15". The substring
                    // below strips that comma to give "12,15".
                    stFromPackId += "," + it.getLong(0)

                    val localId = it.getString(1)
                    stickersId.add(makeStickerID(id,localId))

                } while (it.moveToNext())
            }
        }

        // The second query runs only when at least one sticker row belongs to this pack.
        if (stFromPackId.isNotEmpty()) {
            stFromPackId = stFromPackId.substring(1)

            mDB.rawQuery(
                "SELECT ZID, ZEMOJI, ZSTICKERIMAGENAME, ZSTICKERIMAGECHECKSUM, ZSTICKERAPNGIMAGENAME, ZSTICKERGIFIMAGENAME, ZSTICKERMP4IMAGENAME, ZSTICKERTGSIMAGENAME,ZSTICKERWEBPIMAGENAME, ZSTICKERWEBPIMAGECHECKSUM,Z_FOK_PACK,ZSTICKERWEBMIMAGENAME FROM ZPREPAREDSTICKER WHERE Z_PK IN ($stFromPackId) ORDER BY  Z_FOK_PACK ASC",
                null
            ).use {
                it.moveToFirst()

                do {
                    // Stickers are written before the pack transaction begins because
                    // processSticker opens and commits its own transaction.
                    processSticker(id, localRealm, it, isBuildIn)
                } while (it.moveToNext())
            }
        }

        //pack here
        localRealm.beginTransaction()


        // Upsert by primary key: an existing pack is updated in place, and otherwise a new one is
        // created with id as its key.
        var realmPack = localRealm.where(PackPrepared::class.java)
            .equalTo("id", id)
            .findFirst();

        if (realmPack == null) {
            realmPack = localRealm.createObject(PackPrepared::class.java, id)
            realmPack ?: return
        }
        realmPack.priority = c.getInt(2)

        // The converted values are treated as Unix seconds, as the multiplication by 1000 below
        // shows.
        val startUnixTime = convertCoreDataToUnixTimestamp(c.getDouble(3))
        val endUnixTime = convertCoreDataToUnixTimestamp(c.getDouble(4))


        // A NULL flag counts as 0, so only a positive stored value makes the cover tiled.
        realmPack.isCoverImageTiled = ((if (c.isNull(5))
            null
        else
            c.getInt(5)) ?: 0) > 0

        realmPack.cover = if (c.isNull(6)) null else c.getString(6)
        realmPack.coverChecksum = if (c.isNull(7)) null else c.getString(7)

        realmPack.exportTitle = if (c.isNull(8)) null else c.getString(8)
        realmPack.readableId = if (c.isNull(9)) null else c.getString(9)
        realmPack.tags = if (c.isNull(10)) null else c.getString(10)

        // The stored hex has no leading '#'. NULL falls back to "000000", which is black. A
        // malformed value makes Color.parseColor throw, and run's RuntimeException handler catches
        // it.
        realmPack.titleBackgroundColor =
            Color.parseColor("#${(if (c.isNull(11)) null else c.getString(11)) ?: "000000"}")


        realmPack.signalURL = if (c.isNull(12)) null else c.getString(12)

        // Decodes the blob with the platform default charset, and NULL becomes an empty string.
        realmPack.localizedTitlesData =
            String((if (c.isNull(13)) null else c.getBlob(13)) ?: byteArrayOf())

        //annual pack
        val isAnnual = ((if (c.isNull(14))
            null
        else
            c.getInt(14)) ?: 0) > 0

        realmPack.isAnnual = isAnnual
        // Annual packs keep only month, day and time: the year is forced to 1970 in the device
        // time zone, so the window repeats every year.
        if (isAnnual) {

            startTime.clear()
            startTime.timeInMillis = startUnixTime * 1000
            startTime.set(Calendar.YEAR, 1970)

            var startUnix = startTime.timeInMillis
            startUnix /= 1000
            realmPack.bornTimeline = startUnix

            endTime.clear()
            endTime.timeInMillis = endUnixTime * 1000
            endTime.set(Calendar.YEAR, 1970)

            var endUnix = endTime.timeInMillis
            endUnix /= 1000
            realmPack.deadTimeline = endUnix
        } else {
            realmPack.bornTimeline = startUnixTime
            realmPack.deadTimeline = endUnixTime
        }

        // True when the window wraps past year end. For example, an annual pack born in December
        // 1970 and dead in January 1970 has deadTimeline below bornTimeline.
        realmPack.isBetweenYearsRule = realmPack.deadTimeline < realmPack.bornTimeline

        //set tags
        if (realmPack.tags != null) {
            realmPack.isHidden = realmPack.tags!!.contains("HIDDEN", true)
            realmPack.isPaid = realmPack.tags!!.contains("PAID", true)
            realmPack.isTikTok = realmPack.tags!!.contains("TIKTOK", true)
        } else {
            realmPack.isHidden = false
            realmPack.isPaid = false
            realmPack.isTikTok = false
            realmPack.isInstagram = false
        }

        // Loads every sticker whose key was collected above. The list is then cleared and
        // refilled, so stickers no longer in this pack are unlinked but not deleted.
        val realmResults =
            localRealm.where(StickerPrepared::class.java).oneOf("id", stickersId.toTypedArray())
                .findAll()

        if (realmPack.stickers == null) {
            realmPack.stickers = RealmList()
        }
        realmPack.stickers.clear()
        realmPack.stickers.addAll(realmResults)
        realmPack.isLocal = isBuildIn

        // A pack counts as animated as soon as any sticker lacks a static image name.
        realmPack.isAnimated = false
        for (s in realmPack.stickers) {
            if (s.image.isNullOrEmpty()) {
                realmPack.isAnimated = true
                break
            }
        }

        // A pack is for Telegram unless it is animated and at least one sticker lacks a tgs file.
        realmPack.isForTelegram = true
        if (realmPack.isAnimated) {
            for (s in realmPack.stickers) {
                if (s.tgs.isNullOrEmpty()) {
                    realmPack.isForTelegram = false
                    break
                }
            }
        }

        localRealm.commitTransaction()
    }

    /**
     * Expects c on a row of the sticker query in processPack. The Realm key combines the pack id
     * and the sticker ZID through makeStickerID.
     */
    fun processSticker(pack_id: String, localRealm: Realm, c: Cursor, isBuildIn: Boolean) {
        val id = c.getString(0)
        val sticker_id = makeStickerID(pack_id,id)

        localRealm.beginTransaction()
        var realmSticker = localRealm.where(StickerPrepared::class.java)
            .equalTo("id", sticker_id)
            .findFirst();
        if (realmSticker == null) {
            realmSticker = localRealm.createObject(StickerPrepared::class.java, sticker_id)
            if (realmSticker == null) {
                return
            }
        }

        realmSticker.emoji = c.getString(1)
        realmSticker.image = if (c.isNull(2)) null else c.getString(2)
        realmSticker.imageChecksum = if (c.isNull(3)) null else c.getString(3)
        realmSticker.apng = if (c.isNull(4)) null else c.getString(4)
        realmSticker.gif = if (c.isNull(5)) null else c.getString(5)
        realmSticker.mp4 = if (c.isNull(6)) null else c.getString(6)
        realmSticker.tgs = if (c.isNull(7)) null else c.getString(7)
        realmSticker.webp = if (c.isNull(8)) null else c.getString(8)
        realmSticker.webpChecksum = if (c.isNull(9)) null else c.getString(9)
        // A NULL Z_FOK_PACK is stored as 0.
        if (!c.isNull(10)) {
            realmSticker.z_fok_pack = c.getInt(10)
        } else {
            realmSticker.z_fok_pack = 0
        }
        // isLocal is only ever set to true here and never cleared, so a sticker once imported as
        // built-in stays local.
        if (isBuildIn) {
            realmSticker.isLocal = true
        }

        realmSticker.webm = if (!c.isNull(11)) c.getString(11) else null
        localRealm.commitTransaction()
    }

    override fun run() {

        Thread.currentThread().name = "UpdatePreparedDbTask"
        Thread.currentThread().priority = Thread.MAX_PRIORITY

        //открываем в исходном CoreData
        val database = openDb(dbPath)

        // If the file cannot be opened, an error is reported and the callback fails before any
        // Realm work starts.
        if (database == null) {
            sendError(3, "ERROR in DB", null, "error open db", null)
            sendCallbackError(true)
            return
        }
        mDB = database

        try {
            Realm.getInstance(BsApplication.configPrepared).use { localRealm ->
                mDB.rawQuery(
                    "SELECT Z_PK, ZID, ZPRIORITY, ZSTARTDATE, ZENDDATE, ZISCOVERIMAGETILED, ZCOVERIMAGENAME, ZCOVERIMAGECHECKSUM, ZEXPORTTITLE, ZREADABLEID, ZTAGS, ZTITLEBACKGROUNDHEXCOLOR, ZSIGNALURL, ZLOCALIZEDTITLESDATA, ZANNUAL FROM ZPREPAREDPACK",
                    null
                ).use {

                    // Cleared so that only ids from this pass decide what gets pruned.
                    currentPacksId.clear()

                    if (it != null && it.moveToFirst()) {
                        do {
                            val id = it.getString(1)
                            currentPacksId.push(id)

                            processPack(localRealm, it)
                        } while (it.moveToNext())
                        it.close()
                    }
                }

                //delete unused not standard installed packs
                if (!isBuildIn) {
                    val packIdsForRemove = currentPacksId.toTypedArray()

                    val realmResultsToDelete =
                        localRealm.where(PackPrepared::class.java).not().oneOf("id", packIdsForRemove)
                            .findAll()

                    //отвязываем и удаляем стикеры..
                    localRealm.beginTransaction()
                    // Each sticker is removed from the pack's list before it is deleted, so the
                    // list never points at a deleted object, and the pack is deleted after its
                    // stickers.
                    realmResultsToDelete.iterator().forEach {
                        val iterator = it.stickers.iterator()
                        if (iterator != null) {
                            while (iterator.hasNext()) { //удалим стикеры

                                val sticker = iterator.next()
                                iterator.remove()
                                sticker?.deleteFromRealm()
                            }

                            it.deleteFromRealm()
                        }
                    }

                    localRealm.commitTransaction()
                }
            }

            // Reached only when the import and pruning finished without an exception, so a failed
            // run leaves the old checksum in place.
            if (!isBuildIn) {
                saveDbInfo(newCheckSum)
            }

            sendCallbackSuccess()
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
            sendCallbackError(false)
        } catch (e: java.lang.RuntimeException) {
            e.printStackTrace()
            sendCallbackError(false)
        } finally {
            // The SQLite handle is closed on success and on every caught failure, and then the
            // field is passed to resetField.
            if (this::mDB.isInitialized) {
                mDB.close()
            }
            resetField(this, "mDB")
        }
    }


    /**
     * Keeps one DbInfo object, creating it if none exists. A null checksum leaves the stored value
     * unchanged but still creates the object.
     */
    fun saveDbInfo(newCheckSum: String?) {
        Realm.getInstance(BsApplication.configPrepared).use { localRealm ->
            localRealm.beginTransaction()
            var oldInfo = localRealm.where(DbInfo::class.java).findFirst()
            if (oldInfo == null) {
                oldInfo = localRealm.createObject(DbInfo::class.java)
            }
            if (newCheckSum != null && oldInfo != null) {
                oldInfo.checksum = newCheckSum
            }
            localRealm.commitTransaction()
        }
    }
}
