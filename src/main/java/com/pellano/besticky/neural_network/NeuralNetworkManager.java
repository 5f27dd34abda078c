/*
 * Cuts a person or object out of a photo using a segmentation mask from a TensorFlow graph loaded
 * from the app's assets. processBitmap hands each job to a 14-thread pool. There
 * processBitmapInt_assets_noFace builds a 513×513 mask with createMaskBitmap_3 and combines mask
 * and photo in maskOverlayBitmap. It then posts the NnImage, or any thrown error, to the callback
 * on the main thread. The three mask builders pack pixels the same way but differ in input size,
 * node names and how the network output becomes alpha. Each call loads and closes its own graph,
 * so concurrent jobs share no inference state.
 */
package com.pellano.besticky.neural_network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.database.data.FacePose;
import com.pellano.besticky.render.RenderOld;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class NeuralNetworkManager {
    /**
     * Node names for the graph used by createMaskBitmap; the other two builders use "Input" and
     * "Output" instead.
     */
    public static final String INPUT_NODE = "input_7";
    public static final String OUTPUT_NODE = "multiply_7/mul_3";
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs processBitmap jobs, so up to 14 images can be segmented at once, each with its own
     * graph and buffers.
     */
    public final ExecutorService executorPool = Executors.newFixedThreadPool(14);

    public TensorFlowInferenceInterface inferenceInterface;

    /**
     * Copied into every NnImage built by processBitmapInt_assets_noFace; volatile so the pool
     * threads see the latest value written elsewhere.
     */
    public volatile FacePose facePose = null;

    public interface Callback {
        void onFailure(@Nullable String message, @Nullable Throwable throwable);

        void onSuccess(@NonNull NnImage image);
    }

    /**
     * Scales the source to 256×256 and feeds its RGB channels as floats in 0..1 to the graph in
     * targetFilename. It turns each output value into the alpha of an ALPHA_8 mask and passes that
     * mask to RenderOld.cleanMask before returning it.
     */
    public static Bitmap createMaskBitmap(Bitmap source, String targetFilename) {
        System.gc();
        Bitmap innerScaledBitmap = Bitmap.createScaledBitmap(source,
                256,
                256,
                true);
        int[] intValues = new int[256 * 256];
        float output[] = new float[256 * 256];
        float floatValues[] = new float[256 * 256 * 3];
        innerScaledBitmap.getPixels(intValues, 0, 256, 0, 0, 256, 256);
        // Pixels are packed row by row, three floats each, matching the 1×256×256×3 feed shape.
        // For example, 0xFF336699 becomes 0.2, 0.4, 0.6, and the alpha byte is dropped.
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            floatValues[i * 3] = ((val >> 16) & 0xFF) / 255.0f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
        }

        // createScaledBitmap returns the source itself when it already has the target size, so
        // only a new copy is recycled.
        if (innerScaledBitmap != source) innerScaledBitmap.recycle();

        // init the network
        TensorFlowInferenceInterface inferenceInterface = new TensorFlowInferenceInterface(BsApplication.context().getAssets(), targetFilename);
        // feed the network
        inferenceInterface.feed(INPUT_NODE, floatValues, 1, 256, 256, 3);
        // get the mask
        inferenceInterface.run(new String[]{OUTPUT_NODE}, false);
        inferenceInterface.fetch(OUTPUT_NODE, output);


        for (int i = 0; i < intValues.length; ++i) {
            // Each output value is scaled to 0..255 and moved into the top byte, the only one an
            // ALPHA_8 bitmap keeps: 0.5 gives (int)127.5 = 127, so alpha 127.
            intValues[i] = ((int) (output[i] * 255)) << 24;
        }

        inferenceInterface.close();

        Bitmap maskBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ALPHA_8);
        maskBitmap.setPixels(intValues, 0, 256,
                0, 0,
                256, 256);

        RenderOld.cleanMask(maskBitmap);
        System.gc();
        return maskBitmap;
    }

    /**
     * Same packing as createMaskBitmap, but with "Input"/"Output" nodes and an integer output read
     * as one label per pixel. There is no cleanMask step.
     */
    public static Bitmap createMaskBitmap_2(@NonNull final Context context, Bitmap source, String targetFilename) {
        Bitmap innerScaledBitmap = Bitmap.createScaledBitmap(source,
                256,
                256,
                true);
        int[] intValues = new int[256 * 256];
        float floatValues[] = new float[256 * 256 * 3];
        int output[] = new int[256 * 256];
        innerScaledBitmap.getPixels(intValues, 0, 256, 0, 0, 256, 256);
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            floatValues[i * 3] = ((val >> 16) & 0xFF) / 255.0f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
        }

        if (innerScaledBitmap != source) innerScaledBitmap.recycle();

        // init the network
        TensorFlowInferenceInterface inferenceInterface = new TensorFlowInferenceInterface(context.getApplicationContext().getAssets(), targetFilename);
        // feed the network
        inferenceInterface.feed("Input", floatValues, 1, 256, 256, 3);
        // get the mask
        inferenceInterface.run(new String[]{"Output"}, false);
        inferenceInterface.fetch("Output", output);

        for (int i = 0; i < intValues.length; ++i) {
            // Any nonzero label becomes fully opaque and zero fully transparent, giving a hard
            // two-level mask.
            intValues[i] = output[i] == 0 ? 0 : 0xFF000000;
        }

        inferenceInterface.close();

        Bitmap maskBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ALPHA_8);
        maskBitmap.setPixels(intValues, 0, 256,
                0, 0,
                256, 256);

        return maskBitmap;
    }

    /**
     * 513×513 variant used by processBitmapInt_assets_noFace. Its feed buffer holds 513·513·3 =
     * 789,507 floats.
     */
    public static Bitmap createMaskBitmap_3(@NonNull final Context context, Bitmap source, String targetFilename) {
        Bitmap innerScaledBitmap = Bitmap.createScaledBitmap(source,
                513,
                513,
                true);
        int[] intValues = new int[513 * 513];
        float floatValues[] = new float[513 * 513 * 3];
        int output[] = new int[513 * 513];
        innerScaledBitmap.getPixels(intValues, 0, 513, 0, 0, 513, 513);
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            floatValues[i * 3] = ((val >> 16) & 0xFF) / 255.0f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
        }

        if (innerScaledBitmap != source) innerScaledBitmap.recycle();

        // init the network
        TensorFlowInferenceInterface inferenceInterface = new TensorFlowInferenceInterface(context.getApplicationContext().getAssets(), targetFilename);
        // feed the network
        inferenceInterface.feed("Input", floatValues, 1, 513, 513, 3);
        // get the mask
        inferenceInterface.run(new String[]{"Output"}, false);
        inferenceInterface.fetch("Output", output);

        for (int i = 0; i < intValues.length; ++i) {
            // A label of 0 gives a transparent pixel, and a label of 1 gives 0xFF000000, alpha
            // 255.
            intValues[i] = output[i] * 0xFF000000;
        }

        inferenceInterface.close();

        Bitmap maskBitmap = Bitmap.createBitmap(513, 513, Bitmap.Config.ALPHA_8);
        maskBitmap.setPixels(intValues, 0, 513,
                0, 0,
                513, 513);

        return maskBitmap;
    }

    /**
     * A null array is ignored; otherwise each row is zeroed in place in the caller's array.
     */
    public static void fillZeroes(int[][] array) {
        if (array == null) return;
        for (int[] row : array) {
            Arrays.fill(row, 0);
        }
    }

    /**
     * Scales texture to the mask's size and draws it with a paint whose shader samples mask, which
     * is first redrawn through matrix when matrix is not the identity. When texture is ALPHA_8, as
     * the masks built here are, its opaque pixels take the shader's colours. The result therefore
     * shows mask's colours where texture is opaque.
     */
    public static Bitmap maskOverlayBitmap(Bitmap texture, Bitmap mask, Matrix matrix) {
        // bring texture to the same size as mask
        Bitmap scaledTexture = Bitmap.createScaledBitmap(texture, mask.getWidth(), mask.getHeight(), true);

        // apply the matrix to the mask when it is not the identity
        Bitmap finalTexture;
        if (!matrix.isIdentity()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            finalTexture = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalTexture);
            canvas.drawBitmap(mask, matrix, paint);
        } else {
            finalTexture = mask;
        }

        BitmapShader shader = new BitmapShader(finalTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        Bitmap resultBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(scaledTexture, 0, 0, paint);

        // Only the temporary scaled copy is recycled; the caller's texture and mask are left for
        // the caller.
        if (scaledTexture != texture) scaledTexture.recycle();

        return resultBitmap;
    }

    /**
     * Returns at once. Any Throwable from the job, including OutOfMemoryError, goes to onFailure,
     * and the null check is needed because returnFailure does not check callback.
     */
    public void processBitmap(@NonNull final Context context, @NonNull final Bitmap image, @Nullable final Callback callback) {
        executorPool.submit(() -> {
            try {
                processBitmapInt_assets_noFace(context, image, callback);
            } catch (Throwable t) {
                if (callback != null) returnFailure(t.getMessage(), t, callback);
            }
        });
    }

    /**
     * Takes ownership of image, which is recycled at the end. The mask goes in as texture and the
     * photo as mask, so the result has the photo's size and its colours inside the segmented area.
     */
    public final void processBitmapInt_assets_noFace(@NonNull Context context, @NonNull Bitmap image, @Nullable Callback callback) {
        Thread.currentThread().setName("nn_processing");
        System.currentTimeMillis();

        Bitmap maskBitmap = createMaskBitmap_3(context, image, "deeplab_v3_plus_mnv2_decoder_513.pb");
        Bitmap result = maskOverlayBitmap(maskBitmap, image, new Matrix());
        if (maskBitmap != null)
            maskBitmap.recycle();

        // result is a separate bitmap from maskOverlayBitmap, so onSuccess still gets valid pixels
        // after image is recycled below.
        returnSuccess(new NnImage(result, facePose), callback);
        image.recycle();
    }

    /**
     * Return exception (onFailure) on the main thread.
     *
     * @param message   Exception description
     * @param throwable Original exception
     * @param callback  Callback interface to send result back
     */
    public final void returnFailure(@Nullable String message, @Nullable Throwable throwable, Callback callback) {
        // Posting to the main looper lets UI code use the result directly; callback must be
        // non-null here.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> callback.onFailure(message, throwable));
    }

    /**
     * Return image (onSuccess) on the main thread.
     *
     * @param nnImage  the data model, containing the result image and the face pose
     * @param callback Callback interface to send result back
     */
    public final void returnSuccess(@NonNull NnImage nnImage, Callback callback) {
        // A null callback drops the result silently.
        if (callback == null) return;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> callback.onSuccess(nnImage));
    }
}
