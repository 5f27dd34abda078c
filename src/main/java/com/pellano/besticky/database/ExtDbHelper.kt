/*
 * Reads values from a read-only SQLite database and decodes binary property lists stored in it.
 * The database uses Z-prefixed tables like those Core Data writes. openDb and isDbOk open the
 * file. The query helpers take a database that is already open and use Z_4REGIONS to link pack
 * templates with regions; each tries its query twice before throwing. The plist helpers and the
 * timestamp converter never throw, and fall back to empty or zero values.
 */
package com.pellano.besticky.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import com.dd.plist.PropertyListParser
import com.pellano.besticky.database.data.Position

import io.realm.RealmList

import kotlin.io.use

fun convertCoreDataToUnixTimestamp(cdTimestamp: Double): Long {
    // The fraction is truncated before the fixed offset is added, so 10.9 becomes 978307210.
    val unixTime = 978307200 + cdTimestamp.toLong()
    // Zero and negative inputs return 0 instead of an offset time.
    return if (cdTimestamp > 0) unixTime else 0
}

fun getAffineTransformFromPlist(plist: ByteArray?): RealmList<Float> {
    plist?.let {
        try {
            // Any failed parse, cast or missing key ends in the catch below and gives an empty
            // list.
            val nsScale = PropertyListParser.parse(plist) as NSDictionary
            val objects = nsScale.objectForKey("\$objects") as NSArray
            val dict = objects.array[1] as NSDictionary
            // The nine values form a row-major 3x3 matrix with rows a, c, tx then b, d, ty then 0,
            // 0, 1.
            return RealmList(
                (dict["NS.atval.a"] as NSNumber).floatValue(),
                (dict["NS.atval.c"] as NSNumber).floatValue(),
                (dict["NS.atval.tx"] as NSNumber).floatValue(),
                (dict["NS.atval.b"] as NSNumber).floatValue(),
                (dict["NS.atval.d"] as NSNumber).floatValue(),
                (dict["NS.atval.ty"] as NSNumber).floatValue(),
                0f, 0f, 1f
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return RealmList()
}

fun getPointFromPlist(plist: ByteArray?): Position {
    plist?.let {
        try {
            val nsPoint = PropertyListParser.parse(plist) as NSDictionary
            val objects = nsPoint.objectForKey("\$objects") as NSArray
            // The archived point is a string such as "{1.5, 2}". The outer braces are dropped and
            // the rest is split on the comma, which gives Position(1.5, 2.0) because the float
            // parse trims the space.
            val dict = objects.array[2] as NSString
            val content = dict.content
            val pos = content.substring(1, content.length - 1).split(",")

            return Position(pos[0].toFloat(), pos[1].toFloat())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // Null input or any failure returns the origin, which looks the same as a real point at 0,0.
    return Position(0f, 0f)
}

fun isDbOk(dbPath: String): Boolean {
    val mDB = openDb(dbPath) ?: return false
    // The database is closed before the integrity result is returned, so the caller never holds it
    // open.
    mDB.isDatabaseIntegrityOk.let {
        mDB.close()
        return it
    }
}

fun openDb(dbFilePath: String): SQLiteDatabase? {
    var mDB: SQLiteDatabase? = null
    try {
        // The database is opened read-only, and only SQLiteException is turned into a null return;
        // other exceptions reach the caller.
        mDB = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY, null)
    } catch (e: SQLiteException) {
        e.printStackTrace()
    }
    return mDB
}

/**
 * outMap - receives the work folder and checksum of each package of the region.
 */
fun getPackagesInfoByRegion(mDB: SQLiteDatabase, region: String, outMap: MutableMap<String, String>) = try {
    // Get all packages paths by region
    val cursor = mDB.rawQuery(
        "SELECT ZWORKFOLDER, ZCHECKSUM FROM ZPACKTEMPLATE WHERE Z_PK IN (SELECT Z_4PACKTEMPLATE FROM Z_4REGIONS WHERE Z_10REGIONS IN (SELECT Z_PK FROM ZREGION WHERE ZNAME LIKE ?))",
        arrayOf(region)
    )
    // A later row with the same work folder overwrites the earlier checksum. Region is used as a
    // LIKE pattern, so % and _ in it act as wildcards.
    cursor.use {
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            // Append package work folders and checksums to the output map
            outMap[cursor.getString(0)] = cursor.getString(1)
        }
    }
} catch (e1: java.lang.Exception) {
    // Retry the query once before giving up
    try {
        val cursor = mDB.rawQuery(
            "SELECT ZWORKFOLDER, ZCHECKSUM FROM ZPACKTEMPLATE WHERE Z_PK IN (SELECT Z_4PACKTEMPLATE FROM Z_4REGIONS WHERE Z_10REGIONS IN (SELECT Z_PK FROM ZREGION WHERE ZNAME LIKE ?))",
            arrayOf(region)
        )
        cursor.use {
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                outMap[cursor.getString(0)] = cursor.getString(1)
            }
        }
    } catch (e2: java.lang.Exception) {
        // If the second failure has no message, the thrown text is "null".
        throw IllegalArgumentException("" + e2.message)
    }
}

fun getRegionsByPack(mDB: SQLiteDatabase, pack_id: String): String {
    var regions: String = ""
    try {
        val cursor = mDB.rawQuery(
            "SELECT ZNAME FROM ZREGION WHERE Z_PK IN (SELECT Z_10REGIONS FROM Z_4REGIONS WHERE Z_4PACKTEMPLATE = ?)",
            arrayOf(pack_id)
        )
        cursor.use {
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                // Each name is wrapped in underscores and appended, so names A and B give
                // "_A__B_", and no rows give "".
                regions = "$regions" + "_" + "${cursor.getString(0)}_"
            }
        }
    } catch (e1: java.lang.Exception) {
        // Retry the query once before giving up
        regions = ""
        // The reset above drops names the failed first attempt had already appended, so the retry
        // starts from empty.
        try {
            val cursor = mDB.rawQuery(
                "SELECT ZNAME FROM ZREGION WHERE Z_PK IN (SELECT Z_10REGIONS FROM Z_4REGIONS WHERE Z_4PACKTEMPLATE = ?)",
                arrayOf(pack_id)
            )
            cursor.use {
                cursor.moveToPosition(-1)
                while (cursor.moveToNext()) {
                    regions = "$regions" + "_" + "${cursor.getString(0)}_"
                }
            }
        } catch (e2: java.lang.Exception) {
            throw IllegalArgumentException("" + e2.message)
        }
    }
    return regions
}
