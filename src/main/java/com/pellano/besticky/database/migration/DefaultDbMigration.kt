/*
 * Upgrades a Realm database schema from the version it was stored at up to the current one.
 * migrate has one block per source version. Each block compares the running counter mOldVersion,
 * changes classes and fields through realm.schema, and every block but the last then increments
 * the counter, so a database stored at version 3 runs the blocks for 3, 4, 5 and onward in order
 * within one call. Most blocks check get or hasField before adding, so fields or classes that
 * already exist are skipped. The version-6 block also rewrites a separate SQLite file in the app
 * cache directory before it goes on with Realm changes.
 */
package com.pellano.besticky.database.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import java.io.File

/**
 * Realm calls migrate while it opens a database whose stored schema version is lower than the
 * configured one, and runs it inside a write transaction, so all the schema and data changes below
 * are committed together.
 */
class DefaultDbMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        // oldVersion is a read-only parameter, so it is copied into a var that each block
        // advances; this is what lets one call fall through from the starting version into every
        // later block.
        var mOldVersion = oldVersion

        if(mOldVersion == 0L) {
            // schema.get returns null for a class that is not in the file, and the ?.let then
            // skips the step while the counter still advances.
            schema.get("Sticker")?.let {
                if(!it.hasField("parentTemplatePackId")) {
                    // A String field is nullable, so Sticker objects that already exist get null
                    // here.
                    it.addField("parentTemplatePackId", String::class.java)

                }

                if(!it.hasField("parentTemplatePackTitle")) {
                    it.addField("parentTemplatePackTitle", String::class.java)

                }

                if(!it.hasField("parentTemplateStickerId")) {
                    it.addField("parentTemplateStickerId", String::class.java)

                }
            }

            mOldVersion++
        }

        if(mOldVersion == 1L) {
            schema.get("PackTemplate")?.let {
                if(!it.hasField("isPaid")){
                    // The primitive boolean type makes the field non-nullable; transform then
                    // visits every existing PackTemplate and derives the value from its tags.
                    it.addField("isPaid", Boolean::class.javaPrimitiveType!!).transform { obj ->
                        val tags = obj.getList("tags", String::class.java)

                        // The comparison ignores case, so tags of New and PAID give
                        // "paid".compareTo("PAID", true) == 0 and isPaid becomes true, while a
                        // pack without such a tag stays false. Because of the !!, a null entry in
                        // tags throws.
                        obj.setBoolean("isPaid", tags.any { tag -> "paid".compareTo(tag!!, true) == 0 } )
                    }
                }
            }

            mOldVersion++
        }

        if(mOldVersion == 2L) {
            schema.get("StickerPack")?.let {
                if(!it.hasField("imageDataVersion")) {
                    // Every existing StickerPack is given the string "0" instead of the null a new
                    // String field would otherwise hold.
                    it.addField("imageDataVersion", String::class.java).transform { obj ->
                        obj.setString("imageDataVersion", "0")
                    }
                }
            }

            mOldVersion++
        }

        if(mOldVersion == 3L) {
            schema.get("PackTemplate")?.let {
                if(!it.hasField("animatedCover")) {
                    it.addField("animatedCover", String::class.java)
                }
                if(!it.hasField("smallCover")) {
                    it.addField("smallCover", String::class.java)
                }
            }

            // Removes every stored PackTemplate object, so the class carries the new cover fields
            // but holds no rows after this step.
            realm.delete("PackTemplate")

            mOldVersion++
        }

        if (mOldVersion == 4L) {
            // Шаг 1: Создание (или получение) модели DbInfo и добавление полей
            val dbInfo = schema.get("DbInfo") ?: schema.create("DbInfo")
            // A DbInfo class created here has no primary key; each field is added only if it is
            // missing, so this also works on a class that already exists.
            if (!dbInfo.hasField("checksum")) dbInfo.addField("checksum", String::class.java)
            if (!dbInfo.hasField("locale")) dbInfo.addField("locale", String::class.java)

            // Шаг 2: Добавление нового поля в StickerPack (если модель существует)
            schema.get("StickerPack")?.takeIf { !it.hasField("telegram_id") }?.addField("telegram_id", String::class.java)

            // Шаг 3: Добавление нового поля в StickerTemplate с установкой транформации
            schema.get("StickerTemplate")?.apply {
                // The transform is chained inside the if, so existing StickerTemplate rows are set
                // to false only in the call that actually adds the field.
                if (!hasField("isContentLoaded")) this.addField("isContentLoaded", Boolean::class.javaPrimitiveType!!)
                    ?.transform { obj ->
                        obj.setBoolean("isContentLoaded", false)
                    }
            }

            // Шаг 4: Добавление нового поля в PackTemplate
            schema.get("PackTemplate")?.takeIf { !it.hasField("regions") }?.addField("regions", String::class.java)

            // Шаг 5: Удаление данных из модели PackTemplate
            realm.delete("PackTemplate")

            mOldVersion++
        }


        if(mOldVersion == 5L) {
            schema.get("PackTemplate")?.let {
                if(!it.hasField("isTikTok")){
                    it.addField("isTikTok", Boolean::class.javaPrimitiveType!!).transform { obj ->
                        val tags = obj.getList("tags", String::class.java)

                        // Same case-insensitive tag test as for isPaid: a pack tagged TikTok gets
                        // isTikTok set to true.
                        obj.setBoolean("isTikTok", tags.any { tag -> "tiktok".compareTo(tag!!, true) == 0 } )
                    }
                }
            }

            mOldVersion++
        }

        if(mOldVersion == 6L) {
            // The SQLite file lives in the application cache directory, which
            // Realm.getApplicationContext reads from the context that was handed to Realm at
            // startup.
            val cacheFile = File(Realm.getApplicationContext().cacheDir, "templates.sqlite")

            // The script copies ZPACKTEMPLATE aside, recreates it with an extra ZANNUAL column,
            // and copies the rows back. The INSERT column list leaves out ZANNUAL, so copied rows
            // hold NULL there. Foreign keys are off during the drop and recreate, and VACUUM
            // compacts the file at the end.
            val migrationScript = """
PRAGMA foreign_keys = 0;
CREATE TABLE tmp_temp_table AS SELECT * FROM ZPACKTEMPLATE;
DROP TABLE ZPACKTEMPLATE;
CREATE TABLE ZPACKTEMPLATE (Z_PK INTEGER   PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZPRIORITY INTEGER, ZTYPE INTEGER, ZBORNTIMELINE TIMESTAMP, ZCREATED TIMESTAMP, ZDEADTIMELINE TIMESTAMP, ZMODIFIED TIMESTAMP, ZROTATEANGLE FLOAT, ZANIMATEDCOVER VARCHAR, ZAUTHOR VARCHAR, ZCHECKSUM VARCHAR, ZDESCRIPT VARCHAR, ZSMALLCOVER VARCHAR, ZTITLE VARCHAR, ZTITLEBACKGROUNDCOLOR VARCHAR, ZTITLECOLOR VARCHAR, ZWORKFOLDER VARCHAR, ZANNUAL INTEGER);
INSERT INTO ZPACKTEMPLATE (Z_PK,Z_ENT,Z_OPT,ZPRIORITY,ZTYPE,ZBORNTIMELINE,ZCREATED,ZDEADTIMELINE,ZMODIFIED,ZROTATEANGLE,ZANIMATEDCOVER,ZAUTHOR,ZCHECKSUM,ZDESCRIPT,ZSMALLCOVER,ZTITLE,ZTITLEBACKGROUNDCOLOR,ZTITLECOLOR,ZWORKFOLDER) SELECT Z_PK,Z_ENT,Z_OPT,ZPRIORITY,ZTYPE,ZBORNTIMELINE,ZCREATED,ZDEADTIMELINE,ZMODIFIED,ZROTATEANGLE,ZANIMATEDCOVER,ZAUTHOR,ZCHECKSUM,ZDESCRIPT,ZSMALLCOVER,ZTITLE,ZTITLEBACKGROUNDCOLOR,ZTITLECOLOR,ZWORKFOLDER FROM tmp_temp_table;
DROP TABLE tmp_temp_table;
PRAGMA foreign_keys = 1;
VACUUM;
""".trimIndent()

            // If the file is absent, the SQLite part is skipped and the Realm changes below still
            // run.
            if(cacheFile.exists()) {
                try {
                    val dbPath = cacheFile.path
                    val db =
                        SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE, null)
                    var cursor: Cursor? =
                        null // для хранения результатов запроса — изначально NULL — значения нет

                    try {
                        // The probe query throws SQLiteException when ZANNUAL is absent, and that
                        // exception is the only path into the rebuild script.
                        cursor = db.rawQuery("SELECT ZANNUAL FROM ZPACKTEMPLATE", null)
                        // SQLite compiles the SELECT when rawQuery prepares it, so a missing
                        // ZANNUAL column already throws there; when the column exists, nothing is
                        // rebuilt.
                        cursor?.getColumnIndexOrThrow("ZANNUAL")
                    } catch (e: SQLiteException) {
                        // Колонки ZANNUAL нет — пересоздаём таблицу ZPACKTEMPLATE с ней
                        try {
                            // execSQL runs one statement at a time, so the script is split on ";".
                            migrationScript.split(";").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
                        } catch (e: Exception) {
                            // A statement that fails stops the remaining ones, and the error is
                            // only printed, so the Realm migration goes on.
                            e.printStackTrace() // Обработка любых исключений
                        }
                    } finally {
                        // The finally runs on both the probe path and the rebuild path, so the
                        // cursor and the database handle are always released before Realm
                        // continues.
                        cursor?.close()
                        db.close()
                    }
                } catch (e: SQLiteException) {
                    // A failure to open the file is printed and does not abort the Realm
                    // migration.
                    e.printStackTrace()
                }
            }

            val annualModel = schema.get("PackTemplate")

            if (annualModel != null && !annualModel.hasField("isAnnual")) {
                annualModel.addField("isAnnual", Boolean::class.javaPrimitiveType!!).transform { obj->
                    obj.setBoolean("isAnnual", false)
                }
            }

            val modelPathInfo = schema.get("PathInfo")

            if(modelPathInfo == null) {
                // PathInfo is keyed by the path string, so it holds at most one checksum per path.
                schema.createWithPrimaryKeyField("PathInfo", "path", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("checksum", String::class.java)
            }

            mOldVersion++
        }

        if (mOldVersion == 7L) {
            // Every DbInfo row gets its checksum overwritten with "_". If the class is absent,
            // nothing happens.
            schema.get("DbInfo")?.apply {
                // Вызываем transform для модели без создания лишней переменной
                transform { obj ->
                    obj.setString("checksum", "_")
                }
            }
            mOldVersion++
        }

        if (mOldVersion == 8L) {
            // These Class values are nullable, so each one is unwrapped with !! where it is first
            // passed to addField.
            val boolField = Boolean::class.javaPrimitiveType
            val intField  = Int::class.javaPrimitiveType
            val longField = Long::class.javaPrimitiveType

            // Создание модели StickerPrepared с primary key "id"
            val stickerPrepared: RealmObjectSchema = schema.get("StickerPrepared") ?:
                schema.createWithPrimaryKeyField("StickerPrepared","id", String::class.java, FieldAttribute.PRIMARY_KEY)

            .apply {
                // The apply belongs to createWithPrimaryKeyField, not to the elvis result, so
                // these fields are added only when StickerPrepared is created here; a class that
                // already exists is returned unchanged.
                addField("emoji", String::class.java)
                addField("image", String::class.java)
                addField("imageChecksum", String::class.java)
                addField("apng", String::class.java)
                addField("gif", String::class.java)
                addField("mp4", String::class.java)
                addField("tgs", String::class.java)
                addField("webp", String::class.java)
                addField("webpChecksum", String::class.java)
                addField("isLocal", boolField!!)
                addField("isLoaded", boolField)
                addField("isAnimated", boolField)
            }

            // Создание модели PackPrepared с primary key "id"
            if (schema.get("PackPrepared") == null)
                // Here too the apply is part of the if body, so PackPrepared gets its fields only
                // when the class is created in this call.
                schema.createWithPrimaryKeyField("PackPrepared", "id", String::class.java, FieldAttribute.PRIMARY_KEY)

            .apply {
                addField("priority", intField!!)
                addField("isCoverImageTiled", boolField!!)
                addField("coverChecksum", String::class.java)
                addField("cover", String::class.java)
                addField("exportTitle", String::class.java)
                addField("readableId", String::class.java)
                addField("localizedTitlesData", String::class.java)
                addField("signalURL", String::class.java)
                addField("titleBackgroundColor", intField)
                addField("isForTelegram", boolField)
                addField("isAnimated", boolField)
                addField("isLocal", boolField)
                addField("isContentLoaded", boolField)
                addField("isHidden", boolField)
                addField("isPaid", boolField)
                addField("isTikTok", boolField)
                addField("isInstagram", boolField)
                addField("bornTimeline", longField!!)
                addField("deadTimeline", longField)
                addField("isAnnual", boolField)
                addField("isBetweenYearsRule", boolField)
                addField("tags", String::class.java)

                // The list field links to the StickerPrepared schema resolved above, which is why
                // that class is fetched or created first.
                addRealmListField("stickers", stickerPrepared)
            }

            // Миграция для существующей модели PackTemplate, чтобы добавить поле isBetweenYearsRule
            val packTemplate = schema.get("PackTemplate")
            packTemplate?.apply {
                if (!hasField("isBetweenYearsRule")) {
                    // Existing PackTemplate rows are set to false by the transform.
                    packTemplate.addField("isBetweenYearsRule", boolField!!).transform { obj ->
                        obj.setBoolean("isBetweenYearsRule", false)
                    }
                }
            }

            mOldVersion++
        }

        if (mOldVersion == 9L) {
            schema.get("StickerTemplate")?.let { stickerTemplate ->
                // Если нет поля filterFileName или filterCheckSum, добавляем с transform, который устанавливает null.
                if (!stickerTemplate.hasField("filterFileName")) {
                    stickerTemplate.addField("filterFileName", String::class.java)
                        .transform { obj ->
                            obj.setString("filterFileName", null)
                        }
                    // These two resets are nested in the filterFileName check, so DbInfo checksums
                    // become null and StickerTemplate checkSum becomes "0" only in the call that
                    // adds filterFileName.
                    schema.get("DbInfo")?.transform { obj ->
                        // Устанавливаем значение null для checksum
                        obj.setString("checksum", null)
                    }
                    schema.get("StickerTemplate")?.transform { obj ->
                        // Здесь явно устанавливаем строковое значение
                        obj.setString("checkSum", "0")
                    }
                }
                if (!stickerTemplate.hasField("filterCheckSum")) {
                    stickerTemplate.addField("filterCheckSum", String::class.java)
                        .transform { obj ->
                            obj.setString("filterCheckSum", null)
                        }
                }
            }
            mOldVersion++
        }

        if (mOldVersion == 10L) {
            schema.get("StickerPrepared")?.apply {
                // Если поле не существует, добавляем с дефолтным значением 0
                if (!hasField("z_fok_pack")) {
                    // Existing StickerPrepared rows get 0, which is also the default for a new
                    // primitive int field.
                    addField("z_fok_pack", Int::class.javaPrimitiveType!!)
                        .transform { obj ->
                            obj.setInt("z_fok_pack", 0)
                        }
                }
            }

            mOldVersion++
        }

        if (mOldVersion == 11L) {
            val isInstagram = Boolean::class.javaPrimitiveType!!
            schema.get("PackTemplate")?.let {
                if (!it.hasField("isInstagram")) {
                    it.addField("isInstagram", isInstagram).transform { obj ->
                        obj.setBoolean("isInstagram", false)
                    }
                }
            }

            mOldVersion++
        }


        if (mOldVersion == 12L) {

            // The two classes below are created without first checking whether they exist.
            val intField = Int::class.javaPrimitiveType!!
            val longField = Long::class.javaPrimitiveType!!

            // Создаём модель StickerImage с первичным ключом "ID"
            val stickerImage = schema.createWithPrimaryKeyField(
                "StickerImage",
                "ID",
                String::class.java,
                FieldAttribute.PRIMARY_KEY
            )
                .apply {
                    addField("pk", intField)
                    addField("ent", intField)
                    addField("opt", intField)
                    addField("pack", intField)
                    addField("fok_pack", intField)
                    addField("imageCheckSum", String::class.java)
                    addField("imageName", String::class.java)
                    addField("adjustmentData", String::class.java)
                }

            // Создаём модель StickerImagePack с первичным ключом "ID"
            schema.createWithPrimaryKeyField(
                "StickerImagePack",
                "ID",
                String::class.java,
                FieldAttribute.PRIMARY_KEY
            )
                .apply {
                    addField("pk", intField)
                    addField("ent", intField)
                    addField("opt", intField)
                    addField("animated", intField)
                    addField("annual", intField)
                    addField("priority", intField)
                    addField("endDate", longField)
                    addField("startDate", longField)
                    addField("coverImageCheckSum", String::class.java)
                    addField("coverImageName", String::class.java)
                    addField("readableID", String::class.java)
                    addField("tags", String::class.java)
                    addField("localizedTitleData", String::class.java)
                }

            mOldVersion++
        }

        if (mOldVersion == 13L) {
            val isBooleanType = Boolean::class.javaPrimitiveType
            // Миграция для модели "Sticker"
            schema.get("Sticker")?.let { sticker ->
                if (!sticker.hasField("webpanimation")) {
                    sticker.addField("webpanimation", String::class.java)
                }
                if (!sticker.hasField("webpanimationFull")) {
                    sticker.addField("webpanimationFull", String::class.java)
                }
                if (!sticker.hasField("gif")) {
                    sticker.addField("gif", String::class.java)
                }
                // Everything from here to the end of the block sits inside the Sticker let, so
                // StickerImage, StickerImagePack, StickerPack and StickerPrepared change only when
                // a Sticker class exists.
                val stImage = schema.get("StickerImage")
                if (stImage != null){
                    if (!stImage.hasField("isLocal")){
                        stImage.addField("isLocal", isBooleanType!!)
                    } }
                val stPack = schema.get("StickerImagePack")
                if (stPack!= null){
                    if (!stPack.hasField("isHidden")){
                        stPack.addField("isHidden", isBooleanType!!) }
                    if (!stPack.hasField("isPaid")){
                        stPack.addField("isPaid", isBooleanType!!) }

                    if (!stPack.hasField("isTikTok")){
                        stPack.addField("isTikTok", isBooleanType!!) }

                    if (!stPack.hasField("isLocal")){
                        stPack.addField("isLocal", isBooleanType!!) }

                    // The stickers list points to the StickerImage class, which the version-12
                    // step created.
                    if (!stPack.hasField("stickers")) {
                        val stickerSchema = schema.get("StickerImage") // Предполагаем, что модель StickerImage уже существует
                        stPack.addRealmListField("stickers", stickerSchema) }
                    if (!stPack.hasField("isAnnual")){
                        stPack.addField("isAnnual", isBooleanType!!) }
                    if (!stPack.hasField("isBetweenYearsRule")){
                        stPack.addField("isBetweenYearsRule", isBooleanType!!) }
                }
                val stickerPack = schema.get("StickerPack")
                if (stickerPack != null) {
                    if (!stickerPack.hasField("isAnimated")) {
                        stickerPack.addField("isAnimated", isBooleanType!!)
                    }
                    if (!stickerPack.hasField("currentDate")) {
                        stickerPack.addField("currentDate", Long::class.javaPrimitiveType!!)
                    }
                }

                val stickerPrepared = schema.get("StickerPrepared")
                if (stickerPrepared != null) {
                    if (!stickerPrepared.hasField("webm")) {
                        stickerPrepared.addField("webm", String::class.java)
                    }
                }
            }

            mOldVersion++
        }

        if (mOldVersion == 14L) {
            schema.get("StickerImagePack")?.apply {

                // Если поля isAnnual нет — добавляем его (без transform)
                if (!hasField("isAnnual")) {
                    // The guards repeat the version-13 additions, so a database that already got
                    // these fields there skips them here.
                    addField("isAnnual", Boolean::class.javaPrimitiveType!!)
                }
                // То же самое для isBetweenYearsRule
                if (!hasField("isBetweenYearsRule")) {
                    addField("isBetweenYearsRule", Boolean::class.javaPrimitiveType!!)
                }
            }

            schema.get("StickerPack")?.apply {
                // Если поля currentDate нет — добавляем
                if (!hasField("currentDate")) {
                    addField("currentDate", Long::class.javaPrimitiveType!!)
                }
            }

            mOldVersion++
        }

        if (mOldVersion == 15L) {
            // This final block leaves the counter unchanged.
            schema.get("StickerPack")?.apply {
                // Если поля currentDate нет — добавляем
                if (!hasField("currentDate")) {
                    addField("currentDate", Long::class.javaPrimitiveType!!)
                }
            }
        }
    }
}
