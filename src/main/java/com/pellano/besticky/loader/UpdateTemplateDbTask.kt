/*
 * Copies pack and sticker templates from an SQLite template database into Realm. run opens the
 * database, picks the packs for the device language or falls back to DEFAULT, and deletes Realm
 * packs of the same isBuildIn kind that are no longer listed. It then calls processPack for each
 * listed pack, which calls processSticker only for stickers that are missing from Realm or whose
 * checksum changed. All three methods share mDB, which run assigns first and closes and resets in
 * its finally block, so the other two only work during run. Progress is reported per pack, and
 * saveDbInfo records the checksum and locale at the end.
 */
package com.pellano.besticky.loader

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pellano.besticky.BsApplication
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.database.convertCoreDataToUnixTimestamp
import com.pellano.besticky.database.data.DbInfo
import com.pellano.besticky.database.data.FacePose
import com.pellano.besticky.database.data.Layer
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.database.getAffineTransformFromPlist
import com.pellano.besticky.database.getPackagesInfoByRegion
import com.pellano.besticky.database.getPointFromPlist
import com.pellano.besticky.database.getRegionsByPack
import com.pellano.besticky.database.openDb
import com.pellano.besticky.utilities.getLocalLanguage
import com.pellano.besticky.utilities.makeStickerID
import com.pellano.besticky.utilities.resetField
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.oneOf
import io.realm.kotlin.where
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * isBuildIn is written as isLocal on every pack and sticker this task saves, and it limits
 * deletion in run to packs with the same isLocal value; newCheckSum goes to DbInfo only when
 * isBuildIn is false.
 */
class UpdateTemplateDbTask(val dbPath: String, val isBuildIn: Boolean = false, callback: TaskCallback? = null, val newCheckSum: String? = null) : BaseLoadTask() {

    /**
     * Reading this before run assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var mDB: SQLiteDatabase

    init {
        this.callback = callback
    }

    /**
     * c must sit on a row of the ZPACKTEMPLATE query in run; the column indexes used here follow
     * that SELECT order, e.g. 0 is Z_PK, 10 is ZWORKFOLDER and 11 is ZANNUAL.
     */
    fun processPack(realm: Realm, c: Cursor) {
        val id = c.getString(10)
        val packRowId = c.getLong(0).toString()
        // Maps each sticker id to its SQLite row id and checksum; entries left after the Realm
        // comparison are the stickers to re-import.
        val keyToCheckSumAndRowId = HashMap<String, Pair<Long, String>>()
        mDB.rawQuery("SELECT Z_PK, ZWORKFOLDER, ZCHECKSUM FROM ZSTICKER WHERE ZPACK = ?", arrayOf(packRowId)).use { cStickers ->
            cStickers.moveToPosition(-1)
            while (cStickers.moveToNext()) {
                val stickerId = makeStickerID(id, cStickers.getString(1))
                val sRowId: Long = cStickers.getLong(0)
                // A NULL checksum becomes "0", the same default processSticker stores, so such a
                // sticker compares as unchanged on the next run.
                var checkSum: String? = "0"
                if (!cStickers.isNull(2))
                    checkSum = cStickers.getString(2)
                keyToCheckSumAndRowId[stickerId] = Pair(sRowId, checkSum ?: "0")
            }
        }
        val keyes = keyToCheckSumAndRowId.keys.toTypedArray()
        // Drops every sticker whose Realm checksum already matches. For example, three SQLite
        // stickers with two unchanged in Realm leave one row id to import.
        realm.where<StickerTemplate>().oneOf("id", keyes).findAll().forEach { sticker ->
            val pair = keyToCheckSumAndRowId[sticker.id]
            if (pair?.second == sticker.checkSum)
                keyToCheckSumAndRowId.remove(sticker.id)
        }
        if (keyToCheckSumAndRowId.isNotEmpty()) {
            // Builds the IN list: rows 5 and 9 give ",5,9", and substring(1) trims it to "5,9".
            // The map is known to be non-empty here, so the substring cannot fail.
            var inRow = ""
            for (pair in keyToCheckSumAndRowId.values) {
                inRow += "," + pair.first
            }
            inRow = inRow.substring(1)
            // The column order must match the indexes read in processSticker.
            val sql = "SELECT Z_PK, ZPRIORITY, ZSTROKEWIDTH, ZCHECKSUM, ZEMOJI, ZWORKFOLDER, ZANDROIDFACECOLORCUBENAME, ZANDROIDFACECOLORCUBECHECKSUM FROM ZSTICKER WHERE Z_PK IN (" + inRow + ")"
            mDB.rawQuery(sql, null).use { cursor ->
                cursor.moveToPosition(-1)
                while (cursor.moveToNext()) {
                    // Each sticker commits its own transaction. This has to finish before
                    // beginTransaction below, because Realm does not allow a nested transaction on
                    // the same instance.
                    processSticker(id, realm, cursor, isBuildIn)
                }
            }
        }
        realm.beginTransaction()
        var oldStickersSize = 0
        // oldStickersSize keeps the previous sticker count for the isUpdated check further down.
        var packTemplate = realm.where<PackTemplate>().equalTo("id", id).findFirst()
        if (packTemplate == null)
            packTemplate = realm.createObject(PackTemplate::class.java, id)
        else
            oldStickersSize = packTemplate.stickers?.size ?: 0

        if (packTemplate == null) return
        packTemplate.priority = c.getInt(1)
        var author: String? = null
        if (!c.isNull(5))
            author = c.getString(5)
        packTemplate.author = author
        var checkSum: String? = null
        if (!c.isNull(6))
            checkSum = c.getString(6)
        packTemplate.checkSum = checkSum
        var title: String? = null
        if (!c.isNull(9))
            title = c.getString(9)
        packTemplate.title = title
        var description: String? = null
        if (!c.isNull(7))
            description = c.getString(7)
        packTemplate.description = description
        var animatedCover: String? = null
        if (!c.isNull(4))
            animatedCover = c.getString(4)
        packTemplate.animatedCover = animatedCover
        var smallCover: String? = null
        if (!c.isNull(8))
            smallCover = c.getString(8)
        packTemplate.smallCover = smallCover

        // The converted values are treated as seconds, since they are multiplied by 1000 to get
        // calendar milliseconds.
        var bornTimeline = convertCoreDataToUnixTimestamp(c.getDouble(2))
        var deadTimeline = convertCoreDataToUnixTimestamp(c.getDouble(3))

        var isAnnual = 0
        if (!c.isNull(11))
            isAnnual = c.getInt(11)
        packTemplate.isAnnual = isAnnual > 0
        // Annual packs keep only the month, day and time by forcing the year to 1970, using the
        // default time zone. For example, born Dec 20 and dead Jan 10 become 1970-12-20 and
        // 1970-01-10.
        if (packTemplate.isAnnual) {
            val bornC = GregorianCalendar()
            bornC.timeInMillis = bornTimeline * 1000
            bornC.set(Calendar.YEAR, 1970)
            bornTimeline = bornC.timeInMillis / 1000

            val deadC = GregorianCalendar()
            deadC.timeInMillis = deadTimeline * 1000
            deadC.set(Calendar.YEAR, 1970)
            deadTimeline = deadC.timeInMillis / 1000
        }

        packTemplate.bornTimeline = bornTimeline
        packTemplate.deadTimeline = deadTimeline
        // A dead time before the born time, as in the Dec 20 to Jan 10 example, marks a window
        // that spans the year end.
        packTemplate.isBetweenYearsRule = packTemplate.deadTimeline < packTemplate.bornTimeline

        packTemplate.regions = getRegionsByPack(mDB, packRowId)

        if (packTemplate.categories == null) {
            packTemplate.categories = RealmList()
        }
        if (packTemplate.tags == null) {
            packTemplate.tags = RealmList()
        }
        // Tags are cleared and read again through the Z_4TAGS join table, so tags removed in
        // SQLite disappear from Realm.
        packTemplate.tags.clear()
        mDB.rawQuery("SELECT ZNAME FROM ZTAG WHERE Z_PK IN (SELECT Z_14TAGS FROM Z_4TAGS WHERE Z_4PACK1 = ?)", arrayOf(packRowId)).use { cs ->
            cs.moveToPosition(-1)
            while (cs.moveToNext()) {
                packTemplate.tags.add(cs.getString(0))
            }
        }

        // hidden and paid match either the lowercase or the capitalized tag, but tiktok matches
        // only the lowercase form.
        packTemplate.isHidden = (packTemplate.tags.contains("hidden") || packTemplate.tags.contains("Hidden"))
        packTemplate.isPaid = (packTemplate.tags.contains("paid") || packTemplate.tags.contains("Paid"))
        packTemplate.isTikTok = packTemplate.tags.contains("tiktok")

        // The query uses every key of this pack, not just the re-imported ones, so the list holds
        // all of the pack's stickers found in Realm.
        val stickerTemplates = realm.where<StickerTemplate>().oneOf("id", keyes).findAll()
        if (packTemplate.stickers == null) {
            packTemplate.stickers = RealmList()
        }
        packTemplate.stickers.clear()
        packTemplate.stickers.addAll(stickerTemplates)

        packTemplate.isUpdated = false
        // isUpdated is set only when both counts are non-zero and differ. For example, 10 to 12
        // sets it, while a new pack going from 0 to 12 does not.
        if (oldStickersSize > 0 && stickerTemplates.size > 0 && oldStickersSize != stickerTemplates.size) {
            packTemplate.isUpdated = true
        }

        packTemplate.isLocal = isBuildIn

        realm.commitTransaction()
    }

    /**
     * cursor must be on a row of the query built in processPack. This runs in its own transaction
     * and rebuilds the sticker's fields and layers from scratch.
     */
    fun processSticker(pack_id: String, realm: Realm, cursor: Cursor, isBuildIn: Boolean) {
        val sRowId: Long = cursor.getLong(0)
        // This uses the same id formula as processPack, so the checksum comparison there finds
        // this sticker on the next run.
        val id = makeStickerID(pack_id, cursor.getString(5))

        realm.beginTransaction()
        var stickerTemplate = realm.where<StickerTemplate>().equalTo("id", id).findFirst()
        if (stickerTemplate == null)
            stickerTemplate = realm.createObject<StickerTemplate>(StickerTemplate::class.java, id)
        if (stickerTemplate == null) return

        // A missing checksum is stored as "0", matching the default processPack uses for
        // comparison.
        stickerTemplate.checkSum = cursor.getString(3) ?: "0"
        stickerTemplate.emoji = cursor.getString(4)
        stickerTemplate.priority = cursor.getInt(1)
        stickerTemplate.strokeWidth = cursor.getInt(2)
        var filterFileName: String? = null
        if (!cursor.isNull(6))
            filterFileName = cursor.getString(6)
        stickerTemplate.filterFileName = filterFileName
        var filterCheckSum: String? = null
        if (!cursor.isNull(7))
            filterCheckSum = cursor.getString(7)
        stickerTemplate.filterCheckSum = filterCheckSum

        stickerTemplate.isLocal = isBuildIn
        stickerTemplate.isContentLoaded = false

        if (stickerTemplate.layers == null) {
            stickerTemplate.layers = RealmList()
        }
        // Clearing first means a re-import replaces the layers instead of adding duplicates.
        stickerTemplate.layers.clear()

        val c: Cursor = mDB.rawQuery("SELECT ZZINDEX, ZFACESNAP, ZMASKTO, ZSOURCE, ZAFFINETRANSFORM FROM ZLAYER WHERE ZSTICKER = ?", arrayOf(sRowId.toString()))
        c.use { cursorLayers ->
            cursorLayers.moveToPosition(-1)
            while (cursorLayers.moveToNext()) {
                val layer = Layer()
                layer.zIndex = cursorLayers.getInt(0)

                var layerSource: String? = null
                if (!cursorLayers.isNull(3))
                    layerSource = cursorLayers.getString(3)
                layer.source = layerSource

                val affineTransfBlob =
                        if (cursorLayers.isNull(4)) null else cursorLayers.getBlob(4)
                // A NULL column passes a null blob to the plist parser.
                layer.affineTransform = getAffineTransformFromPlist(affineTransfBlob)

                // ZMASKTO holds the Z_PK of another ZLAYER row. The query below turns it into that
                // row's ZSOURCE, and if no row matches, maskToLayerId stays null.
                var maskToId: Long? = null
                if (!cursorLayers.isNull(2))
                    maskToId = cursorLayers.getLong(2)
                layer.maskToLayerId = null
                if (maskToId != null) {
                    mDB.rawQuery("SELECT ZSOURCE FROM ZLAYER WHERE Z_PK = ?", arrayOf(maskToId.toString())).use { cmt ->
                        // by now maskToLayerId is just filename of mask
                        if (cmt.moveToFirst()) {
                            var maskToLayerId: String? = null
                            if (!cmt.isNull(0))
                                maskToLayerId = cmt.getString(0)
                            layer.maskToLayerId = maskToLayerId
                        }
                    }
                }

                layer.faceSnap = null

                // ZFACESNAP holds a ZFACEPOSE key. cropToFace is true for any positive value, and
                // each eye or mouth point is parsed from its own plist blob, which may be null.
                var faceSnapId: Int? = null
                if (!cursorLayers.isNull(1))
                    faceSnapId = cursorLayers.getInt(1)
                if (faceSnapId != null) {
                    mDB.rawQuery("SELECT ZCROPTOFACE, ZLEFTEYECENTER, ZMOUTHCENTER, ZRIGHTEYECENTER FROM ZFACEPOSE WHERE Z_PK = ?", arrayOf(faceSnapId.toString())).use { cf ->
                        if (cf.moveToFirst()) {
                            val facePose = FacePose()
                            facePose.cropToFace = cf.getInt(0) > 0
                            val blob1 = if (cf.isNull(1)) null else cf.getBlob(1)
                            facePose.leftEye = getPointFromPlist(blob1)
                            val blob2 = if (cf.isNull(2)) null else cf.getBlob(2)
                            facePose.mouth = getPointFromPlist(blob2)
                            val blob3 = if (cf.isNull(3)) null else cf.getBlob(3)
                            facePose.rightEye = getPointFromPlist(blob3)
                            layer.faceSnap = facePose
                        }
                    }
                }
                stickerTemplate.layers.add(layer)
            }
        }
        realm.commitTransaction()
    }

    /**
     * The task runs on its own thread, named for diagnostics.
     */
    override fun run() {
        Thread.currentThread().name = "UpdateTemplateDbTask"
        val db = openDb(dbPath)
        if (db == null) {
            // If the open fails, the method returns before the try block, so the finally cleanup
            // does not run.
            sendError(3, "ERROR in DB", null, "error open db", null)
            sendCallbackError(true)
            return
        }
        try {
            mDB = db

            // local language
            val locale = getLocalLanguage()
            val packagesInfo = HashMap<String, String>()
            getPackagesInfoByRegion(mDB, locale, packagesInfo)
            var analiticsLocale = locale
            // Analytics reports DEFAULT when a language other than EN has no packs of its own.
            if (packagesInfo.isEmpty() && "EN" != locale) {
                analiticsLocale = "DEFAULT"
            }
            Analytic.setUserProperty(BsApplication.context(), "local", analiticsLocale)
            // EN always merges in the DEFAULT packs, while other languages use DEFAULT only when
            // they found none. For example, FR with no rows gets the DEFAULT set, and EN with rows
            // gets EN plus DEFAULT in the same map.
            if (packagesInfo.isEmpty() || "EN" == locale) {
                getPackagesInfoByRegion(mDB, "DEFAULT", packagesInfo)
            }
            val packsIdToDelete = HashSet<String>()
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.where<PackTemplate>().equalTo("isLocal", isBuildIn).findAll().forEach {
                        // Realm packs of this isLocal kind that are missing from the merged map
                        // are marked for deletion.
                        if (packagesInfo[it.id] == null) {
                            packsIdToDelete.add(it.id)
                            packagesInfo.remove(it.id)
                        }
                    }

                    realm.beginTransaction()
                    for (id in packsIdToDelete) {
                        val packTemplate = realm.where<PackTemplate>().equalTo("id", id).findFirst()
                        if (packTemplate != null) {
                            // Each sticker is removed from the pack's list and deleted from Realm,
                            // and then the pack itself is deleted, all in one transaction.
                            val iterator = packTemplate.stickers.iterator()
                            while (iterator.hasNext()) {
                                val stickerTemplate = iterator.next()
                                iterator.remove()
                                stickerTemplate?.deleteFromRealm()
                            }
                            packTemplate.deleteFromRealm()
                        }
                    }
                    realm.commitTransaction()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure while deleting ends the task with an error before any import starts.
                sendCallbackError(true)
                return
            }

            val packsCount = packagesInfo.size
            if (packsCount == 0) {
                //don't update
            } else {
                var index = 0
                showProgress()
                Realm.getDefaultInstance().use { realm ->
                    for (packWorkFolder in packagesInfo.keys) {
                        // LIKE matches the work folder, and only the first matching row is
                        // processed.
                        val cursor = mDB.rawQuery("SELECT Z_PK, ZPRIORITY, ZBORNTIMELINE, ZDEADTIMELINE, ZANIMATEDCOVER, ZAUTHOR, ZCHECKSUM, ZDESCRIPT, ZSMALLCOVER, ZTITLE, ZWORKFOLDER, ZANNUAL FROM ZPACKTEMPLATE WHERE ZWORKFOLDER LIKE ?", arrayOf(packWorkFolder))
                        cursor.use { c ->
                            if (c.moveToFirst()) {
                                processPack(realm, c)
                            }
                        }
                        // The percentage is taken before the increment, so 4 packs report 0, 25,
                        // 50 and 75.
                        val percent = index * 100 / packsCount
                        setProgress(percent)
                        index++
                    }
                }
            }
            // This runs even when no pack was imported, so the checksum and locale are still
            // recorded.
            saveDbInfo(newCheckSum, locale, isBuildIn)

            sendCallbackSuccess()
        } finally {
            // The guard covers a failure thrown before mDB is assigned; resetField then clears the
            // field so the closed handle is not reused.
            if (::mDB.isInitialized) {
                mDB.close()
            }
            resetField(this, "mDB")
        }
    }

    /**
     * Built-in databases leave DbInfo untouched. Otherwise the single DbInfo row is created if it
     * is absent, and a null argument keeps that field's old value.
     */
    fun saveDbInfo(newCheckSum: String?, locale: String?, isBuildIn: Boolean) {
        if (isBuildIn) return
        val realm = Realm.getDefaultInstance()
        realm.use {
            it.beginTransaction()

            var db = it.where(DbInfo::class.java).findFirst()
            if (db == null) db = it.createObject(DbInfo::class.java)

            if (newCheckSum != null && db != null) {
                db.checksum = newCheckSum
            }
            if (locale != null && db != null) {
                db.locale = locale
            }
            realm.commitTransaction()
        }
    }

}
