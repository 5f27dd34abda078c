/*
 * Exports sticker packs from two on-device Realm stores: the prepared store opened with the
 * prepared configuration and the default store of user packs. Packs go to the device gallery, to a
 * shareable zip archive, or to the Telegram and WhatsApp helpers. Gallery and zip work is queued
 * as Runnables on the single-threaded executor of one shared Export instance, so these exports run
 * one after another off the calling thread. Each task opens its own Realm on that worker thread
 * and reads pack data while the Realm is open. It reports fail, success or the zip path through
 * ExportCallback methods posted to the main looper. Telegram packs are opened by building an
 * add-stickers link and launching it, first through the tg: scheme and then through the web link
 * if no app handles it.
 */
package com.pellano.besticky.export;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.database.data.PackPrepared;
import com.pellano.besticky.database.data.Sticker;
import com.pellano.besticky.database.data.StickerPack;
import com.pellano.besticky.database.data.StickerPrepared;
import com.pellano.besticky.export.telegram.TelegramAddPackTask;
import com.pellano.besticky.export.whatsapp.WhatsAppUtils;
import com.pellano.besticky.utilities.FileUtils;
import com.pellano.besticky.utilities.PrefUtils;
import com.pellano.besticky.utilities.ToolsKt;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * Every member except addTask is static and reaches the executor through getInstance, so the only
 * per-instance state is the worker thread.
 */
public class Export {

    /**
     * MIME types given to MediaStore inserts on Android Q and later, chosen to match the extension
     * of the file being written.
     */
    public static final String MIME_TYPE_PNG = "image/png";
    public static final String MIME_TYPE_GIF = "image/gif";
    public static final String MIME_TYPE_WEBP = "image/webp";
    public static final String MIME_TYPE_WEBM = "image/webm";

    /**
     * Volatile so that the double-checked locking in getInstance never lets a thread see a partly
     * built instance.
     */
    public volatile static Export sInstance;
    /**
     * One worker thread, so queued exports never overlap, including the shared zip file names in
     * the cache directory.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Builds the Telegram set name for a prepared pack and opens it on the calling thread; nothing
     * is queued and no callback is used.
     */
    public static void addPreparedPackInTelegram(Activity parent, String packId) {
        // Hyphens are not kept in the set name, so they become underscores; packId "ab-cd" gives
        // "ios_ab_cd" followed by the fixed suffix.
        String safePackId = "ios_" + packId.replaceAll("-", "_") + "_by_BestickyBot";
        try {
            // Tries the tg: scheme first, which only resolves when an app registers for it.
            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://addstickers?set=" + safePackId)));
        } catch (ActivityNotFoundException e) {
            // When no activity handles the tg: link, the same set opens through the https link; if
            // that also has no handler, the exception reaches the caller.
            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/addstickers/" + safePackId)));
        }
    }

    /**
     * Copies a prepared pack's sticker files from the cache into the public
     * Pictures/Stickers/<readableId> folder, together with a language-specific asset. Reports
     * success or failure through the callback.
     */
    public static void addPreparedPackToGallery(Context context, String packId, @Nullable ExportCallback callback) {
        // The Realm is opened inside the task because Realm instances are tied to the thread that
        // opened them.
        getInstance().addTask(() -> {
            // Each prepared sticker's files live in a subfolder named by the sticker id under this
            // directory.
            File dirSource = new File(context.getCacheDir(), "preparedPacks/");
            // Try-with-resources closes the Realm on every exit path, including the early return
            // for a missing pack.
            try (Realm realm = Realm.getInstance(BsApplication.getConfigPrepared());) {
                PackPrepared packPrepared = realm
                        .where(PackPrepared.class)
                        .equalTo("id", packId)
                        .findFirst();
                // An unknown packId ends the task with a fail callback and no files written.
                if (packPrepared == null) {
                    sendExportFail(callback);
                    return;
                }

                // Before Q the code writes real files into the public folder and indexes them
                // itself. From Q on it goes through MediaStore inserts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The folder name comes from the pack's readableId, so two packs with the same
                    // readableId share a folder.
                    File dir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "Stickers/" + packPrepared.realmGet$readableId());
                    FileUtils.mkDirs(dir);

                    // Collects only the sticker paths for the media scan; the made-with asset
                    // copied below is not added to this list.
                    ArrayList<String> filePaths = new ArrayList<>(packPrepared.realmGet$stickers().size());

                    // Animated packs export each sticker's gif file, and static packs export its
                    // image file.
                    if (packPrepared.realmGet$isAnimated()) {
                        int i = 1;
                        for (StickerPrepared stickerPrepared : packPrepared.realmGet$stickers()) {
                            // The position prefix keeps gallery order equal to pack order; sticker
                            // 3 named "x.gif" becomes "03_x.gif". Locale.US keeps the digits
                            // ASCII.
                            File file = new File(dir, String.format(Locale.US, "%02d_%s", i, stickerPrepared.realmGet$gif()));
                            filePaths.add(file.getPath());
                            FileUtils.copyFile(new File(dirSource, stickerPrepared.realmGet$id() + "/" + stickerPrepared.realmGet$gif()), file);
                            ++i;
                        }
                        // The asset name depends on the current content language; a missing asset
                        // throws and is turned into a fail callback by the outer catch.
                        String madeWithAssetName = "made_with_anim_" + ToolsKt.getContentLanguage() + ".gif";
                        FileUtils.copyFileFromAssets(
                                BsApplication.getInstance().getAssets(),
                                madeWithAssetName,
                                new File(dir, madeWithAssetName));

                    } else {
                        int i = 1;
                        for (StickerPrepared stickerPrepared : packPrepared.realmGet$stickers()) {
                            File file = new File(dir, String.format(Locale.US, "%02d_%s", i, stickerPrepared.realmGet$image()));
                            filePaths.add(file.getPath());
                            FileUtils.copyFile(new File(dirSource, stickerPrepared.realmGet$id() + "/" + stickerPrepared.realmGet$image()), file);
                            ++i;
                        }
                        String madeWithAssetName = "made_with_" + ToolsKt.getContentLanguage() + ".png";
                        FileUtils.copyFileFromAssets(
                                BsApplication.getInstance().getAssets(),
                                madeWithAssetName,
                                new File(dir, madeWithAssetName));
                    }

                    // An array of the exact size makes toArray fill it in place rather than
                    // allocate a new one.
                    String[] arrayPaths = new String[filePaths.size()];
                    // Asks the media scanner to index the copied files so they appear in gallery
                    // apps; the null listener means the task does not wait for the scan.
                    MediaScannerConnection.scanFile(context.getApplicationContext(),
                            filePaths.toArray(arrayPaths),
                            new String[]{"image/*"},
                            null);
                } else {
                    // From Q on, each image is a MediaStore row whose RELATIVE_PATH sets the
                    // folder, and bytes are written through the returned content Uri.
                    String madeWithAssetName;
                    ContentResolver resolver = context.getApplicationContext().getContentResolver();
                    if (packPrepared.realmGet$isAnimated()) {
                        madeWithAssetName = "made_with_anim_" + ToolsKt.getContentLanguage() + ".gif";

                        // made with sticker
                        ContentValues valuesWithSticker = new ContentValues();
                        valuesWithSticker.put(MediaStore.Images.Media.DISPLAY_NAME, madeWithAssetName);
                        valuesWithSticker.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_GIF);
                        // Writes into the same Pictures/Stickers/<readableId> folder as the
                        // stickers.
                        valuesWithSticker.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + packPrepared.realmGet$readableId());

                        // insert returns null when the row cannot be created; the asset is then
                        // skipped and the export goes on.
                        Uri uriWithSticker = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesWithSticker);
                        // Failures while writing the asset are only logged, so they do not stop
                        // the stickers below or change the success result.
                        if (uriWithSticker != null) {
                            try {
                                OutputStream stream = resolver.openOutputStream(uriWithSticker);
                                if (stream != null) {
                                    FileUtils.copyFileFromAssets(
                                            BsApplication.getInstance().getAssets(),
                                            madeWithAssetName,
                                            stream);
                                }
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                        }

                        // sticker
                        int i = 1;
                        // Same walk as the pre-Q branch, but each sticker gets its own MediaStore
                        // row instead of a file copy.
                        for (StickerPrepared stickerPrepared : packPrepared.realmGet$stickers()) {
                            File srcFile = new File(dirSource, stickerPrepared.realmGet$id() + "/" + stickerPrepared.realmGet$gif());

                            ContentValues values = new ContentValues();
                            // Same "%02d_%s" numbering as the pre-Q branch, so names match on both
                            // paths.
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, String.format(Locale.US, "%02d_%s", i, stickerPrepared.realmGet$gif()));
                            values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_GIF);
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + packPrepared.realmGet$readableId());

                            // A null Uri skips this sticker. Because the continue comes before the
                            // increment, the next sticker reuses the same number.
                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (uri == null) {
                                continue;
                            }

                            try {
                                OutputStream stream = resolver.openOutputStream(uri);
                                // A null stream also skips the increment, while an exception
                                // caught below still lets the counter advance.
                                if (stream == null) {
                                    continue;
                                }
                                FileUtils.copyFile(srcFile, stream);
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                            // For stickers A, B, C where B's insert fails, the names are 01_A and
                            // 02_C.
                            ++i;
                        }
                    } else {
                        madeWithAssetName = "made_with_" + ToolsKt.getContentLanguage() + ".png";

                        // made with sticker
                        ContentValues valuesWithSticker = new ContentValues();
                        valuesWithSticker.put(MediaStore.Images.Media.DISPLAY_NAME, madeWithAssetName);
                        valuesWithSticker.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
                        valuesWithSticker.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + packPrepared.realmGet$readableId());

                        Uri uriWithSticker = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesWithSticker);
                        if (uriWithSticker != null) {
                            try {
                                OutputStream stream = resolver.openOutputStream(uriWithSticker);
                                if (stream != null) {
                                    FileUtils.copyFileFromAssets(
                                            BsApplication.getInstance().getAssets(),
                                            madeWithAssetName,
                                            stream);
                                }
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                        }

                        // sticker
                        int i = 1;
                        // Static variant of the loop above, using each sticker's image file and
                        // the PNG MIME type.
                        for (StickerPrepared stickerPrepared : packPrepared.realmGet$stickers()) {
                            File srcFile = new File(dirSource, stickerPrepared.realmGet$id() + "/" + stickerPrepared.realmGet$image());

                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, String.format(Locale.US, "%02d_%s", i, stickerPrepared.realmGet$image()));
                            values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + packPrepared.realmGet$readableId());

                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (uri == null) {
                                continue;
                            }
                            try {
                                OutputStream stream = resolver.openOutputStream(uri);
                                if (stream == null) {
                                    continue;
                                }
                                FileUtils.copyFile(srcFile, stream);
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                            // Same numbering rule as the animated loop: only the insert-null and
                            // stream-null paths leave the counter unchanged.
                            ++i;
                        }
                    }
                }
            } catch (Exception e) {
                // Reached by a Realm error, a failed pre-Q copy or a missing asset; per-item
                // MediaStore failures were already caught inside the loops.
                e.printStackTrace();
                sendExportFail(callback);
                return;
            }
            // Success is reported even when some stickers were skipped inside the loops.
            sendExportSuccess(callback);
        });
    }

    /**
     * Delegates to WhatsAppUtils on the calling thread; the result is delivered through the given
     * launcher, not through ExportCallback.
     */
    public static void addPreparedStickerPackToWhatsApp(AppCompatActivity activity, String packId, String packName, ActivityResultLauncher<Intent> launcher) {
        WhatsAppUtils.addPreparedStickerPackToWhatsApp(activity, packId, packName, launcher);
    }

    /**
     * Same flow as addStickerPackToTelegram, except that TelegramAddPackTask gets an extra true
     * argument.
     */
    public static void addStickerMoviePackToTelegram(Context context, String uuidOfPack, @Nullable ExportCallback callback) {
        // With no stored Telegram user id, the bot chat has already been opened, and nothing is
        // queued or called back.
        String telegramUserID = checkAndRequestUserId(context);
        if (telegramUserID == null) {
            return;
        }
        // TelegramAddPackTask is queued as a Runnable on the shared executor and owns the callback
        // from here.
        Export.getInstance().addTask(new TelegramAddPackTask(uuidOfPack, telegramUserID, true, callback));
    }

    /**
     * Returns the stored Telegram user id. When none is stored, it opens the bot chat so one can
     * be obtained and returns null.
     */
    @Nullable
    public static String checkAndRequestUserId(@NonNull Context context) {
        // Read from preferences on the calling thread; both null and empty count as missing.
        final String uuid = PrefUtils.getTelegramUserID(context);

        // The start parameter carries the content language code into the bot chat.
        if (TextUtils.isEmpty(uuid)) {
            String language = ToolsKt.getContentLanguage();

            try {
                // The tg: resolve link opens the bot chat directly in a Telegram app.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=BestickyBot&start=" + language)));
            } catch (ActivityNotFoundException e) {
                // Falls back to the web link when no activity handles the tg: scheme.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/BestickyBot?start=" + language)));
            }
            // Null tells callers to stop; the id has to be saved elsewhere before a later call can
            // succeed.
            return null;
        }
        return uuid;
    }

    /**
     * Copies a user pack from the app's files directory into Pictures/Stickers/<pack name> and
     * reports through the callback. Unlike prepared packs, names are not numbered.
     */
    public static void addStickerPackToGallery(Context context, String uuidOfPack, @Nullable ExportCallback callback) {
        getInstance().addTask(() -> {
            // A user pack's files sit directly in a folder named by the pack's uuid.
            File dirSource = new File(context.getFilesDir(), uuidOfPack);
            // User packs are read from the default Realm, not the prepared configuration.
            try (Realm realm = Realm.getDefaultInstance();) {
                StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", uuidOfPack).findFirst();
                if (stickerPack == null) {
                    sendExportFail(callback);
                    return;
                }
                // Pre-Q picks the format per sticker by its gif name, while the Q+ branch below
                // first splits on the pack's isAnimated flag.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    File dir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "Stickers/" + stickerPack.realmGet$name());
                    FileUtils.mkDirs(dir);

                    ArrayList<String> filePaths = new ArrayList<>(stickerPack.realmGet$stickers().size());

                    // Each sticker's file keeps its own name, so gallery order is not forced by a
                    // prefix.
                    for (Sticker sticker : stickerPack.realmGet$stickers()) {
                        // A sticker with no gif name is exported as its PNG, followed by the
                        // static made-with asset.
                        if (TextUtils.isEmpty(sticker.getFileNameGif())) {
                            File fileDest = new File(dir, sticker.getFileNamePNG());
                            filePaths.add(fileDest.getPath());
                            FileUtils.copyFile(new File(dirSource, sticker.getFileNamePNG()), fileDest);

                            String madeWithAssetName = "made_with_" + ToolsKt.getContentLanguage() + ".png";
                            FileUtils.copyFileFromAssets(
                                    BsApplication.getInstance().getAssets(),
                                    madeWithAssetName,
                                    new File(dir, madeWithAssetName));
                        } else {
                            File fileDestGif = new File(dir, sticker.getFileNameGif());
                            File fileSrcGif = new File(dirSource, sticker.getFileNameGif());
                            // A gif name whose file is missing falls back to the PNG, but the
                            // animated asset is still copied.
                            if (fileSrcGif.exists()) {
                                filePaths.add(fileDestGif.getPath());
                                FileUtils.copyFile(fileSrcGif, fileDestGif);
                            } else {
                                File fileDest = new File(dir, sticker.getFileNamePNG());
                                filePaths.add(fileDest.getPath());
                                FileUtils.copyFile(new File(dirSource, sticker.getFileNamePNG()), fileDest);
                            }
                            // The asset is rewritten on every loop pass; it lands in the same
                            // folder under the same name each time.
                            String madeWithAssetName = "made_with_anim_live_" + ToolsKt.getContentLanguage() + ".gif";
                            FileUtils.copyFileFromAssets(
                                    BsApplication.getInstance().getAssets(),
                                    madeWithAssetName,
                                    new File(dir, madeWithAssetName));
                        }
                    }

                    // Scans both MIME types because this folder can mix PNG and gif stickers.
                    String[] arrayPaths = new String[filePaths.size()];
                    MediaScannerConnection.scanFile(context.getApplicationContext(),
                            filePaths.toArray(arrayPaths),
                            new String[]{"image/png", "image/gif"},
                            null);
                } else {
                    // Q+ branch: the asset format depends on the pack flag, and each sticker is
                    // inserted as its own MediaStore row.
                    String madeWithAssetName;
                    ContentValues values = new ContentValues();
                    ContentResolver resolver = context.getApplicationContext().getContentResolver();
                    // Static packs export only the PNG of each sticker, whatever gif names are
                    // stored.
                    if (!stickerPack.realmGet$isAnimated()) {
                        madeWithAssetName = "made_with_" + ToolsKt.getContentLanguage() + ".png";

                        // made with sticker
                        ContentValues valuesWithSticker = new ContentValues();
                        valuesWithSticker.put(MediaStore.Images.Media.DISPLAY_NAME, madeWithAssetName);
                        valuesWithSticker.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
                        valuesWithSticker.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + stickerPack.realmGet$name());

                        Uri uriWithSticker = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesWithSticker);
                        if (uriWithSticker != null) {
                            try {
                                OutputStream stream = resolver.openOutputStream(uriWithSticker);
                                if (stream != null) {
                                    FileUtils.copyFileFromAssets(
                                            BsApplication.getInstance().getAssets(),
                                            madeWithAssetName,
                                            stream);
                                }
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                        }

                        // Uses a fresh ContentValues for each row so keys from the previous insert
                        // are not carried over.
                        for (Sticker sticker : stickerPack.realmGet$stickers()) {
                            File srcFile = new File(dirSource, sticker.getFileNamePNG());
                            values = new ContentValues();
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, sticker.getFileNamePNG());
                            values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + stickerPack.realmGet$name());

                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (uri == null) {
                                continue;
                            }
                            try {
                                OutputStream stream = resolver.openOutputStream(uri);
                                if (stream != null) {
                                    FileUtils.copyFile(srcFile, stream);
                                }
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // On Q and later the animated asset is a webp, while the pre-Q branch
                        // copies a gif asset for the same case.
                        madeWithAssetName = "made_with_anim_live_" + ToolsKt.getContentLanguage() + ".webp";

                        // made with sticker
                        ContentValues valuesWithSticker = new ContentValues();
                        valuesWithSticker.put(MediaStore.Images.Media.DISPLAY_NAME, madeWithAssetName);
                        valuesWithSticker.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_WEBP);
                        valuesWithSticker.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + stickerPack.realmGet$name());

                        Uri uriWithSticker = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesWithSticker);
                        if (uriWithSticker != null) {
                            try {
                                OutputStream stream = resolver.openOutputStream(uriWithSticker);
                                if (stream != null) {
                                    FileUtils.copyFileFromAssets(
                                            BsApplication.getInstance().getAssets(),
                                            madeWithAssetName,
                                            stream);
                                }
                            } catch (Exception e) {
                                // Don't break the rest of the loop.
                                e.printStackTrace();
                            }
                        }

                        // Per sticker in an animated pack: the gif when it is named and exists,
                        // otherwise the PNG.
                        for (Sticker sticker : stickerPack.realmGet$stickers()) {
                            // An empty gif name goes straight to the PNG branch at the end.
                            if (!TextUtils.isEmpty(sticker.getFileNameGif())) {
                                File srcFileGif = new File(dirSource, sticker.getFileNameGif());

                                // The existence check avoids creating a MediaStore row that would
                                // have no source bytes to fill it.
                                if (srcFileGif.exists()) {
                                    values = new ContentValues();
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME, sticker.getFileNameGif());
                                    values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_GIF);
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + stickerPack.realmGet$name());

                                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    if (uri == null) {
                                        continue;
                                    }
                                    try {
                                        OutputStream stream = resolver.openOutputStream(uri);
                                        if (stream != null) {
                                            FileUtils.copyFile(srcFileGif, stream);
                                        }
                                    } catch (Exception e) {
                                        // Don't break the rest of the loop.
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A named but missing gif is exported as its PNG frame
                                    // instead.
                                    File srcFile = new File(dirSource, sticker.getFileNamePNG());
                                    ContentValues valuesFrame = new ContentValues();
                                    valuesFrame.put(MediaStore.Images.Media.DISPLAY_NAME, sticker.getFileNamePNG());
                                    valuesFrame.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
                                    valuesFrame.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + stickerPack.realmGet$name());

                                    Uri uriFrame = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesFrame);
                                    if (uriFrame == null) {
                                        continue;
                                    }
                                    try {
                                        OutputStream stream = resolver.openOutputStream(uriFrame);
                                        if (stream != null) {
                                            FileUtils.copyFile(srcFile, stream);
                                        }
                                    } catch (Exception e) {
                                        // Don't break the rest of the loop.
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Same PNG insert as the missing-gif case, for stickers that never
                                // had a gif name.
                                File srcFile = new File(dirSource, sticker.getFileNamePNG());
                                ContentValues valuesFrame = new ContentValues();
                                valuesFrame.put(MediaStore.Images.Media.DISPLAY_NAME, sticker.getFileNamePNG());
                                valuesFrame.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
                                valuesFrame.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stickers/" + stickerPack.realmGet$name());

                                Uri uriFrame = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesFrame);
                                if (uriFrame == null) {
                                    continue;
                                }
                                try {
                                    OutputStream stream = resolver.openOutputStream(uriFrame);
                                    if (stream != null) {
                                        FileUtils.copyFile(srcFile, stream);
                                    }
                                } catch (Exception e) {
                                    // Don't break the rest of the loop.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors outside the per-item catches, such as a Realm error or a failed pre-Q
                // copy, end the export with a fail callback.
                e.printStackTrace();
                sendExportFail(callback);
                return;
            }
            // Reached after both branches even if some MediaStore rows were skipped.
            sendExportSuccess(callback);
        });
    }

    /**
     * Needs a stored Telegram user id; without one, checkAndRequestUserId opens the bot chat and
     * this returns without queuing or calling back.
     */
    public static void addStickerPackToTelegram(Context context, String uuidOfPack, @Nullable ExportCallback callback) {
        String telegramUserID = checkAndRequestUserId(context);
        if (telegramUserID == null) {
            return;
        }

        // The upload itself runs in TelegramAddPackTask on the shared executor, after any exports
        // queued before it.
        Export.getInstance().addTask(new TelegramAddPackTask(uuidOfPack, telegramUserID, callback));
    }

    /**
     * Overload without a launcher, passed straight to WhatsAppUtils on the calling thread.
     */
    public static void addUsersStickerPackToWhatsApp(AppCompatActivity activity, String packId, String name) {
        WhatsAppUtils.addUsersStickerPackToWhatsApp(activity, packId, name);
    }

    /**
     * Builds the Telegram link for a webm pack the same way as for a prepared pack: "ios_", the id
     * with underscores for hyphens, then the fixed suffix.
     */
    public static void addWebmPackInTelegram(Activity parent, String packId) {
        String safePackId = "ios_" + packId.replaceAll("-", "_") + "_by_BestickyBot";
        try {
            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://addstickers?set=" + safePackId)));
        } catch (ActivityNotFoundException e) {
            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/addstickers/" + safePackId)));
        }
    }

    /**
     * Lazily creates the one shared instance, and with it the executor thread, on first use.
     */
    public static Export getInstance() {
        // The first check skips locking once the instance exists.
        if (sInstance == null) {
            // The second check inside the lock stops two threads that passed the first check from
            // each creating an executor.
            synchronized (Export.class) {
                if (sInstance == null) {
                    sInstance = new Export();
                }
            }
        }
        return sInstance;
    }

    /**
     * Accepts either a user pack id or a prepared id. A user pack is opened by its stored
     * telegram_id, and any other value is used as given.
     */
    public static void openPackInTelegram(Activity parent, String packOrPreparedId) {
        String safeId;
        // The Realm is opened on the calling thread and closed before the activity starts; only
        // the id string leaves the block.
        try (Realm realm = Realm.getDefaultInstance()) {
            StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", packOrPreparedId).findFirst();
            // A user pack found here supplies telegram_id; otherwise the argument itself becomes
            // the set prefix, with no "ios_" prefix or hyphen replacement.
            safeId = stickerPack != null
                    ? stickerPack.realmGet$telegram_id()
                    : packOrPreparedId;
        }

        try {
            // Only the fixed suffix is appended here, unlike the prepared-pack builders.
            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://addstickers?set=" + safeId + "_by_BestickyBot")));
        } catch (ActivityNotFoundException e) {
            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/addstickers/" + safeId + "_by_BestickyBot")));
        }
    }

    /**
     * Builds a zip of a prepared pack's sticker files and the made-with asset in the cache
     * directory. Hands its absolute path to the callback on the main thread.
     */
    public static void preparePreparedPackToSharing(Context context, String packId, @Nullable ExportCallback callback) {
        getInstance().addTask(() -> {
            boolean animated;
            String packName;
            // The file list and name are read while the Realm is open, so the zip is built after
            // it closes without touching Realm objects.
            ArrayList<File> fileList = new ArrayList<>();
            File dirSource = new File(context.getCacheDir(), "preparedPacks/");
            // If the pack is missing, the task returns inside the try, so the Realm is still
            // closed.
            try (Realm realm = Realm.getInstance(BsApplication.getConfigPrepared());) {
                PackPrepared packPrepared = realm
                        .where(PackPrepared.class)
                        .equalTo("id", packId)
                        .findFirst();
                if (packPrepared == null) {
                    sendExportFail(callback);
                    return;
                }

                // The animated flag is kept in a local so the asset choice below does not need the
                // closed Realm.
                if (packPrepared.realmGet$isAnimated()) {
                    animated = true;
                    for (StickerPrepared stickerPrepared : packPrepared.realmGet$stickers()) {
                        File file = new File(dirSource, stickerPrepared.realmGet$id() + "/" + stickerPrepared.realmGet$gif());
                        fileList.add(file);
                    }
                } else {
                    animated = false;
                    for (StickerPrepared stickerPrepared : packPrepared.realmGet$stickers()) {
                        File file = new File(dirSource, stickerPrepared.realmGet$id() + "/" + stickerPrepared.realmGet$image());
                        fileList.add(file);
                    }
                }

                // The archive is named after the readableId when one is set, for example "cats"
                // gives "cats.zip"; otherwise a fixed default name is used.
                if (!TextUtils.isEmpty(packPrepared.realmGet$readableId())) {
                    packName = packPrepared.realmGet$readableId() + ".zip";
                } else {
                    packName = "stiker_pack.zip";
                }
            }

            // создаем архив
            File fileZip = new File(context.getCacheDir(), packName);
            // Deleted first so ZipFile starts a new archive instead of adding entries to a zip
            // left from an earlier export.
            if (fileZip.exists()) {
                fileZip.delete();
            }
            ZipFile zipFile;
            try {
                // Entries are added through streams, so each name in the zip comes from the
                // parameters rather than the source path.
                zipFile = new ZipFile(fileZip);

                int i = 1;
                for (File fileSticker : fileList) { // add stickers to zip
                    ZipParameters parameters = new ZipParameters();
                    // STORE writes entries without compression.
                    parameters.setCompressionMethod(CompressionMethod.STORE);
                    // Numbers entries in pack order, matching the gallery names: the first sticker
                    // "a.png" becomes "01_a.png".
                    parameters.setFileNameInZip(String.format(Locale.US, "%02d_%s", i, fileSticker.getName()));

                    // Opening the stream is what detects a missing sticker file, since the File
                    // objects were built without checking.
                    try (InputStream inputStreamItem = new FileInputStream(fileSticker)) {
                        zipFile.addStream(inputStreamItem, parameters);
                    } catch (FileNotFoundException e) {
                        // The counter is not advanced for a skipped file, so the remaining entries
                        // keep consecutive numbers.
                        continue; // если нет файла стикера, то пропускаем, остальное добавляем
                    }
                    // For stickers A, B, C where B's file is missing, the entries are 01_A and
                    // 02_C.
                    ++i;
                }

                // The asset matches the pack type, a gif for animated packs and a png for static
                // ones, with no number prefix.
                String madeWithAssetName;
                if (animated) {
                    madeWithAssetName = "made_with_anim_" + ToolsKt.getContentLanguage() + ".gif";
                } else {
                    madeWithAssetName = "made_with_" + ToolsKt.getContentLanguage() + ".png";
                }
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(CompressionMethod.STORE);
                parameters.setFileNameInZip(madeWithAssetName);
                // A missing asset throws IOException, which fails the whole export even though the
                // stickers were already added.
                try (InputStream inputStreamItem = BsApplication.getInstance().getAssets().open(madeWithAssetName)) {
                    zipFile.addStream(inputStreamItem, parameters);
                }
            } catch (ZipException e) {
                e.printStackTrace();
                sendExportFail(callback);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                sendExportFail(callback);
                return;
            }
            // Only the path is passed on; the zip stays in the cache directory for the receiver to
            // read.
            sendFileForExport(callback, fileZip.getAbsolutePath());
        });
    }

    /**
     * Zips a user pack's stickers into a fixed-name archive in the cache directory. Each sticker
     * uses its existing gif, otherwise its PNG.
     */
    public static void prepareUserStickerPackToSharing(Context context, String uuidOfPack, @Nullable ExportCallback callback) {
        getInstance().addTask(() -> {
            // Sources are read from the pack's uuid folder in the files directory.
            File dirSource = new File(context.getFilesDir(), uuidOfPack);

            ArrayList<File> files = new ArrayList<>();
            try (Realm realm = Realm.getDefaultInstance();) {
                StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", uuidOfPack).findFirst();
                if (stickerPack == null) {
                    sendExportFail(callback);
                    return;
                }

                // стандартно добавляем все png файлы
                for (Sticker sticker : stickerPack.realmGet$stickers()) {
                    // The PNG is the fallback entry for every sticker.
                    File fileBlank = new File(dirSource, sticker.getFileNamePNG());
                    // An empty gif name gives null, so only stickers that name a gif are checked
                    // on disk.
                    File fileGif = TextUtils.isEmpty(sticker.getFileNameGif()) ? null : new File(dirSource, sticker.getFileNameGif());
                    // A gif that is named and present replaces the PNG, so each sticker adds
                    // exactly one file to the list.
                    if (fileGif != null && fileGif.exists()) {
                        // gif файлы заменят blank
                        files.add(fileGif);
                    } else {
                        files.add(fileBlank);
                    }
                }
            }

            // создаем архив
            File fileZip = new File(context.getCacheDir(), "stiker_pack.zip");
            // Every user pack shares this one name, so a new sharing task deletes and rebuilds the
            // archive from the previous one.
            if (fileZip.exists()) {
                fileZip.delete();
            }
            ZipFile zipFile;
            try {
                // add all files
                zipFile = new ZipFile(fileZip);

                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(CompressionMethod.STORE);
                // Adds all listed files in one call under their own file names with no number
                // prefix; any error from zip4j goes to the catches below.
                zipFile.addFiles(files, parameters);

                // Add made with sticker's png
                String madeWithAssetName = "made_with_" + ToolsKt.getContentLanguage() + ".png";
                // Separate parameters carry the asset's entry name; the asset is always the static
                // png, even for animated packs.
                ZipParameters parametersZip = new ZipParameters();
                parametersZip.setCompressionMethod(CompressionMethod.STORE);
                parametersZip.setFileNameInZip(madeWithAssetName);
                try (InputStream inputStreamItem = BsApplication.getInstance().getAssets().open(madeWithAssetName)) {
                    zipFile.addStream(inputStreamItem, parametersZip);
                }
            } catch (ZipException e) {
                e.printStackTrace();
                sendExportFail(callback);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                sendExportFail(callback);
                return;
            }
            sendFileForExport(callback, fileZip.getAbsolutePath());
        });
    }

    /**
     * Posts onExportFail to the main looper so UI code in the callback runs on the main thread; a
     * null callback makes the export silent.
     */
    public static void sendExportFail(@Nullable ExportCallback callback) {
        if (callback == null) {
            return;
        }
        // A new Handler is made per call, and any Looper works because it is bound to the main
        // looper explicitly.
        new Handler(Looper.getMainLooper()).post(callback::onExportFail);
    }

    public static void sendExportSuccess(@Nullable ExportCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(callback::onExportSuccess);
    }

    /**
     * Delivers the finished archive path on the main thread; with a null callback the zip is still
     * built but nobody is told.
     */
    public static void sendFileForExport(@Nullable ExportCallback callback, String zipPath) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onExportFilePrepared(zipPath));
    }

    /**
     * Queues any Runnable on the shared worker; Export's own tasks and TelegramAddPackTask go
     * through here.
     */
    public void addTask(Runnable callback) {
        // submit keeps any uncaught exception inside the returned Future, which is dropped here,
        // so a task must report failure through its own callback.
        executor.submit(callback);
    }

    /**
     * Overload that also hands WhatsAppUtils an ActivityResultLauncher to receive the result of
     * the add request.
     */
    public static void addUsersStickerPackToWhatsApp(AppCompatActivity activity, String packId,
                                                     String name, ActivityResultLauncher<Intent> launcher) {
        WhatsAppUtils.addUsersStickerPackToWhatsApp(activity, packId, name, launcher);
    }
}
