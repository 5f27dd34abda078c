/*
 * Provides the HTTP and zip helpers used by the network loader tasks. Each instance builds its own
 * OkHttpClient and a fixed User-Agent header, and both requests below use them. The network tasks
 * shown call loadDbCheckSum to read a small text checksum, then downloadFile to save a zip into
 * the cache, then unzipFile to pull one entry out of it. Most failure paths log through sendError
 * and then call sendCallbackError(false). That call fires the callback once and clears it, so any
 * error the calling task reports afterwards no longer reaches the callback.
 */
package com.pellano.besticky.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.UnzipParameters;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseLoadTask extends BaseTask {

    public final Headers headers;
    public final OkHttpClient client;

    /**
     * Every task gets a fresh client with its own pool, which keeps up to 5 idle connections for
     * 60 seconds each. The connect, write and read timeouts are 15, 10 and 20 seconds.
     */
    public BaseLoadTask() {
        ConnectionPool connectionPool = new ConnectionPool(5, 60, TimeUnit.SECONDS);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .connectionPool(connectionPool);

        client = builder.build();
        // This header set replaces any default headers on both requests below, so every call sends
        // the same fixed User-Agent.
        headers = new Headers.Builder()
                .set("User-Agent", "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                .build();
    }

    /**
     * Streams the body of a GET request into outFile. It returns true only when the status is 2xx,
     * the body was copied without an IOException and the file exists afterwards. On every false
     * return the error has already been logged and the callback has been notified.
     */
    public boolean downloadFile(@NonNull String fromUrl, @NonNull File outFile) {
        Request request = new Request.Builder()
                .url(com.pellano.besticky.utilities.ToolsKt.encodeUrl(fromUrl))
                .headers(headers)
                .build();
        Response response;
        try {
            // execute is synchronous and blocks the calling worker thread until headers arrive or
            // a timeout or connection error throws.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            sendError(ERROR_HTTP, "OkHttpClient IOException", request.url().toString(), null, e);
            sendCallbackError(false);
            return false;
        }
        if (response.isSuccessful()) {
            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                sendError(ERROR_HTTP, "OkHttpClient ERROR", request.url().toString(), "OkHttpClient: body is NULL", null);
                sendCallbackError(false);
                return false;
            } else {
                if (outFile.exists()) outFile.delete();
                try (BufferedInputStream buf = new BufferedInputStream(responseBody.byteStream());
                     OutputStream fileOutputStream = new FileOutputStream(outFile)) {
                    {
                        // Copies in 1024-byte chunks until read returns -1. For example, a
                        // 2500-byte body is written as 1024, 1024 and 452 bytes.
                        byte[] buffer = new byte[1024];
                        int len1;
                        while ((len1 = buf.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len1);
                        }
                        fileOutputStream.flush();
                    }
                } catch (FileNotFoundException e) {
                    // A partly written file is deleted so it cannot pass the exists check later or
                    // be mistaken for a complete download.
                    outFile.delete();
                    sendError(ERROR, "ERROR Downloading", fromUrl, "FileNotFoundException", e);
                    sendCallbackError(false);
                    return false;
                } catch (IOException e) {
                    outFile.delete();
                    sendError(ERROR, "ERROR Downloading", fromUrl, "IOException", e);
                    sendCallbackError(false);
                    return false;
                } finally {
                    // The body is closed on success and on failure, which releases the underlying
                    // connection.
                    responseBody.close();
                }
                if (!outFile.exists()) {
                    sendError(ERROR, "ERROR Downloading", fromUrl, "out file not exist", null);
                    sendCallbackError(false);
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            // A non-2xx status includes the response body text in the logged message.
            sendError(ERROR_HTTP, "OkHttpClient ERROR", request.url().toString(), "OkHttpClient: error " + response.code() + " body: " + ToolsKt.getBodyAsString(response), null);
            sendCallbackError(false);
            return false;
        }
    }

    /**
     * Extracts the single entry named zipInnerMeta into outFile's directory under outFile's own
     * name, so the name inside the archive need not match. For example, the template task writes
     * the entry BeStickStoragecloud.sqlite out as templates.sqlite in the cache.
     */
    public boolean unzipFile(@NonNull File zipFile, @NonNull String zipInnerMeta, @NonNull File outFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.extractFile(zipInnerMeta, outFile.getParent(), outFile.getName(), new UnzipParameters());
        } catch (ZipException e) {
            sendError(ERROR, "Content ERROR", "", "ZipException", e);
            sendCallbackError(false);
            return false;
        } catch (IOException e) {
            sendError(ERROR, "Content ERROR", "", "IOException", e);
            sendCallbackError(false);
            return false;
        }
        // Extraction that throws nothing but leaves no file is still treated as a failure, so
        // callers can rely on outFile existing when this returns true.
        if (!outFile.exists()) {
            sendError(ERROR, "Content ERROR", "", "out file not exist", null);
            sendCallbackError(false);
            return false;
        }
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    @Nullable
    public String loadDbCheckSum(@NonNull String fromUrl) {
        Request request = new Request.Builder()
                .url(com.pellano.besticky.utilities.ToolsKt.encodeUrl(fromUrl))
                .headers(headers)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            sendError(ERROR_HTTP, "OkHttpClient IOException", request.url().toString(), null, e);
            sendCallbackError(false);
            return null;
        }
        if (!response.isSuccessful()) {
            sendError(ERROR_HTTP, "OkHttpClient ERROR", request.url().toString(), "OkHttpClient: error " + response.code() + " body: " + ToolsKt.getBodyAsString(response), null);
            sendCallbackError(false);
            return null;
        }
        final ResponseBody responseBody = response.body();
        if (responseBody == null) {
            sendError(ERROR_HTTP, "OkHttpClient ERROR", request.url().toString(), "OkHttpClient: body is NULL", null);
            sendCallbackError(false);
            return null;
        } else {
            String res = null;
            try {
                res = responseBody.string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body is closed whether or not string() succeeded.
            responseBody.close();
            return res;
        }
    }
}
