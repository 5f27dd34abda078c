/*
 * Groups the two sticker image model classes into a Realm module of their own, apart from the
 * default module.
 */
package com.pellano.besticky.database.modules;

import com.pellano.besticky.database.data.stickerdb.StickerImage;
import com.pellano.besticky.database.data.stickerdb.StickerImagePack;

import io.realm.annotations.RealmModule;

@SuppressWarnings("unused")
@RealmModule(classes = {
        StickerImage.class,
        StickerImagePack.class,
})
public class StickerDBModule {
}
