/*
 * Checks the app's Realm models against a real on-disk store under Robolectric: the queries the
 * app runs, deletion, and schema migrations. Each test opens its own named file through config(),
 * so no test sees another's data. The first test writes inside explicit transactions and then
 * reads back through query results, including results made before a later commit. The migration
 * test needs a fixed order: it seeds the SQLite cache file and a fresh store at version 16, lowers
 * the stored version, then reopens so the migration runs against both.
 */
package com.pellano.besticky.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.pellano.besticky.database.data.DbInfo
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.database.data.stickerdb.StickerImage
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import com.pellano.besticky.database.migration.DefaultDbMigration
import com.pellano.besticky.database.migration.PreparedDbMigration
import com.pellano.besticky.database.migration.StickerDbMigration
import com.pellano.besticky.database.modules.DefaultDBModule
import com.pellano.besticky.database.modules.StickerDBModule
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.Sort
import io.realm.kotlin.oneOf
import io.realm.kotlin.where
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseTest {

    /**
     * Every store here is built for schema version 16, so opening one whose stored version is
     * lower makes Realm run the given migration up to 16.
     */
    private fun config(name: String, module: Any, migration: RealmMigration) = RealmConfiguration.Builder()
        .name(name).schemaVersion(16).addModule(module).migration(migration).build()

    @Test
    fun storedObjectsAreFoundByTheQueriesTheAppUses() {
        // In seconds, the unit the timeline fields are compared in below.
        val now = System.currentTimeMillis() / 1000
        Realm.getInstance(config("query.realm", DefaultDBModule(), DefaultDbMigration())).use { realm ->
            realm.beginTransaction()
            val pack = realm.createObject(StickerPack::class.java, "p1")
            val sticker = realm.createObject(Sticker::class.java, "p1_01")
            // The sticker's webp name is derived from this file name, checked as "01.webp" further
            // down.
            sticker.setFileName("01")
            pack.stickers.add(sticker)
            // id, regions, priority, bornTimeline, deadTimeline, isHidden
            listOf(Triple("t1", "_EN_", 3), Triple("t2", "_RU__EN_", 1), Triple("t3", "_EN_", 2),
                Triple("t4", "_RU_", 0), Triple("t5", "_EN_", 0)).forEach { (id, regions, priority) ->
                realm.createObject(PackTemplate::class.java, id).apply {
                    this.regions = regions
                    this.priority = priority
                }
            }
            // The window [now-10, now+10) contains now, so t2 passes the timeline test.
            realm.where<PackTemplate>().equalTo("id", "t2").findFirst()!!.apply { bornTimeline = now - 10; deadTimeline = now + 10 }
            // This window ended 10 s before now, so t3 is dropped even though its regions match.
            realm.where<PackTemplate>().equalTo("id", "t3").findFirst()!!.apply { bornTimeline = now - 20; deadTimeline = now - 10 }
            realm.where<PackTemplate>().equalTo("id", "t5").findFirst()!!.isHidden = true
            realm.commitTransaction()

            // Keeps templates whose regions contain _EN_, that are not hidden, and that either
            // have no timeline (both 0) or satisfy born <= now < dead. Trace: t1 passes with no
            // timeline, t2 passes through its window, t3 has expired, t4 lacks _EN_, and t5 is
            // hidden. Sorting by priority gives t2 (1) before t1 (3).
            val templates = realm.where(PackTemplate::class.java)
                .contains("regions", "_EN_").and().equalTo("isHidden", false).and()
                .beginGroup()
                .beginGroup().equalTo("bornTimeline", 0L).and().equalTo("deadTimeline", 0L).endGroup()
                .or()
                .beginGroup().lessThanOrEqualTo("bornTimeline", now).and().greaterThan("deadTimeline", now).endGroup()
                .endGroup()
                .findAll()
            assertEquals(listOf("t2", "t1"), templates.sort("priority", Sort.ASCENDING).map { it.id })
            // Excluding t1, t4 and t5 by id leaves only t2 and t3.
            assertEquals(listOf("t2", "t3"), realm.where<PackTemplate>().not().oneOf("id", arrayOf("t1", "t4", "t5")).findAll().map { it.id })
            assertEquals("01.webp", pack.stickers.where().equalTo("id", "p1_01").findFirst()!!.webp)

            // results made before a commit show what it added
            val packs = realm.where(StickerPack::class.java).sort("currentDate", Sort.DESCENDING).findAll()
            realm.beginTransaction()
            realm.createObject(StickerPack::class.java, "p2").currentDate = 5
            realm.commitTransaction()
            // The results were built before p2 existed and are not queried again. p2 still shows
            // up, first because its date of 5 sorts ahead of p1, whose date was never set.
            assertEquals(listOf("p2", "p1"), packs.map { it.id })
        }
    }

    @Test
    fun deletedObjectsAreGoneAndUnlinked() {
        Realm.getInstance(config("delete.realm", StickerDBModule(), StickerDbMigration())).use { realm ->
            realm.beginTransaction()
            val pack = realm.createObject(StickerImagePack::class.java, "pack")
            // These StickerImage objects are unmanaged. Adding them to the managed list copies
            // them into the store.
            pack.stickers.add(StickerImage().apply { ID = "a" })
            pack.stickers.add(StickerImage().apply { ID = "b" })
            realm.commitTransaction()

            realm.beginTransaction()
            // Deleting the object also removes its entry from every list that links to it, as the
            // next check on pack.stickers shows.
            realm.where(StickerImage::class.java).equalTo("ID", "a").findFirst()!!.deleteFromRealm()
            realm.commitTransaction()
            assertNull(realm.where(StickerImage::class.java).equalTo("ID", "a").findFirst())
            assertEquals(listOf("b"), pack.stickers.map { it.ID })

            realm.beginTransaction()
            // Clears every class in this module, both packs and images.
            realm.deleteAll()
            realm.commitTransaction()
            assertTrue(realm.where(StickerImagePack::class.java).findAll().isEmpty())
            assertTrue(realm.where(StickerImage::class.java).findAll().isEmpty())
        }
    }

    @Test
    fun migrationsRunFromAnOlderStoredVersion() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        // the cached template file from before ZANNUAL, which the version-6 step rebuilds
        val cacheDb = File(context.cacheDir, "templates.sqlite")
        SQLiteDatabase.openOrCreateDatabase(cacheDb, null).use {
            // This table has no ZANNUAL column. The SELECT further down names that column, so it
            // only succeeds once the migration has rebuilt the table with the column added.
            it.execSQL("CREATE TABLE ZPACKTEMPLATE (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZPRIORITY INTEGER, ZTYPE INTEGER, ZBORNTIMELINE TIMESTAMP, ZCREATED TIMESTAMP, ZDEADTIMELINE TIMESTAMP, ZMODIFIED TIMESTAMP, ZROTATEANGLE FLOAT, ZANIMATEDCOVER VARCHAR, ZAUTHOR VARCHAR, ZCHECKSUM VARCHAR, ZDESCRIPT VARCHAR, ZSMALLCOVER VARCHAR, ZTITLE VARCHAR, ZTITLEBACKGROUNDCOLOR VARCHAR, ZTITLECOLOR VARCHAR, ZWORKFOLDER VARCHAR)")
            // The one row has a folder name, which must survive the rebuild.
            it.execSQL("INSERT INTO ZPACKTEMPLATE (Z_PK, ZWORKFOLDER) VALUES (1, 'pack1')")
        }
        val defaultConfig = config("migrated.realm", DefaultDBModule(), DefaultDbMigration())
        Realm.getInstance(defaultConfig).use { realm ->
            realm.beginTransaction()
            // The first open creates the file straight at version 16, so no migration runs yet,
            // and the checksum is stored as "abc".
            realm.createObject(DbInfo::class.java).checksum = "abc"
            realm.commitTransaction()
        }

        // The store is now marked as version 0, so the next open runs every migration step from 0
        // up to 16 on data that is already present.
        Realm.setStoredSchemaVersion("migrated.realm", 0)
        Realm.getInstance(defaultConfig).use { realm ->
            assertEquals(16L, realm.version)
            // the version-7 step marks the stored checksum as stale
            assertEquals("_", realm.where(DbInfo::class.java).findFirst()!!.checksum)
        }
        // Opened read-only, so this only observes what the migration left behind.
        SQLiteDatabase.openDatabase(cacheDb.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT ZWORKFOLDER, ZANNUAL FROM ZPACKTEMPLATE", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("pack1", it.getString(0))
            }
        }

        // A store started from version 9 must also reach 16 through PreparedDbMigration.
        Realm.setStoredSchemaVersion("prepared-migrated.realm", 9)
        Realm.getInstance(config("prepared-migrated.realm", DefaultDBModule(), PreparedDbMigration())).use {
            assertEquals(16L, it.version)
        }
    }
}
