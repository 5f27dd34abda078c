/*
 * Answers WhatsApp's read-only requests by rebuilding packs from Realm on every call. query() and
 * openAssetFile() route a URI through MATCHER, then allPacks() or findPack() copy Realm records
 * into PackFiles snapshots through userPack() or preparedPack(). Both builders end with
 * addCredit(), so the credit sticker comes last and empty emojis are filled before any row is
 * written. Between calls the only thing kept is the copied credit file in the cache directory.
 */
package com.pellano.besticky.export.whatsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.R;
import com.pellano.besticky.database.data.PackPrepared;
import com.pellano.besticky.database.data.Sticker;
import com.pellano.besticky.database.data.StickerPack;
import com.pellano.besticky.database.data.StickerPrepared;
import com.pellano.besticky.utilities.FileUtils;
import com.pellano.besticky.utilities.Prepared_toolsKt;
import com.pellano.besticky.utilities.ToolsKt;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packs as WhatsApp reads them after WhatsAppUtils' ENABLE_STICKER_PACK intent:
 * metadata (all packs), metadata/<id>, stickers/<id> and stickers_asset/<id>/<file>. User packs
 * come from the default Realm with their files in filesDir/<id>/; prepared packs from
 * prepared.realm with their files in cache/preparedPacks/. Each pack ends with the "made with"
 * credit sticker, as the other exports do.
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * WhatsAppUtils puts this same constant into its intent extra, which tells WhatsApp which
     * provider to read the pack from.
     */
    public static final String AUTHORITY = "com.pellano.besticky.stickercontentprovider";

    /**
     * Codes from MATCHER.match(): query() serves the first three, and openAssetFile() serves only
     * STICKERS_ASSET.
     */
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;

    /**
     * The order is positional: addPackRow() fills its array in exactly this order, so a new column
     * needs a value at the same index there.
     */
    private static final String[] PACK_COLUMNS = {
            "sticker_pack_identifier",
            "sticker_pack_name",
            "sticker_pack_publisher",
            "sticker_pack_icon",
            "android_play_store_link",
            "ios_app_download_link",
            "sticker_pack_publisher_email",
            "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website",
            "image_data_version",
            "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // "*" matches exactly one segment, so a stickers_asset URI has the pack id at segment 1
        // and the file name at segment 2, which openAssetFile() reads directly.
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    /**
     * A snapshot that holds no Realm objects, so it stays usable after its Realm closes. names,
     * files and emojis are parallel lists: index i in each is one sticker's requested name, its
     * file on disk and its emoji.
     */
    private static class PackFiles {
        String id;
        String name;
        String publisher;
        String publisherEmail;
        String imageDataVersion;
        boolean animated;
        File tray;
        final List<String> names = new ArrayList<>();
        final List<File> files = new ArrayList<>();
        final List<String> emojis = new ArrayList<>();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Projection, selection and sort order are ignored, and every cursor carries the full
        // fixed column set.
        switch (MATCHER.match(uri)) {
            case METADATA: {
                MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
                for (PackFiles pack : allPacks()) {
                    addPackRow(cursor, pack);
                }
                return cursor;
            }
            case METADATA_SINGLE_PACK: {
                MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
                // An unknown pack id gives an empty cursor, not an error.
                PackFiles pack = findPack(uri.getLastPathSegment());
                if (pack != null) addPackRow(cursor, pack);
                return cursor;
            }
            case STICKERS: {
                MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
                PackFiles pack = findPack(uri.getLastPathSegment());
                if (pack != null) {
                    // Relies on one emoji per name, which holds because the builders add to all
                    // three lists together.
                    for (int i = 0; i < pack.names.size(); i++) {
                        cursor.addRow(new Object[]{pack.names.get(i), pack.emojis.get(i)});
                    }
                }
                return cursor;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Matching also guarantees exactly three segments, so get(1) and get(2) stay in range.
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        PackFiles pack = findPack(segments.get(1));
        String fileName = segments.get(2);
        File file = null;
        // The tray is not in names, so it is matched first by its bare file name. For sticker
        // names, indexOf() returns the first match, so a repeated name always serves the first
        // such file.
        if (pack != null && pack.tray.getName().equals(fileName)) {
            file = pack.tray;
        } else if (pack != null && pack.names.contains(fileName)) {
            file = pack.files.get(pack.names.indexOf(fileName));
        }
        // findPack() does not check the tray the way allPacks() does, so absent files of a
        // prepared pack are reported here as FileNotFoundException.
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is ignored: the whole file is opened read-only from offset 0, with
        // unknown length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // Only a .png suffix gives image/png, which covers the prepared packs' ic_pack.png
                // tray; every other name is reported as WebP.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    private void addPackRow(MatrixCursor cursor, PackFiles pack) {
        Context context = getContext();
        // The icon column holds only the tray's file name, which WhatsApp then requests through
        // stickers_asset. The store link is built from this app's package name, the four unused
        // links are empty, and the flags are written as 0 or 1.
        cursor.addRow(new Object[]{
                pack.id,
                pack.name,
                pack.publisher,
                pack.tray.getName(),
                "http://play.google.com/store/apps/details?id=" + context.getPackageName(),
                "",
                pack.publisherEmail,
                "",
                "",
                "",
                pack.imageDataVersion,
                0,
                pack.animated ? 1 : 0});
    }

    /**
     * Every user pack is listed, before any prepared pack. A prepared pack is listed only when its
     * tray file exists in the cache.
     */
    private List<PackFiles> allPacks() {
        List<PackFiles> packs = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (StickerPack stickerPack : realm.where(StickerPack.class).findAll()) {
                packs.add(userPack(stickerPack));
            }
        }
        try (Realm realm = Realm.getInstance(BsApplication.getConfigPrepared())) {
            for (PackPrepared packPrepared : realm.where(PackPrepared.class).findAll()) {
                PackFiles pack = preparedPack(packPrepared);
                // Only packs whose files were loaded can be read.
                if (pack.tray.exists()) packs.add(pack);
            }
        }
        return packs;
    }

    @Nullable
    private PackFiles findPack(String id) {
        // User packs are searched first, so if both Realms hold the same id the user pack is
        // served; the result is null when neither has it.
        try (Realm realm = Realm.getDefaultInstance()) {
            StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", id).findFirst();
            if (stickerPack != null) return userPack(stickerPack);
        }
        try (Realm realm = Realm.getInstance(BsApplication.getConfigPrepared())) {
            PackPrepared packPrepared = realm.where(PackPrepared.class).equalTo("id", id).findFirst();
            if (packPrepared != null) return preparedPack(packPrepared);
        }
        return null;
    }

    private PackFiles userPack(StickerPack stickerPack) {
        File dir = new File(getContext().getFilesDir(), stickerPack.id);
        PackFiles pack = new PackFiles();
        pack.id = stickerPack.id;
        pack.name = stickerPack.name;
        pack.publisher = stickerPack.publisher;
        pack.publisherEmail = stickerPack.publisherEmail;
        pack.imageDataVersion = stickerPack.imageDataVersion;
        pack.animated = stickerPack.isAnimated;
        pack.tray = new File(dir, stickerPack.trayImageFile);
        for (Sticker sticker : stickerPack.stickers) {
            // The chosen name is both what WhatsApp requests and the file inside filesDir/<pack
            // id>/.
            String fileName = stickerPack.isAnimated ? sticker.getAnimationWebP() : sticker.getFileNameWEBP();
            pack.names.add(fileName);
            pack.files.add(new File(dir, fileName));
            pack.emojis.add(sticker.emoji);
        }
        addCredit(pack);
        return pack;
    }

    private PackFiles preparedPack(PackPrepared packPrepared) {
        File dir = new File(getContext().getCacheDir(), "preparedPacks");
        PackFiles pack = new PackFiles();
        pack.id = packPrepared.id;
        pack.name = Prepared_toolsKt.getLocalizedTitle(packPrepared, ToolsKt.getLocalLanguage());
        // Prepared packs carry the app name as publisher, an empty email and a fixed image data
        // version of "1".
        pack.publisher = getContext().getString(R.string.app_name);
        pack.publisherEmail = "";
        pack.imageDataVersion = "1";
        pack.animated = packPrepared.isAnimated;
        pack.tray = new File(dir, packPrepared.id + "/ic_pack.png");
        for (StickerPrepared sticker : packPrepared.stickers) {
            // Sticker ids are "<pack id>/<sticker>", and each sticker keeps its files in a folder of
            // that path, so the name WhatsApp asks for carries the sticker's part of the id.
            String fileName = packPrepared.isAnimated ? sticker.webp : sticker.image + ".webp";
            // Example for a static pack: sticker id "p1/s3" with image "cat" gives fileName
            // "cat.webp", the name "s3_cat.webp" and the file cache/preparedPacks/p1/s3/cat.webp.
            pack.names.add(sticker.id.substring(sticker.id.lastIndexOf('/') + 1) + "_" + fileName);
            pack.files.add(new File(dir, sticker.id + "/" + fileName));
            pack.emojis.add(sticker.emoji);
        }
        addCredit(pack);
        return pack;
    }

    private void addCredit(PackFiles pack) {
        // If getContentLanguage() returns "en", a static pack gets made_with_en.webp and an
        // animated pack gets made_with_anim_en.webp. That one name serves as the asset, the cache
        // file and the sticker name.
        String madeWithAssetName = (pack.animated ? "made_with_anim_" : "made_with_") + ToolsKt.getContentLanguage() + ".webp";
        File file = new File(getContext().getCacheDir(), madeWithAssetName);
        // The asset is copied only when the cache file is missing, so later packs reuse the copy
        // and a cleared cache is refilled on the next request.
        if (!file.exists()) {
            FileUtils.copyFileFromAssets(getContext().getAssets(), madeWithAssetName, file);
        }
        pack.names.add(madeWithAssetName);
        pack.files.add(file);
        pack.emojis.add("😀");
        // This runs after the credit is appended, so it covers every entry; TextUtils.isEmpty() is
        // true for both null and "".
        for (int i = 0; i < pack.emojis.size(); i++) {
            if (TextUtils.isEmpty(pack.emojis.get(i))) pack.emojis.set(i, "😀");
        }
    }
}
