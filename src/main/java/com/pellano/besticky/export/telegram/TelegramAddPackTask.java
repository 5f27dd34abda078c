/*
 * Uploads a locally stored sticker pack to Telegram as a sticker set through the Bot API, running
 * as a Runnable. run() loads the pack from Realm and clears any existing remote set under its
 * stored Telegram id. It then creates the set with the first sticker, adds each remaining sticker,
 * and finally appends a language-specific sticker from the assets. The movie flag picks WebM
 * uploads over PNG for every one of these steps. All requests are blocking OkHttp calls sharing
 * one client and one User-Agent header, and telegram_pack_id is shared state that the create
 * methods may replace and persist before the add methods read it. The outcome reaches the callback
 * on the main thread.
 */
package com.pellano.besticky.export.telegram;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.database.data.Sticker;
import com.pellano.besticky.database.data.StickerPack;
import com.pellano.besticky.export.ExportCallback;
import com.pellano.besticky.utilities.FileUtils;
import com.pellano.besticky.utilities.Sticker_toolsKt;
import com.pellano.besticky.utilities.ToolsKt;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance builds its own OkHttpClient and connection pool. telegram_pack_id is only assigned
 * inside run(), so the create and add methods rely on run() having set it before they build the
 * set name.
 */
public class TelegramAddPackTask implements Runnable{
    private final static String TOKEN = "YOUR_BOT_TOKEN";
    /**
     * Static, so it is shared by every instance. Request URLs are built as apiUrl + TOKEN +
     * "/methodName", with the token appended directly after this prefix.
     */
    private static String apiUrl = "https://api.telegram.org/bot";
    public final String pack_id;
    /**
     * Combined with the "_by_BestickyBot" suffix to form the remote set name. It is read from the
     * stored pack in run() and replaced with a generated id after each unsuccessful create
     * response.
     */
    public String telegram_pack_id;
    /**
     * Directory under the app's files dir named after pack_id; every sticker file uploaded for the
     * pack is resolved inside it.
     */
    public final String packDirPath;
    public final String user_id;
    public final ExportCallback callback;
    /**
     * Bound to the main looper, so export callbacks are delivered on the main thread whichever
     * thread executes run().
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final MediaType MEDIA_TYPE_PNG = MediaType.get("image/png");
    public final MediaType MEDIA_TYPE_WEBM = MediaType.get("image/webm");

    public final OkHttpClient client;
    public final Headers headers;

    /**
     * When true, every upload (create, add and the default asset sticker) sends WebM files as
     * webm_sticker; when false, PNG files as png_sticker.
     */
    public boolean movie;

    /**
     * Timeouts are 10 s for connect and write and 15 s for read. The pool keeps up to 5 idle
     * connections for 60 s, so the sequence of calls made by one run() can reuse connections.
     */
    public TelegramAddPackTask(String pack_id, String user_id, boolean movie, ExportCallback callback) {
        this.movie = movie;
        this.pack_id = pack_id;
        this.user_id = user_id;
        this.callback = callback;
        ConnectionPool connectionPool =
                new ConnectionPool(5, 60, TimeUnit.SECONDS);
        OkHttpClient.Builder builder =
                new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .connectionPool(connectionPool);

        client = builder.build();
        headers = new Headers.Builder()
                .set(
                        "User-Agent",
                        "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko)"
                                + " Version/4.0 Mobile Safari/534.30")
                .build();
        packDirPath = new File(BsApplication.getInstance().getFilesDir(), pack_id).getAbsolutePath();
    }

    /**
     * Same client, header and directory setup as the four-argument constructor, with movie fixed
     * to false so only the PNG path is used.
     */
    public TelegramAddPackTask(String pack_id, String user_id, ExportCallback callback) {
        this.pack_id = pack_id;
        this.user_id = user_id;
        this.callback = callback;
        this.movie = false;
        ConnectionPool connectionPool =
                new ConnectionPool(5, 60, TimeUnit.SECONDS);
        OkHttpClient.Builder builder =
                new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .connectionPool(connectionPool);

        client = builder.build();
        headers = new Headers.Builder()
                .set(
                        "User-Agent",
                        "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko)"
                                + " Version/4.0 Mobile Safari/534.30")
                .build();
        packDirPath = new File(BsApplication.getInstance().getFilesDir(), pack_id).getAbsolutePath();
    }

    /**
     * Changes the prefix for all instances, including ones already created, because apiUrl is
     * static. The new value must include everything that precedes the token in the URL.
     */
    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    /**
     * Reads a whole asset into memory and returns its bytes. It is used for both the PNG and the
     * WebM default stickers. The buffer starts at 320 * 288 = 92160 bytes and grows for larger
     * files. Returns null on any IOException, for example when no asset exists for the current
     * content language.
     */
    @Nullable
    public static byte[] pngInMemoryFromAssets(String fileName) {
        AssetManager assetManager = BsApplication.getInstance().getAssets();
        ByteArrayOutputStream buffer;
        try {
            InputStream inputStream = assetManager.open(fileName);
            buffer = new ByteArrayOutputStream(320 * 288);
            FileUtils.copyFile(inputStream, buffer);
            inputStream.close();
            buffer.flush();
            buffer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return buffer.toByteArray();
    }

    @Override
    public void run() {
        // This Realm instance belongs to the thread running run() and is closed in the finally
        // block. The create methods open their own instances for writing.
        Realm realm = Realm.getDefaultInstance();
        boolean first = true;
        try {
            StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", pack_id).findFirst();
            // A missing pack or a pack with no stickers fails immediately, before any network
            // request is made.
            if (stickerPack == null || stickerPack.realmGet$stickers().isEmpty()) {
                onFail();
                return;
            }
            this.telegram_pack_id = stickerPack.realmGet$telegram_id();
            // Deletes every sticker from an existing remote set with this name so that the upload
            // rebuilds it. Its return value is not checked, so the export continues whether the
            // set existed or not.
            removeStickerPackAndCheck(telegram_pack_id);

            // The first sticker creates the set, the rest are added to it
            for (Sticker sticker : stickerPack.realmGet$stickers()) {
                if (first) {
                    String res;
                    // A pack without a name gets the literal title "title" when the set is
                    // created.
                    if (stickerPack.realmGet$name() != null) {
                        res = stickerPack.realmGet$name();
                    } else {
                        res = "title";
                    }


                    // Any exception thrown while creating the set ends the export with onFail
                    // rather than escaping run().
                    try {
                        if (movie) {
                            boolean result = createNewStickerMovieSet(res, sticker);
                            if (!result) {
                                Log.e("TAG", "Unable create sticker pack");
                                onFail();
                                return;
                            }
                            Log.w("TAG", "PACK CREATED");
                        } else {
                            boolean result = createNewStickerSet(res, sticker);
                            if (!result) {
                                Log.e("TAG", "Unable create sticker pack");
                                onFail();
                                return;
                            }
                            Log.w("TAG", "PACK CREATED");
                        }
                    } catch (RuntimeException e) {
                        onFail();
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        onFail();
                        e.printStackTrace();
                        return;
                    }

                    // Cleared only after a successful create, so every later sticker goes through
                    // the add branch and uses the set name just created.
                    first = false;
                } else {
                    // A single failed add aborts the whole export. Stickers uploaded before it
                    // remain in the remote set.
                    if (movie) {
                        boolean result = addMovieStickerToSet(sticker);
                        if (!result) {
                            Log.e("TAG", "Unable add sticker to pack");
                            onFail();
                            return;
                        }
                    } else {
                        boolean result = addStickerToSet(sticker);
                        if (!result) {
                            Log.e("TAG", "Unable add sticker to pack");
                            onFail();
                            return;
                        }
                        Log.w("TAG", "STICKER ADDED CREATED");
                    }
                }

            }

            // The asset sticker is always appended after the user's stickers. A missing asset or a
            // failed upload counts as a failed export.
            if (!movie) {
                if (!addDefaultStickerToSet()) {
                    onFail();
                    return;
                }
            } else {
                if (!addDefaultMovieStickerToSet()) {
                    onFail();
                    return;
                }
            }

        } finally {
            // Runs on every path, including the early returns, so the Realm is closed before any
            // callback is posted.
            realm.close();
        }
        // Reached only when no failure path returned, because each of those paths returns after
        // calling onFail.
        onSuccess();
    }

    /**
     * Looks up the set named packId plus the suffix with getStickerSet, collects the file_id of
     * each sticker, then calls deleteStickerFromSet once per id. Returns false when the lookup
     * fails: I/O error, non-2xx status, empty body, "ok" false, or a JSON error. Once deletions
     * have been attempted it returns true, even if some of them failed. Example: a set with 3
     * stickers costs 1 GET plus 3 delete calls.
     */
    public final boolean removeStickerPackAndCheck(String packId) {
        Request deleteSticker = new Request.Builder()
                .headers(headers)
                .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/getStickerSet?name=" + packId + "_by_BestickyBot"))
                .build();

        Response response;
        try {
            response = client.newCall(deleteSticker).execute();
        } catch (IOException e) {
            // redact() drops the path and query from the logged URL, so the token embedded in the
            // path does not appear in the log.
            Log.e("_TAG_", "OkHttpClient IOException: url: " + deleteSticker.url().redact(), e);
            return false;
        }
        if (!response.isSuccessful()) {
            response.close();
            return false;
        }
        String bodyAsString = com.pellano.besticky.loader.ToolsKt.getBodyAsString(response);
        if (TextUtils.isEmpty(bodyAsString)) return false;
        JSONArray stickers_array;
        try {
            JSONObject jsonObject = new JSONObject(bodyAsString);
            // A 2xx response can still carry "ok": false in its JSON, and that case is treated as
            // a failed lookup.
            if (!jsonObject.getBoolean("ok")) return false;
            JSONObject result = jsonObject.getJSONObject("result");
            if (result == null) return false;
            stickers_array = result.getJSONArray("stickers");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (stickers_array == null) return false;
        int count = stickers_array.length();
        // The HashSet collapses repeated file ids, so each sticker is deleted only once.
        HashSet<String> ids = new HashSet<>(count);
        // A malformed entry is logged and skipped; it does not abort collecting the remaining ids.
        for (int i = 0; i < count; i++) {
            try {
                JSONObject jsonObject = stickers_array.getJSONObject(i);
                if (jsonObject == null) continue;
                String file_id = jsonObject.getString("file_id");
                if (file_id == null) continue;
                ids.add(file_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Deletions are independent of each other. An I/O error skips to the next id, and a
        // non-2xx status is only logged.
        for (String id : ids) {
            Request deleteStickerResponse = new Request.Builder()
                    .headers(headers)
                    .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/deleteStickerFromSet?sticker=" + id))
                    .build();

            Response deleteResponse;
            try {
                deleteResponse = client.newCall(deleteStickerResponse).execute();
            } catch (IOException e) {
                Log.e("_TAG_", "OkHttpClient IOException: url: " + deleteStickerResponse.url().redact(), e);
                continue;
            }
            if (!deleteResponse.isSuccessful()) {
                Log.e("_TAG_", "OkHttpClient ERROR: url: " + deleteStickerResponse.url().redact() + " error code: " + deleteResponse.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(deleteResponse));
            }
            deleteResponse.close();
        }
        return true;
    }

    /**
     * Creates the set on the Bot API with this sticker as its first entry. Returns true once a
     * response is successful and the id is saved. Returns false after three failed
     * attempts, unsuccessful responses or I/O errors.
     */
    public final boolean createNewStickerSet(String name, Sticker sticker) {
        // Counts failed attempts. The do-while makes at least one attempt and stops after the
        // third failure: fail, num=1; fail, num=2; fail, num=3, and the method returns false.
        int num = 0;
        do {
            // The body is rebuilt on every attempt because the name field depends on
            // telegram_pack_id, which a failed response replaces. An empty emoji falls back to a
            // default so the field is never empty.
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("png_sticker", sticker.getFileNamePNG(),
                            RequestBody.create(
                                    new File(packDirPath, sticker.getFileNamePNG()),
                                    MEDIA_TYPE_PNG))
                    .addFormDataPart("user_id", user_id)
                    .addFormDataPart("name", telegram_pack_id + "_by_BestickyBot")
                    .addFormDataPart("title", name)
                    .addFormDataPart("emojis", TextUtils.isEmpty(sticker.realmGet$emoji()) ? "☺️" : sticker.realmGet$emoji())
                    .addFormDataPart("is_animated", "False")
                    .build();

            Request createNewSet = new Request.Builder()
                    .headers(headers)
                    .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/createNewStickerSet"))
                    .post(multipartBody)
                    .build();

            try {
                Response response = client.newCall(createNewSet).execute();

                // After an unsuccessful status, the next attempt uses a freshly generated id and
                // therefore a different set name. An IOException, in contrast, retries with the
                // same name.
                if (!response.isSuccessful()) {
                    num++;
                    Log.e("_TAG_", "createNewStickerSet: response error: " + response.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(response));
                    this.telegram_pack_id = Sticker_toolsKt.generatePackId();
                    continue;
                }
                response.close();
                // The Telegram id is written back to the stored pack whenever it differs from the
                // local pack_id. A later export then reads it in run() and looks up and clears
                // this same remote set.
                if (!pack_id.equals(telegram_pack_id)) {
                    // Opens a separate Realm instance, closed by try-with-resources; the write
                    // must happen inside a transaction.
                    try (Realm realm = Realm.getDefaultInstance()) {
                        StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", pack_id).findFirst();
                        if (stickerPack != null) {
                            realm.beginTransaction();
                            stickerPack.realmSet$telegram_id(telegram_pack_id);
                            realm.commitTransaction();
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                num++;
                e.printStackTrace();
            }
        } while (num < 3);

        return false;
    }

    /**
     * Same retry, regenerate and persist logic as createNewStickerSet. It uploads getFileName() +
     * ".webm" from packDirPath as webm_sticker and sends no is_animated field.
     */
    public final boolean createNewStickerMovieSet(String name, Sticker sticker) {
        int num = 0;
        do {
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("webm_sticker", sticker.getFileName() + ".webm",
                            RequestBody.create(
                                    new File(packDirPath, sticker.getFileName() + ".webm"),
                                    MEDIA_TYPE_WEBM))
                    .addFormDataPart("user_id", user_id)
                    .addFormDataPart("name", telegram_pack_id + "_by_BestickyBot")
                    .addFormDataPart("title", name)
                    .addFormDataPart("emojis", TextUtils.isEmpty(sticker.realmGet$emoji()) ? "☺️" : sticker.realmGet$emoji())
                    .build();

            Request createNewSet = new Request.Builder()
                    .headers(headers)
                    .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/createNewStickerSet"))
                    .post(multipartBody)
                    .build();

            try {
                Response response = client.newCall(createNewSet).execute();

                if (!response.isSuccessful()) {
                    num++;
                    Log.e("_TAG_", "createNewStickerSet: response error: " + response.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(response));
                    this.telegram_pack_id = Sticker_toolsKt.generatePackId();
                    continue;
                }
                response.close();
                if (!pack_id.equals(telegram_pack_id)) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        StickerPack stickerPack = realm.where(StickerPack.class).equalTo("id", pack_id).findFirst();
                        if (stickerPack != null) {
                            realm.beginTransaction();
                            stickerPack.realmSet$telegram_id(telegram_pack_id);
                            realm.commitTransaction();
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                num++;
                e.printStackTrace();
            }
        } while (num < 3);

        return false;
    }

    /**
     * Makes one attempt with no retry and adds a PNG to the set named by the current
     * telegram_pack_id. Returns true only on a 2xx status; any other status or an IOException
     * gives false. Its emoji fallback differs from the one used at creation.
     */
    public final boolean addStickerToSet(Sticker sticker) {
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("png_sticker", sticker.getFileNamePNG(),
                        RequestBody.create(
                                new File(packDirPath, sticker.getFileNamePNG()),
                                MEDIA_TYPE_PNG))
                .addFormDataPart("user_id", user_id)
                .addFormDataPart("name", telegram_pack_id + "_by_BestickyBot")
                .addFormDataPart("emojis", TextUtils.isEmpty(sticker.realmGet$emoji()) ? "😀" : sticker.realmGet$emoji())
                .addFormDataPart("is_animated", "False")
                .build();

        Request addStickerToSetRequest = new Request.Builder()
                .headers(headers)
                .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/addStickerToSet"))
                .post(multipartBody)
                .build();

        try {
            Response response = client.newCall(addStickerToSetRequest).execute();

            if (!response.isSuccessful()) {
                Log.e("_TAG_", "addStickerToSet: response error: " + response.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(response));
                return false;
            }

            response.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the asset name from the content language; for example, a language of en gives
     * made_with_anim_en.webm. The asset is read fully into memory, and the method returns false
     * without any request if it cannot be read.
     */
    public final boolean addDefaultMovieStickerToSet() {
        String fileName = "made_with_anim_" + ToolsKt.getContentLanguage() + ".webm";
        byte[] bytes = pngInMemoryFromAssets(fileName);
        if (bytes == null) return false;

        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("webm_sticker", fileName,
                        RequestBody.create(
                                bytes,
                                MEDIA_TYPE_WEBM))
                .addFormDataPart("user_id", user_id)
                .addFormDataPart("name", telegram_pack_id + "_by_BestickyBot")
                .addFormDataPart("emojis","😀")
                .build();

        Request addStickerToSetRequest = new Request.Builder()
                .headers(headers)
                .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/addStickerToSet"))
                .post(multipartBody)
                .build();

        try {
            Response response = client.newCall(addStickerToSetRequest).execute();

            if (!response.isSuccessful()) {
                Log.e("_TAG_", "addDefaultStickerToSet: response error: " + response.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(response));
                return false;
            }

            response.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * PNG counterpart of addDefaultMovieStickerToSet: a language of en selects made_with_en.png,
     * and a missing asset gives false before any request is made.
     */
    public final boolean addDefaultStickerToSet() {
        String fileName = "made_with_" + ToolsKt.getContentLanguage() + ".png";
        byte[] bytes = pngInMemoryFromAssets(fileName);
        if (bytes == null) return false;

        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("png_sticker", fileName,
                        RequestBody.create(
                                bytes,
                                MEDIA_TYPE_PNG))
                .addFormDataPart("user_id", user_id)
                .addFormDataPart("name", telegram_pack_id + "_by_BestickyBot")
                .addFormDataPart("emojis","😀")
                .addFormDataPart("is_animated", "False")
                .build();

        Request addStickerToSetRequest = new Request.Builder()
                .headers(headers)
                .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/addStickerToSet"))
                .post(multipartBody)
                .build();

        try {
            Response response = client.newCall(addStickerToSetRequest).execute();

            if (!response.isSuccessful()) {
                Log.e("_TAG_", "addDefaultStickerToSet: response error: " + response.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(response));
                return false;
            }

            response.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes one attempt and adds the sticker's WebM file from packDirPath. Returns false on a
     * non-2xx status or an IOException.
     */
    public final boolean addMovieStickerToSet(Sticker sticker) {
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("webm_sticker", sticker.getFileName() + ".webm",
                        RequestBody.create(
                                new File(packDirPath, sticker.getFileName() + ".webm"),
                                MEDIA_TYPE_WEBM))
                .addFormDataPart("user_id", user_id)
                .addFormDataPart("name", telegram_pack_id + "_by_BestickyBot")
                .addFormDataPart("emojis", TextUtils.isEmpty(sticker.realmGet$emoji()) ? "😀" : sticker.realmGet$emoji())
                .build();

        Request addStickerToSetRequest = new Request.Builder()
                .headers(headers)
                .url(ToolsKt.encodeUrl(apiUrl + TOKEN + "/addStickerToSet"))
                .post(multipartBody)
                .build();

        try {
            Response response = client.newCall(addStickerToSetRequest).execute();

            if (!response.isSuccessful()) {
                Log.e("_TAG_", "addStickerToSet: response error: " + response.code() + " body: " + com.pellano.besticky.loader.ToolsKt.getBodyAsString(response));
                return false;
            }

            response.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns quietly when no callback was given. Otherwise the call is posted, so onExportFail
     * runs later on the main thread, after run() may already have returned.
     */
    public final void onFail() {
        if (callback == null) return;
        uiHandler.post(() -> {
            if (callback != null) callback.onExportFail();
        });
    }

    /**
     * Mirrors onFail: it posts onExportSuccess to the main thread and does nothing when callback
     * is null.
     */
    public final void onSuccess() {
        if (callback == null) return;
        uiHandler.post(() -> {
            if (callback != null) callback.onExportSuccess();
        });
    }
}
