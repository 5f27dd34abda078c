/*
 * Declares a Realm module of twelve model classes, from DbInfo to Text, that a Realm configuration
 * can use as its schema. StickerImage and StickerImagePack belong to StickerDBModule instead.
 */
package com.pellano.besticky.database.modules;

import com.pellano.besticky.database.data.DbInfo;
import com.pellano.besticky.database.data.FacePose;
import com.pellano.besticky.database.data.Layer;
import com.pellano.besticky.database.data.PackPrepared;
import com.pellano.besticky.database.data.PackTemplate;
import com.pellano.besticky.database.data.PathInfo;
import com.pellano.besticky.database.data.Position;
import com.pellano.besticky.database.data.Sticker;
import com.pellano.besticky.database.data.StickerPack;
import com.pellano.besticky.database.data.StickerPrepared;
import com.pellano.besticky.database.data.StickerTemplate;
import com.pellano.besticky.database.data.Text;

import io.realm.annotations.RealmModule;

/**
 * The class is empty, and Realm reads the set of classes from the annotation alone.
 */
@SuppressWarnings("unused")
@RealmModule(classes = {
	DbInfo.class,
	FacePose.class,
	Layer.class,
	PackPrepared.class,
	PackTemplate.class,
	PathInfo.class,
	Position.class,
	Sticker.class,
	StickerPack.class,
	StickerPrepared.class,
	StickerTemplate.class,
	Text.class,
})
public class DefaultDBModule {
}
