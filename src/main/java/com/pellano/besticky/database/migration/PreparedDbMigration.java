/*
 * Upgrades a database's Realm schema from its stored version one step at a time, adding the fields
 * and classes that newer model classes need. migrate moves a local version counter forward through
 * a chain of if blocks, so a database at any older version gets every later step, in order, within
 * one call. setupzpack, setupInst and setupsticker hold the steps shared by the jump from below 10
 * and by the single steps at versions 10 to 12. Most steps check hasField before adding, so a
 * field that is already present is left alone and repeating a step changes nothing.
 */
package com.pellano.besticky.database.migration;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import org.jetbrains.annotations.NotNull;

public class PreparedDbMigration implements RealmMigration {
	@Override
	public void migrate(@NotNull DynamicRealm realm, long oldVersion, long newVersion) {

		// oldVersion serves as the running version, and each block that matches advances it so the
		// next check can match too. For example, a database at 0 gets the template fields, moves
		// to 1, takes the jump to 13, then passes through the 13, 14 and 15 blocks.
		RealmSchema schema = realm.getSchema();

		if(oldVersion==0) {
			// Version 0 adds two nullable strings to StickerTemplate, and the transform visits
			// each existing row and sets both to null.
			RealmObjectSchema realmObjectSchema = schema.get("StickerTemplate");
			if (realmObjectSchema != null) {
				if(!realmObjectSchema.hasField("filterFileName")) {
					realmObjectSchema.addField("filterFileName", String.class)
							.transform(new RealmObjectSchema.Function() {
								@Override
								public void apply(DynamicRealmObject obj) {
									obj.setString("filterFileName", null);
								}
							});
				}
				if(!realmObjectSchema.hasField("filterCheckSum")) {
					realmObjectSchema.addField("filterCheckSum", String.class)
							.transform(new RealmObjectSchema.Function() {
								@Override
								public void apply(DynamicRealmObject obj) {
									obj.setString("filterCheckSum", null);
								}
							});
				}
			}
			// Moving to 1 lets a version 0 database fall into the block below that runs the three
			// setup steps.
			oldVersion++;
		}

		// Versions 1 to 9 run all three setup steps in one go, then go on from version 13, since
		// the steps of 10, 11 and 12 are done.
		if(oldVersion < 10) {
			setupzpack(schema);
			setupInst(schema);
            setupsticker(schema);
			oldVersion = 13;
		}

		// Versions 10, 11 and 12 each apply one step. A database at one of them falls through and
		// receives every later step in order.
		if(oldVersion == 10) {
			setupzpack(schema);
			oldVersion++;
		}
		if(oldVersion == 11) {
			setupInst(schema);
			oldVersion++;
		}
		if(oldVersion == 12) {
			setupsticker(schema);
			oldVersion++;
		}

		if(oldVersion == 13) {
			// Every change in this block sits inside the null check on Sticker, so a schema
			// without that class also skips the StickerImage, StickerImagePack, StickerPack and
			// StickerPrepared changes.
			RealmObjectSchema realmObjectSchema = schema.get("Sticker");
			if (realmObjectSchema != null) {
				if(!realmObjectSchema.hasField("webpanimation")) {
					realmObjectSchema.addField("webpanimation", String.class);
				}
				if(!realmObjectSchema.hasField("webpanimationFull")) {
					realmObjectSchema.addField("webpanimationFull", String.class);
				}
				if(!realmObjectSchema.hasField("gif")) {
					realmObjectSchema.addField("gif", String.class);
				}

				RealmObjectSchema stickerImageSchema = schema.get("StickerImage");
				if (stickerImageSchema != null) {
					if(!stickerImageSchema.hasField("isLocal")) {
						stickerImageSchema.addField("isLocal", boolean.class);
					}
				}

				RealmObjectSchema stickerImagePackSchema = schema.get("StickerImagePack");
				if (stickerImagePackSchema != null) {
					if(!stickerImagePackSchema.hasField("isHidden")) {
						stickerImagePackSchema.addField("isHidden", boolean.class);
					}
					if(!stickerImagePackSchema.hasField("isPaid")) {
						stickerImagePackSchema.addField("isPaid", boolean.class);
					}
					if(!stickerImagePackSchema.hasField("isTikTok")) {
						stickerImagePackSchema.addField("isTikTok", boolean.class);
					}
					if(!stickerImagePackSchema.hasField("isLocal")) {
						stickerImagePackSchema.addField("isLocal", boolean.class);
					}
					if(!stickerImagePackSchema.hasField("stickers")) {
						// The list links to the StickerImage class, which setupsticker creates for
						// databases coming from below 13.
						stickerImagePackSchema.addRealmListField("stickers", schema.get("StickerImage"));
					}
					if(!stickerImagePackSchema.hasField("isAnnual")) {
						stickerImagePackSchema.addField("isAnnual", boolean.class);
					}
					if(!stickerImagePackSchema.hasField("isBetweenYearsRule")) {
						stickerImagePackSchema.addField("isBetweenYearsRule", boolean.class);
					}
				}

				RealmObjectSchema realmObjectSchemaPckSchema = schema.get("StickerPack");
				if (realmObjectSchemaPckSchema != null) {
					if(!realmObjectSchemaPckSchema.hasField("isAnimated")) {
						realmObjectSchemaPckSchema.addField("isAnimated", boolean.class);
					}
				}
                // currentDate is checked in a second block on the same schema, and the hasField
                // guard stops this block and the later version blocks from adding it twice.
                if (realmObjectSchemaPckSchema != null) {
                    if(!realmObjectSchemaPckSchema.hasField("currentDate")) {
                        realmObjectSchemaPckSchema.addField("currentDate", long.class);
                    }
                }

				RealmObjectSchema RealmObjectSchemaPrepared = schema.get("StickerPrepared");
				if (RealmObjectSchemaPrepared != null) {
					if (!RealmObjectSchemaPrepared.hasField("webm")) {
						RealmObjectSchemaPrepared.addField("webm", String.class);
					}
				}
			}
			// Moves to 14 whether or not Sticker exists, so the 14 block still runs.
			oldVersion++;
		}

		// Version 13 already adds these fields, so the guards let this block change only a
		// database the 13 block did not reach, such as one stored at 14 or one without Sticker.
		if(oldVersion == 14) {
			RealmObjectSchema stickerImagePackSchema = schema.get("StickerImagePack");
			if (stickerImagePackSchema != null) {
				if(!stickerImagePackSchema.hasField("isAnnual")) {
					stickerImagePackSchema.addField("isAnnual", boolean.class);
				}
				if(!stickerImagePackSchema.hasField("isBetweenYearsRule")) {
					stickerImagePackSchema.addField("isBetweenYearsRule", boolean.class);
				}
			}
            RealmObjectSchema realmObjectSchemaPckSchema = schema.get("StickerPack");
            if (realmObjectSchemaPckSchema != null) {
                if(!realmObjectSchemaPckSchema.hasField("currentDate")) {
                    realmObjectSchemaPckSchema.addField("currentDate", long.class);
                }
            }
			oldVersion++;
		}

        // The last step does not advance oldVersion, since no later block reads it.
        if(oldVersion == 15) {
            RealmObjectSchema realmObjectSchemaPckSchema = schema.get("StickerPack");
            if (realmObjectSchemaPckSchema != null) {
                if(!realmObjectSchemaPckSchema.hasField("currentDate")) {
                    realmObjectSchemaPckSchema.addField("currentDate", long.class);
                }
            }
        }
	}

	/**
	 * Adds the isInstagram flag to PackTemplate and sets it to false on each existing row. A
	 * missing class or an existing field leaves the schema unchanged.
	 */
	public void setupInst(RealmSchema schema){
		RealmObjectSchema realmObjectSchema = schema.get("PackTemplate");
		if (realmObjectSchema != null && !realmObjectSchema.hasField("isInstagram")) {
			realmObjectSchema.addField("isInstagram", boolean.class)
					.transform(new RealmObjectSchema.Function() {
						@Override
						public void apply(DynamicRealmObject obj) {
							obj.setBoolean("isInstagram", false);
						}
					});
		}
	}
    /**
     * Creates the StickerImage and StickerImagePack classes, each keyed by a String ID, with their
     * fields. Unlike the other steps it checks nothing first, and migrate calls it only for
     * versions below 13.
     */
    public void setupsticker(RealmSchema schema){
        RealmObjectSchema stickerImageSchema = schema.createWithPrimaryKeyField("StickerImage",
                "ID", String.class, FieldAttribute.PRIMARY_KEY);
        stickerImageSchema.addField("pk", int.class);
        stickerImageSchema.addField("ent", int.class);
        stickerImageSchema.addField("opt", int.class);
        stickerImageSchema.addField("pack", int.class);
        stickerImageSchema.addField("fok_pack", int.class);
        stickerImageSchema.addField("imageCheckSum", String.class);
        stickerImageSchema.addField("imageName", String.class);
		stickerImageSchema.addField("adjustmentData", String.class);

        RealmObjectSchema stickerPackSchema = schema.createWithPrimaryKeyField("StickerImagePack",
                "ID", String.class, FieldAttribute.PRIMARY_KEY);
        stickerPackSchema.addField("pk", int.class);
        stickerPackSchema.addField("ent", int.class);
        stickerPackSchema.addField("opt", int.class);
        // Besides the int annual added here, the 13 block gives this class a boolean isAnnual.
        stickerPackSchema.addField("animated", int.class);
        stickerPackSchema.addField("annual", int.class);
        stickerPackSchema.addField("priority", int.class);
        stickerPackSchema.addField("endDate", long.class);
        stickerPackSchema.addField("startDate", long.class);
        stickerPackSchema.addField("coverImageCheckSum", String.class);
        stickerPackSchema.addField("coverImageName", String.class);
        stickerPackSchema.addField("readableID", String.class);
        stickerPackSchema.addField("tags", String.class);
        stickerPackSchema.addField("localizedTitleData", String.class);

    }

	/**
	 * Adds the int z_fok_pack to StickerPrepared and writes 0 into each existing row, under the
	 * same guard as setupInst.
	 */
	public void setupzpack(RealmSchema schema){
		RealmObjectSchema realmObjectSchema = schema.get("StickerPrepared");
		if (realmObjectSchema != null && !realmObjectSchema.hasField("z_fok_pack")) {
			realmObjectSchema.addField("z_fok_pack", int.class)
					.transform(new RealmObjectSchema.Function() {
						@Override
						public void apply(DynamicRealmObject obj) {
							obj.setInt("z_fok_pack", 0);
						}
					});
		}
	}

}
