/*
 * Copies the sticker and sticker-pack rows from the SQLite file at dbPath into the Realm store set
 * by BsApplication.configStickers, replacing everything that store held. run first reads every
 * ZSTICKERIMAGE row into an in-memory list through getsticker. It then walks ZSTICKERIMAGEPACK,
 * and getstickerpacks builds one StickerImagePack per row, attaching the stickers whose pack
 * number equals that pack's Z_PK. All pack writes happen in one Realm transaction that begins by
 * deleting all existing objects. Each early return reports through sendError and
 * sendCallbackError.
 */
package com.pellano.besticky.loader

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.convertCoreDataToUnixTimestamp
import com.pellano.besticky.database.data.stickerdb.StickerImage
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import com.pellano.besticky.database.openDb
import io.realm.Realm
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * isLocal is passed to every sticker and pack read. newCheckSum, when given, is saved only after a
 * successful import.
 */
class UpdateStickerDBTask(val dbPath: String,
                          val isLocal: Boolean = false,
                          callback: TaskCallback? = null,
                          val newCheckSum: String? = null) : BaseLoadTask() {


    /**
     * These are shared by all annual pack rows and cleared before each use, so nothing carries
     * over from an earlier row; they use the default time zone.
     */
    val startTime: Calendar = GregorianCalendar()
    val endTime: Calendar = GregorianCalendar()
    /**
     * Set in run only after openDb returns non-null; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDB:SQLiteDatabase


    // Packs whose ID is listed here are marked as local
    val localsIds = arrayOf(
        "4D575648-FED8-4898-9766-2A6D529E4CB5",
        "217C8AA5-8DCC-482D-9785-7DD0541BEDC6",
        "4EDB1995-1A39-4F0F-80DC-2E47B0B2DB2B",
        "65BE0466-EE48-4FFC-9E75-BE6EB838D987",
        "90628C19-C2B5-4D55-9971-BFAF4BF8C1AF"
    )


    /**
     * Stores the constructor argument on the callback property inherited from BaseLoadTask.
     */
    init {
        this.callback=callback
    }


    /**
     * Maps the cursor's current row to a new StickerImage without moving the cursor. Columns are
     * found by name, so the query must select all seven columns read here.
     */
    fun getsticker(allStickersCursor: Cursor,isLocal:Boolean): StickerImage {
         val sticker = StickerImage()

            // A NULL number becomes -1, here and in ZPACK and Z_FOK_PACK below.
            sticker.pk=
                if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("Z_PK"))) -1
                else allStickersCursor.getInt(allStickersCursor.getColumnIndex("Z_PK"));

            // NULL and empty ZID both end up as the empty string.
            sticker.ID=
                allStickersCursor.getString(allStickersCursor.getColumnIndex("ZID"))
                    .let { if (it.isNullOrEmpty()) "" else it };


            sticker.pack=if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("ZPACK"))) -1
                else allStickersCursor.getInt(allStickersCursor.getColumnIndex("ZPACK"));

            sticker.fok_pack=if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("Z_FOK_PACK"))) -1
                else allStickersCursor.getInt(allStickersCursor.getColumnIndex("Z_FOK_PACK"));


            sticker.imageCheckSum=
                allStickersCursor.getString(allStickersCursor.getColumnIndex("ZIMAGECHECKSUM"))
                    .let { if (it.isNullOrEmpty()) "" else it };


            sticker.imageName=
                allStickersCursor.getString(allStickersCursor.getColumnIndex("ZIMAGENAME"))
                    .let { if (it.isNullOrEmpty()) "" else it };


            // The blob is decoded as UTF-8 text, and a NULL blob gives an empty string.
            sticker.adjustmentData=
                allStickersCursor.getBlob(allStickersCursor.getColumnIndex("ZADJUSTMENTDATA"))
                    .let { if (it==null) ByteArray(0) else it }.toString(Charsets.UTF_8)


         sticker.isLocal=isLocal
        return sticker
    }

    /**
     * Writes the Realm pack for the cursor's current ZSTICKERIMAGEPACK row, so it must run inside
     * an open write transaction. The lookup by ID means a repeated ZID updates the pack already
     * created in this run instead of creating another.
     */
    fun getstickerpacks(
        realm:Realm,
        allStickersCursor: Cursor,
        stickers:List<StickerImage>,
        isLocal: Boolean): Unit {

        val packId= allStickersCursor.getString(allStickersCursor.getColumnIndex("ZID"))
            .let { if (it.isNullOrEmpty()) "" else it };

        var packnew = realm.where(StickerImagePack::class.java)
            .equalTo("ID", packId)
            .findFirst()

        if (packnew == null)
            packnew = realm.createObject(StickerImagePack::class.java,packId)
            // Only the createObject line depends on the if, so this block fills the fields whether
            // the pack was found or just created.
            with(packnew!!) {
                pk = if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("Z_PK"))) -1
                        else allStickersCursor.getInt(allStickersCursor.getColumnIndex("Z_PK"));

                // NULL ZANIMATED gives 0. ZANNUAL counts as true only for values above 0.
                animated = if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("ZANIMATED"))) 0
                        else allStickersCursor.getInt(allStickersCursor.getColumnIndex("ZANIMATED"));
                isAnnual= if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("ZANNUAL"))) false
                        else allStickersCursor.getInt(allStickersCursor.getColumnIndex("ZANNUAL"))>0;

                priority=if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("ZPRIORITY"))) -1
                        else allStickersCursor.getInt(allStickersCursor.getColumnIndex("ZPRIORITY"));

                // A NULL date becomes 0.0 before conversion. The result is in seconds, as the *
                // 1000L below shows.
                val startDateStamp=if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("ZSTARTDATE"))) 0.0
                else allStickersCursor.getDouble(allStickersCursor.getColumnIndex("ZSTARTDATE"));

                val startDate=convertCoreDataToUnixTimestamp(startDateStamp)

                val endDateStamp=if (allStickersCursor.isNull(allStickersCursor.getColumnIndex("ZENDDATE"))) 0.0
                else allStickersCursor.getDouble(allStickersCursor.getColumnIndex("ZENDDATE"));

                val endDate=convertCoreDataToUnixTimestamp(endDateStamp)

                // Annual packs keep only day and time of year, moved into 1970
                if (this.isAnnual) {
                    startTime.clear();
                    startTime.setTimeInMillis(startDate * 1000L);
                    // Only the year changes. For example, a start on 20 December of any year
                    // becomes 20 December 1970, stored back in seconds.
                    startTime.set(Calendar.YEAR, 1970);
                    this.startDate = startTime.getTimeInMillis() / 1000L;

                    endTime.clear();
                    endTime.setTimeInMillis(endDate * 1000L);
                    endTime.set(Calendar.YEAR, 1970);
                    this.endDate = endTime.getTimeInMillis() / 1000L;
                }
                else {
                    this.startDate = startDate;
                    this.endDate = endDate;
                }


                readableID= allStickersCursor.getString(allStickersCursor.getColumnIndex("ZREADABLEID"))
                    ?: ""

                coverImageName=allStickersCursor.getString(allStickersCursor.getColumnIndex("ZCOVERIMAGENAME"))
                    ?: ""

                coverImageCheckSum=allStickersCursor.getString(allStickersCursor.getColumnIndex("ZCOVERIMAGECHECKSUM"))
                    ?: ""

                tags=allStickersCursor.getString(allStickersCursor.getColumnIndex("ZTAGS"))?:""

                // These are substring checks that match only all-lowercase or all-uppercase
                // spellings: "hidden" or "HIDDEN" sets isHidden, but "Hidden" does not.
                isHidden=tags?.contains("hidden") == true || tags?.contains("HIDDEN") == true;
                isPaid=tags?.contains("paid") == true || tags?.contains("PAID") == true;
                isTikTok=tags?.contains("tiktok") == true || tags?.contains("TIKTOK") == true;

                localizedTitleData=
                    allStickersCursor.getBlob(allStickersCursor.getColumnIndex("ZLOCALIZEDTITLESDATA"))
                        .let { if (it==null) ByteArray(0) else it }.toString(Charsets.UTF_8)

                this.isLocal=isLocal;

                // Stops at the first match and leaves isLocal true only when packId equals one of
                // the entries.
                for (lc in localsIds){
                    this.isLocal=packId==lc;
                    if (this.isLocal)
                        break;

                }



                    // The stickers list was filled in full before any pack row is read. A sticker
                    // whose ZPACK matches no pack's Z_PK is attached to no pack.
                    for (sticker in stickers) {
                        if (pk == sticker.pack)
                            this.stickers?.add(sticker);
                    }

                this.isBetweenYearsRule = this.endDate < this.startDate
            }

    }


    override fun run() {

        // Names the worker thread and raises its priority, which helps tell it apart in logs.
        Thread.currentThread().name="UpdateStickerDBTask"
        Thread.currentThread().priority = Thread.MAX_PRIORITY

        val db= openDb(dbPath)
        if ( db == null ) {
            sendError(3,"ERROR in DB",null,"error open db",null)
            sendCallbackError(true);
            return
        }

        mDB=db

        // Stickers are read first and kept in memory because each pack row needs the whole list to
        // find its members.
        var allStickersCursor  = mDB.rawQuery("SELECT Z_PK, ZID, ZPACK, Z_FOK_PACK,ZIMAGECHECKSUM, ZIMAGENAME ,ZADJUSTMENTDATA " +
                "FROM ZSTICKERIMAGE", null);

        // An empty sticker table is reported as an error before Realm is opened, so the store
        // keeps its old contents.
        if (allStickersCursor.count == 0) {
            sendError(3,"ERROR in DB",null,"error open db",null)
            sendCallbackError(true);
            allStickersCursor.close()
            mDB.close()
            return
        }



        // Opened only after the sticker check passes, so the pack-table failure path below must
        // close it too.
        val realm = Realm.getInstance(BsApplication.configStickers)


        val stickers = mutableListOf<StickerImage>()

        if (allStickersCursor.moveToFirst()) {
            do {
                stickers.add(getsticker(allStickersCursor,isLocal))
            } while (allStickersCursor.moveToNext())
        }
        allStickersCursor.close()

        allStickersCursor  = mDB.rawQuery("SELECT Z_PK, ZID,ZANIMATED,ZANNUAL,ZPRIORITY,ZENDDATE,ZSTARTDATE,ZCOVERIMAGECHECKSUM," +
                "ZCOVERIMAGENAME,ZREADABLEID,ZTAGS,ZLOCALIZEDTITLESDATA " +
                "FROM ZSTICKERIMAGEPACK", null);

        // An empty pack table fails before deleteAll too, like the sticker check above.
        if (allStickersCursor.count == 0) {
            Log.e("PACK","error in sticker db")
            sendError(3,"ERROR in DB",null,"error open db",null)
            sendCallbackError(true);
            allStickersCursor.close()
            realm.close()
            mDB.close()

            return
        }


        // All packs are written in a single transaction and committed together, after the old
        // ones are wiped in it.
        realm.beginTransaction()
        // This deletes every object in this Realm configuration, not only packs. Because it runs
        // in the same transaction, a failure before commit leaves the old data in place.
        realm.deleteAll()
        if (allStickersCursor.moveToFirst()) {
            do {
                getstickerpacks(realm,allStickersCursor,stickers,isLocal)
            } while (allStickersCursor.moveToNext())
        }
        realm.commitTransaction()

        // Closed only after commit; the managed pack objects must not be used after realm.close.
        allStickersCursor.close()
        realm.close()
        mDB.close()

        // The sticker db keeps its own checksum, under the path of its md5 file.
        if (newCheckSum != null) saveFileChecksum("stickerImagePacks/b.md5", newCheckSum)
        // Reached only after both tables had rows and the transaction committed.
        sendCallbackSuccess()

    }


}
