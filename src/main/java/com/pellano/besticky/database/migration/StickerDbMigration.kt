/*
 * Applies Realm schema changes for databases stored at version 13, 14 or 15. Each block tests the
 * oldVersion parameter directly, and nothing advances it, so one call runs at most one block. For
 * example, a database at 13 gets the version-13 fields but skips the 14 and 15 blocks, and any
 * other stored version leaves the schema unchanged. Every addition is guarded by a hasField test
 * or a null check on get, so fields already present are skipped.
 */
package com.pellano.besticky.database.migration

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * A RealmMigration whose blocks each match a single stored version instead of chaining one after
 * another.
 */
class StickerDbMigration: RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        if (oldVersion == 13L) {
            // The boolean Class is nullable here and is unwrapped with !! at each addField.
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
            }
                // Unlike the chained version-13 step, this code sits outside the Sticker let, so
                // these classes are updated even when Sticker is absent.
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

                     // The stickers list links to StickerImage, which is looked up again here.
                     if (!stPack.hasField("stickers")) {
                         val stickerSchema = schema.get("StickerImage") // Предполагаем, что модель StickerImage уже существует
                         stPack.addRealmListField("stickers", stickerSchema) }
                     if (!stPack.hasField("isAnnual")){
                         stPack.addField("isAnnual", isBooleanType!!) }
                     if (!stPack.hasField("isBetweenYearsRule")){
                         stPack.addField("isBetweenYearsRule", isBooleanType!!) }
                 }
                val stickerPack = schema.get("StickerPack")
                if (stickerPack!=null){
                    if (!stickerPack.hasField("isAnimated")) {
                        stickerPack.addField("isAnimated", isBooleanType!!)
                    }
                }
                // A second check on the same StickerPack schema adds currentDate when it is
                // missing.
                if (stickerPack != null) {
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

        // Adds the same guarded fields as the version-13 block, for a database stored at 14.
        if (oldVersion == 14L) {
            schema.get("StickerImagePack")?.apply {
                // Если поля isAnnual нет — добавляем его (без transform)
                if (!hasField("isAnnual")) {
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
        }

        if (oldVersion == 15L) {
            schema.get("StickerPack")?.apply {
                // Если поля currentDate нет — добавляем
                if (!hasField("currentDate")) {
                    addField("currentDate", Long::class.javaPrimitiveType!!)
                }
            }
        }


    }
}
