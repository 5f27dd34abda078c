/*
 * Builds sticker images from a user photo and a sticker template stored in Realm, and writes
 * finished stickers to the app's files directory. A lazily created singleton holds the shared
 * state: the source photo and its matrices, the segmentation mask, masked photo and face pose
 * produced by the neural networks, the ordered draw layers and the editable sticker. Public entry
 * points queue RenderTask subclasses on a single-thread executor. Each task first settles its
 * source bitmap, then starts NeuralNetworkTask and FaceDetectTask on a four-thread pool and blocks
 * on a CountDownLatch before reading the fields those workers wrote. Outcomes reach the main
 * thread through OnRenderCallback while currentState records progress, and static helpers flatten,
 * border, crop and encode the results as WebP, PNG, GIF or animated WebP.
 */
package com.pellano.besticky.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pellano.besticky.BsApplication;
import com.pellano.besticky.R;
import com.pellano.besticky.ScriptC_blend;
import com.pellano.besticky.ScriptC_border;
import com.pellano.besticky.ScriptC_extract_alpha;
import com.pellano.besticky.ScriptC_mask_cleaner;
import com.pellano.besticky.ScriptC_shadow_border;
import com.pellano.besticky.database.data.FacePose;
import com.pellano.besticky.database.data.Layer;
import com.pellano.besticky.database.data.Position;
import com.pellano.besticky.database.data.StickerTemplate;
import com.pellano.besticky.neural_network.ImageSegmentationModelExecutor;
import com.pellano.besticky.neural_network.ModelExecutionResult;
import com.pellano.besticky.neural_network.NeuralNetworkManager;
import com.pellano.besticky.neural_network.NnImage;
import com.pellano.besticky.render.layers.DrawLayer;
import com.pellano.besticky.render.layers.MaskLayer;
import com.pellano.besticky.ui.screen_create_sticker.preview.PreviewManager;
import com.pellano.besticky.utilities.BitmapUtils;
import com.pellano.besticky.utilities.Utilities;
import com.github.penfeizhou.animation.awebpencoder.WebPEncoder;
import com.github.penfeizhou.animation.loader.FileLoader;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RenderOld {
    /**
     * currentState becomes IN_PROCESS when a task's run begins, then SUCCESS, ERROR or
     * ERROR_NO_FACE through the send methods; UNDEFINED comes back through resetState and reset,
     * and setState can store any value.
     */
    public enum StateType {UNDEFINED, IN_PROCESS, SUCCESS, ERROR_NO_FACE, ERROR}
    /**
     * Side length of the template coordinate space: setViewSize derives scaleToView as viewSize /
     * 568, so template eye positions and layer matrices scale into view pixels; a 284 px view
     * gives a factor of 0.5.
     */
    public static final int defSize = 568;
    /**
     * Shared RenderScript context for the kernels in this class, created in the static
     * initializer; if creation throws, the exception is dropped and rs stays null.
     */
    public static RenderScript rs;
    /**
     * Kernel used only by cleanMask.
     */
    public static final ScriptC_mask_cleaner maskCleaner;
    /**
     * matrixStickerFrame and cropRect are computed by saveStickerFrame only while they are null,
     * so every later frame reuses the crop and fit of the first frame until something sets them
     * back to null.
     */
    public static Matrix matrixStickerFrame = null;
    public static RectF cropRect = null;
    /**
     * Anti-aliased, bitmap-filtering paint shared by both makeBorder overloads for all of their
     * draws.
     */
    public static final Paint makeBorderPaint;

    /**
     * Scripts used by the single-argument makeBorder; they keep per-call settings such as blur
     * radius, input allocation and border color, so each pass sets them again right before
     * running.
     */
    public static ScriptIntrinsicBlur scriptBlur;
    public static ScriptC_border scriptBorder;
    public static ScriptC_shadow_border shadowBorder;
    public static ScriptC_blend scriptBlend;
    public static ScriptC_extract_alpha extractAlpha;
    /**
     * Reusable matrices and canvases for the makeBorder overloads; both overloads reset
     * makeBorderMatrix before setting its translation, and the PreviewManager overload also resets
     * resultMatrix before use.
     */
    public static Matrix makeBorderMatrix, resultMatrix;
    public static Canvas canvasinput, canvasResult;
    public static Bitmap cachedBitmap;

    /**
     * Runs render tasks one at a time in submission order, so a second createMask or
     * createEditableSticker waits until the running task returns.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the neural-network and face-detection workers in parallel while the submitting task
     * blocks on their shared latch.
     */
    public final ExecutorService executorPool = Executors.newFixedThreadPool(4);
    /**
     * Side in pixels of every layer, preview and editable-sticker bitmap; the constructor reads it
     * from a dimension resource but leaves scaleToView at 0, which only setViewSize, also called
     * from reset, computes.
     */
    public volatile int viewSize;
    public volatile float scaleToView;
    /**
     * Masked photo and face pose packaged by CreatingStickerTask; reset recycles its image and
     * clears it.
     */
    public volatile NnImage sourceImage;
    /**
     * paintShaderLayer gets a new BitmapShader each time a template mask is applied to the face
     * layer; paintSticker draws the layers in onDraw.
     */
    public final Paint paintLayer, paintShaderLayer, paintSticker;

    /**
     * Current photo; replacing it recycles the previous bitmap, so callers must not keep drawing
     * an older photo after handing over a new one.
     */
    public volatile Bitmap sourceBitmap;
    /**
     * Transform of the photo into its sticker placement, applied before the masked photo is built
     * in the flattened task and before the editable photo is scaled to the view; reset returns it
     * to identity.
     */
    public final Matrix sourceBitmapMatrix;
    /**
     * Extra transform appended after the base scale when the template has no face layer.
     */
    public final Matrix sourceLayerMatrix;
    /**
     * nnMaskBitmap, nnFacePose and nnBitmap are written on pool threads by NeuralNetworkTask and
     * FaceDetectTask and read by the task thread after the latch releases; each worker first
     * clears its fields, so a failed run leaves null rather than a stale result.
     */
    public volatile Bitmap nnMaskBitmap;
    public volatile FacePose nnFacePose;
    public volatile Bitmap nnBitmap;
    /**
     * Layers drawn in list order by onDraw, index 0 at the bottom; copy-on-write lets onDraw
     * iterate a snapshot while a task clears and refills the list on the executor thread.
     */
    public final CopyOnWriteArrayList<DrawLayer> drawLayers;
    /**
     * Layers appended on top of the template layers at the end of CreatingStickerTask; reset
     * recycles their bitmaps and empties the list.
     */
    public final ArrayList<DrawLayer> stickerLayers;
    public StateType currentState;
    /**
     * Optional crop handed to maskOverlayBitmap together with the mask; null when no manual crop
     * is set.
     */
    public RectF manualCropRect;
    /**
     * Last bordered preview; getPreview builds it lazily and reset recycles it.
     */
    public Bitmap previewBitmap;
    /**
     * Receives photo, mask, background, foreground, matrix and anchor from
     * CreatingEditableStickerTask and is read back by saveEditableSticker.
     */
    public final EditableSticker editableSticker;

    /**
     * Border settings passed to makeBorder by the preview and save methods; reset restores white
     * and 7.
     */
    public int borderColor;
    public int borderSize;

    /**
     * Double-checked locking: the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static volatile RenderOld sInstance = null;
    public static RenderOld getInstance() {
        if (sInstance == null) {
            synchronized (RenderOld.class) {
                if (sInstance == null)
                    sInstance = new RenderOld();
            }
        }
        return sInstance;
    }

    static {
        // Runs once when the class loads, before any instance exists, so every script created
        // below is bound to whatever context this produced.
        try {
            rs = getAppRsContext();
        } catch (Exception e) {
            // ignore
        }

        maskCleaner = new ScriptC_mask_cleaner(rs);
        matrixStickerFrame = null;
        cropRect = null;
        makeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8(rs));
        scriptBorder = new ScriptC_border(rs);
        shadowBorder = new ScriptC_shadow_border(rs);
        scriptBlend = new ScriptC_blend(rs);
        extractAlpha = new ScriptC_extract_alpha(rs);
        makeBorderMatrix = new Matrix();
        resultMatrix = new Matrix();
        canvasinput = new Canvas();
        canvasResult = new Canvas();
        cachedBitmap = null;
    }

    public RenderOld() {
        viewSize = BsApplication.context().getResources().getDimensionPixelSize(R.dimen.render_view_size);

        paintLayer = new Paint();
        paintLayer.setAntiAlias(true);
        paintLayer.setFilterBitmap(true);

        paintShaderLayer = new Paint();
        paintShaderLayer.setAntiAlias(true);
        paintShaderLayer.setFilterBitmap(true);

        paintSticker = new Paint();
        paintSticker.setAntiAlias(true);
        paintSticker.setFilterBitmap(true);

        sourceBitmap = null;
        sourceBitmapMatrix = new Matrix();
        sourceLayerMatrix = new Matrix();
        nnMaskBitmap = null;
        nnFacePose = null;
        nnBitmap = null;

        drawLayers = new CopyOnWriteArrayList<>();
        stickerLayers = new ArrayList<>();
        currentState = StateType.UNDEFINED;
        manualCropRect = null;
        previewBitmap = null;
        editableSticker = new EditableSticker();

        borderColor = Color.WHITE;
        borderSize = 7;

        // Logs the device's maximum texture size for diagnostics; the value is not stored.
        Log.d("_TAG_", "getMaxTextureSize: " + Utilities.getMaxTextureSize());
    }

    public StateType getState() {
        return currentState;
    }

    public void resetState() {
        currentState = StateType.UNDEFINED;
    }

    public void setState(@NonNull StateType state) {
        currentState = state;
    }

    /// Size
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public int getViewSize() {
        return viewSize;
    }

    public void setViewSize(int size) {
        this.viewSize = size;
        // Keeps scaleToView in step with the view size; for viewSize 568 the factor is 1.0 and for
        // 1136 it is 2.0.
        scaleToView = this.viewSize / (float) defSize;
    }

    /// Layers
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public CopyOnWriteArrayList<DrawLayer> getDrawLayers() {
        return drawLayers;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        // Any layer or caller still holding the previous photo must not draw it after this,
        // because it is recycled here.
        if (this.sourceBitmap != null)
            this.sourceBitmap.recycle();
        this.sourceBitmap = sourceBitmap;
    }

    public Matrix getSourceBitmapMatrix() {
        return sourceBitmapMatrix;
    }

    public Matrix getSourceLayerMatrix() {
        return sourceLayerMatrix;
    }

    /// Mask
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public void createMask(@Nullable Bitmap srcBitmap, @Nullable Uri sourceToUri, @NonNull OnRenderCallback callback) {
        // isDetectFace is false here, so only the segmentation mask is computed and the stored
        // face pose is left as it was.
        executor.submit(new CreatingMaskTask(srcBitmap, sourceToUri, callback, false));
    }

    public Bitmap getMaskBitmap() {
        return nnMaskBitmap;
    }

    public void setMaskBitmap(@NonNull Bitmap bitmap) {
        // The old mask is recycled only when a different bitmap replaces it, so passing the
        // current mask back does not destroy it.
        if (nnMaskBitmap != null && nnMaskBitmap != bitmap)
            nnMaskBitmap.recycle();
        // Masks not already ALPHA_8 go through Render.INSTANCE.revertMask; the stored bitmap is
        // also put into the app-wide mask cache under the same key NeuralNetworkTask uses, so both
        // writers keep that entry pointing at the current mask.
        nnMaskBitmap = bitmap.getConfig() != Bitmap.Config.ALPHA_8 ? Render.INSTANCE.revertMask(bitmap) : bitmap;
        BsApplication.getInstance().cacheMasks.put("nnMaskBitmap", nnMaskBitmap);
    }

    public @Nullable
    RectF getManualCropRect() {
        return manualCropRect;
    }

    public void setManualCropRect(@Nullable RectF manualCropRect) {
        this.manualCropRect = manualCropRect;
    }

    /// EditableSticker
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an editable sticker from a template asynchronously.
     * The result is reported through the callback.
     * <p>
     * source priority: srcBitmap > current source bitmap > srcUri
     *
     * @param stickerPath     id of the sticker template
     * @param srcBitmap       the original bitmap of the photo to apply the sticker to
     * @param srcUri          link to the photo to apply the sticker to
     * @param callback        callback that receives the result of the sticker creation
     */
    public void createEditableSticker(@NonNull String stickerPath, @Nullable Bitmap srcBitmap, @Nullable Uri
            srcUri, @NonNull OnRenderCallback callback) {
        // Queued behind any running task; when srcBitmap is null the task constructor snapshots
        // the current source bitmap, so the fallback photo is the one present at call time.
        executor.submit(new CreatingEditableStickerTask(stickerPath, srcBitmap, srcUri, callback));
    }

    public EditableSticker getEditableSticker() {
        return editableSticker;
    }

    /// Common
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void deleteFile(File file) {
        // A missing file is ignored, and the boolean result of delete is not checked.
        if (file.exists()) file.delete();
    }

    public static RenderScript getAppRsContext() {
        // Runtime errors are logged by RsError; messages sent from kernels go to RsMessage, which
        // discards them.
        RenderScript rs = RenderScript.create(BsApplication.getInstance().getApplicationContext());
        rs.setPriority(RenderScript.Priority.LOW);
        rs.setErrorHandler(new RsError());
        rs.setMessageHandler(new RsMessage());
        return rs;
    }

    /**
     * Template for the render jobs: run resolves which photo to use and stores it as sourceBitmap,
     * then calls processing, which each subclass implements and which reports its outcome through
     * one of the send methods below.
     */
    public abstract class RenderTask implements Runnable {
        @Nullable
        public Bitmap srcBitmap;
        @Nullable
        public final Uri uri;
        @NonNull
        public final OnRenderCallback callback;

        public RenderTask(@Nullable Bitmap srcBitmap, @Nullable Uri sourceToUri, @NonNull OnRenderCallback callback) {
            // The fallback is read when the task is constructed on the caller's thread, not when
            // it runs, so a photo set in between is not picked up.
            this.srcBitmap = (srcBitmap != null) ? srcBitmap : sourceBitmap;
            this.uri = sourceToUri;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Set before any loading so getState reports IN_PROCESS for the whole task, including
            // the URI decode.
            currentState = StateType.IN_PROCESS;

            // The URI is consulted only when no bitmap was supplied or stored; Uri.EMPTY counts as
            // no URI, and a decode failure ends the task with ERROR.
            if (srcBitmap == null && uri != null && uri != Uri.EMPTY) {
                Bitmap uriBitmap = Render_toolsKt.loadSource(BsApplication.context(), uri, Bitmap.Config.RGB_565);
                if (uriBitmap == null) {
                    sendCallbackError(StateType.ERROR);
                    return;
                }
                // A non-square image is passed through BitmapUtils.cropBitmap; a square one is
                // used as decoded in RGB_565.
                srcBitmap = (uriBitmap.getWidth() != uriBitmap.getHeight()) ? BitmapUtils.cropBitmap(uriBitmap) : uriBitmap;
            }

            // The photo the task settled on becomes the shared sourceBitmap, recycling the
            // previous one unless it is the same object; with no bitmap and no usable URI,
            // sourceBitmap is left unchanged and processing sees a null srcBitmap.
            if (srcBitmap != null) {
                if (sourceBitmap != null && sourceBitmap != srcBitmap) {
                    sourceBitmap.recycle();
                }
                sourceBitmap = srcBitmap;
            }

            processing();
        }

        public abstract void processing();

        public void sendStickerCreatedSuccess() {
            currentState = StateType.SUCCESS;
            // State is updated before posting, so a callback on the main thread already sees the
            // final state; the callback itself runs later on the main looper.
            new Handler(Looper.getMainLooper()).post(callback::onStickerCreated);
        }

        public void sendMaskCreatedSuccess() {
            currentState = StateType.SUCCESS;
            new Handler(Looper.getMainLooper()).post(callback::onMaskCreated);
        }

        public void sendCallbackError(StateType state) {
            currentState = state;
            // The state is captured in the lambda, so the callback receives this error even if
            // currentState changes before it runs.
            new Handler(Looper.getMainLooper()).post(() -> callback.onRenderError(state));
        }
    }

    /**
     * Produces a flattened sticker: template layers go into background, face and foreground
     * bitmaps in drawLayers, the aligned masked photo is painted into the face bitmap, and a
     * bordered preview is rendered before success is reported. With a null template id only the
     * photo is placed.
     */
    public class CreatingStickerTask extends RenderTask {
        @Nullable
        public final String template_sticker_id;

        public CreatingStickerTask(@Nullable String template_sticker_id, @Nullable Bitmap sourceBitmap, Uri uri, OnRenderCallback callback) {
            super(sourceBitmap, uri, callback);
            this.template_sticker_id = template_sticker_id;
        }

        @Override
        public void processing() {
            final CountDownLatch latch;
            // Networks run only for a photo without a stored mask; otherwise a zero-count latch
            // makes the wait below return at once and the existing mask, pose and masked photo are
            // reused.
            if (srcBitmap != null && nnMaskBitmap == null) {
                latch = new CountDownLatch(2);
                // onlyMask is false, so the worker also builds nnBitmap from the new mask.
                executorPool.submit(new NeuralNetworkTask(srcBitmap, latch, false));
                executorPool.submit(new FaceDetectTask(srcBitmap, latch));
            } else {
                latch = new CountDownLatch(0);
            }

            String path = null;

            // Rebuilt from scratch on every run; the template read below overlaps with the network
            // workers already started.
            drawLayers.clear();
            FaceLayerInfo faceInfo = null;
            Map<String, MaskLayer> maskLayers = new HashMap<>();
            if (template_sticker_id != null) {
                // Template assets are read from a folder named after the template id in the cache
                // directory; the trailing slash lets asset names be appended directly.
                path = new File(BsApplication.getInstance().getCacheDir(), template_sticker_id).getAbsolutePath() + "/";
                try (Realm realm = Realm.getDefaultInstance()) {
                    StickerTemplate stickerTemplate = realm.where(StickerTemplate.class).equalTo("id", template_sticker_id).findFirst();
                    if (stickerTemplate == null) {
                        sendCallbackError(StateType.ERROR);
                        return;
                    }
                    // Highest zIndex first; both passes below walk this same order.
                    RealmResults<Layer> layers = stickerTemplate.realmGet$layers().sort("zIndex", Sort.DESCENDING);
                    // First pass: every layer without a face snap that names maskToLayerId is a
                    // mask for that layer, keyed by the target id; a later mask for the same id
                    // replaces an earlier one.
                    for (Layer layer : layers) {
                        if (layer.realmGet$faceSnap() == null &&
                                !TextUtils.isEmpty(layer.realmGet$maskToLayerId())) {
                            maskLayers.put(layer.realmGet$maskToLayerId(),
                                    new MaskLayer(layer.realmGet$maskToLayerId(),
                                            layer.realmGet$source(),
                                            RenderUtils.matrixFromList(layer.realmGet$affineTransform())));
                        }
                    }
                    Canvas background = null;
                    Canvas foreground = null;
                    // pos records the counter value of the face layer and nLayer counts layers as
                    // they are walked, so comparing them says on which side of the face layer a
                    // layer sits.
                    int pos = -1;
                    int nLayer = 0;
                    for (Layer layer : layers) {
                        if (layer.realmGet$faceSnap() != null) {
                            faceInfo = new FaceLayerInfo();
                            faceInfo.id = layer.realmGet$source();
                            // The face bitmap goes at index 0 when it is the first layer added,
                            // otherwise at index 1, just above the background bitmap, which is the
                            // only one that can exist before the face layer.
                            faceInfo.sourceDrawIndex = (drawLayers.size() == 0) ? 0 : 1;
                            Bitmap bmp = faceInfo.drawBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                            drawLayers.add(faceInfo.sourceDrawIndex, new DrawLayer(bmp));
                            faceInfo.facePose = new FacePose();
                            if (layer.realmGet$faceSnap().realmGet$leftEye() != null) {
                                // Template eye positions are stored in 568-based coordinates and
                                // are scaled to view pixels here.
                                faceInfo.facePose.realmSet$leftEye(new Position(layer.realmGet$faceSnap().realmGet$leftEye().realmGet$x() * scaleToView,
                                        layer.realmGet$faceSnap().realmGet$leftEye().realmGet$y() * scaleToView));
                            }
                            if (layer.realmGet$faceSnap().realmGet$rightEye() != null) {
                                faceInfo.facePose.realmSet$rightEye(new Position(layer.realmGet$faceSnap().realmGet$rightEye().realmGet$x() * scaleToView,
                                        layer.realmGet$faceSnap().realmGet$rightEye().realmGet$y() * scaleToView));
                            }
                            pos = nLayer;
                            nLayer++;
                        } else if (TextUtils.isEmpty(layer.realmGet$maskToLayerId())) {
                            Canvas canvas;
                            // Since pos is only ever set to the current counter, which then grows,
                            // a layer goes to the background bitmap exactly when no face layer has
                            // been seen yet. For example, with layers A, face, B in this order, A
                            // lands in background, and B, counted 2 against pos 1, lands in
                            // foreground.
                            if (nLayer < pos || pos < 0) {
                                // background control layer
                                if (background == null) {
                                    Bitmap bmp = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                                    background = new Canvas(bmp);
                                    // Background is inserted at index 0 so it is drawn below the
                                    // face layer; the foreground is appended and so drawn above
                                    // it.
                                    drawLayers.add(0, new DrawLayer(bmp));
                                }
                                canvas = background;
                            } else {
                                // foreground control layer
                                if (foreground == null) {
                                    Bitmap bmp = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                                    foreground = new Canvas(bmp);
                                    drawLayers.add(new DrawLayer(bmp));
                                }
                                canvas = foreground;
                            }
                            // Each asset is transformed by its template matrix after
                            // Render.INSTANCE.transformDefMatrix and then scaled into view space;
                            // it is recycled right after drawing, and only an asset that loaded
                            // advances the counter.
                            Bitmap bmp = Render.INSTANCE.loadResFile(path + layer.realmGet$source());
                            if (bmp != null) {
                                Matrix matrix = Render.INSTANCE.transformDefMatrix(RenderUtils.matrixFromList(layer.realmGet$affineTransform()));
                                matrix.postScale(scaleToView, scaleToView);
                                canvas.drawBitmap(bmp, matrix, null);
                                bmp.recycle();
                                nLayer++;
                            }
                        } else {
                            // Mask layers are not drawn here but still advance the counter.
                            nLayer++;
                        }
                    }
                }
            }

            try {
                // Waits at most 90 seconds; a timeout or interrupt is not treated as an error
                // here, the null checks on the shared results decide the outcome.
                latch.await(90, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignored
            }

            // A template run needs a face pose; without a template the photo is placed with no
            // pose.
            if (nnFacePose == null && template_sticker_id != null) {
                sendCallbackError(StateType.ERROR_NO_FACE);
                return;
            }

            // The masked photo is rebuilt when missing or recycled, using the current photo matrix
            // and manual crop.
            if ((nnBitmap == null || nnBitmap.isRecycled()) && sourceBitmap != null && nnMaskBitmap != null) {
                nnBitmap = Render_toolsKt.maskOverlayBitmap(nnMaskBitmap, sourceBitmap, sourceBitmapMatrix, manualCropRect);
            }
            sourceImage = new NnImage(nnBitmap, nnFacePose);

            // Maps masked-photo pixels to view pixels: an image 1024 wide in a 512 view gives 0.5.
            float scale = viewSize / (float) (sourceImage.image.getWidth());

            if (faceInfo != null) {
                // Detected eyes are converted into view pixels with the same factor so they can be
                // compared with the template eyes, which are already in view pixels.
                FacePose facePose = new FacePose();
                if (sourceImage.facePose != null) {
                    if (sourceImage.facePose.realmGet$leftEye() != null) {
                        facePose.leftEye = new Position(sourceImage.facePose.realmGet$leftEye().realmGet$x() * scale,
                                sourceImage.facePose.realmGet$leftEye().realmGet$y() * scale);
                    }
                    if (sourceImage.facePose.realmGet$rightEye() != null) {
                        facePose.rightEye = new Position(sourceImage.facePose.realmGet$rightEye().realmGet$x() * scale,
                                sourceImage.facePose.realmGet$rightEye().realmGet$y() * scale);
                    }
                }

                float dist = 0f, angle = 0f;
                if (facePose.leftEye != null && facePose.rightEye != null) {
                    dist = RenderUtils.calcDistance(facePose.leftEye, facePose.rightEye);
                    angle = RenderUtils.calcRotationAngleInDegrees(facePose.leftEye, facePose.rightEye);
                }

                float distHead, angleHead;
                if (faceInfo.facePose.realmGet$leftEye() != null && faceInfo.facePose.realmGet$rightEye() != null) {
                    distHead = RenderUtils.calcDistance(faceInfo.facePose.realmGet$leftEye(), faceInfo.facePose.realmGet$rightEye());
                    angleHead = RenderUtils.calcRotationAngleInDegrees(faceInfo.facePose.realmGet$leftEye(), faceInfo.facePose.realmGet$rightEye());
                } else {
                    distHead = angleHead = 0f;
                }

                // distScale resizes the photo so its eye distance matches the template: template
                // eyes 100 apart and photo eyes 50 apart give 2.0. It stays 1 if either distance
                // is zero, and angleDiff turns the photo's eye line onto the template's.
                float distScale = 1f;
                if (distHead > 0 && dist > 0) {
                    distScale = distHead / dist;
                }
                float angleDiff = angleHead - angle;

                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                // Post-operations apply in order: scale to view, move the photo's left eye to the
                // origin, resize by distScale, rotate by angleDiff, then move to the template's
                // left eye, so the two left eyes coincide. Without a left eye on either side only
                // the view scale is applied.
                if (facePose.leftEye != null && faceInfo.facePose.realmGet$leftEye() != null) {
                    matrix.postTranslate(-facePose.leftEye.realmGet$x(), -facePose.leftEye.realmGet$y());
                    matrix.postScale(distScale, distScale);
                    matrix.postRotate(angleDiff);
                    matrix.postTranslate(faceInfo.facePose.realmGet$leftEye().realmGet$x(),
                            faceInfo.facePose.realmGet$leftEye().realmGet$y());
                }

                Bitmap layerBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                new Canvas(layerBitmap).drawBitmap(sourceImage.image, matrix, paintLayer);

                // remove takes the mask out of the map, so it is applied once, to this face layer.
                MaskLayer maskLayer = maskLayers.remove(faceInfo.id);
                if (maskLayer != null) {
                    // The mask asset is loaded as ALPHA_8 and placed with its template matrix
                    // scaled to view pixels, like the visible layers.
                    Bitmap bmp = Render.INSTANCE.loadResFile(path + maskLayer.maskPath, Bitmap.Config.ALPHA_8);
                    if (bmp != null) {
                        Matrix maskMatrix = Render.INSTANCE.transformDefMatrix(maskLayer.matrix);
                        maskMatrix.postScale(scaleToView, scaleToView);
                        Bitmap mask = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ALPHA_8);
                        new Canvas(mask).drawBitmap(bmp, maskMatrix, paintLayer);
                        Bitmap layer = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(layer);
                        // Drawing an ALPHA_8 bitmap with a shader paint fills the shader's pixels
                        // where the mask has alpha, so the aligned photo keeps only the template's
                        // mask area; both bitmaps are view-sized, so the tiling mode never comes
                        // into play.
                        Shader shader = new BitmapShader(layerBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        paintShaderLayer.setShader(shader);
                        canvas.drawBitmap(mask, 0, 0, paintShaderLayer);
                        // The unmasked layer and the temporary bitmaps are recycled, and
                        // layerBitmap now points at the masked result.
                        layerBitmap.recycle();
                        bmp.recycle();
                        mask.recycle();
                        layerBitmap = layer;
                    }
                }

                // Painted into the bitmap already listed in drawLayers, so the face layer keeps
                // its slot in the draw order.
                new Canvas(faceInfo.drawBitmap).drawBitmap(layerBitmap, 0, 0, paintLayer);
                layerBitmap.recycle();
            } else {
                // Without a face layer the masked photo is scaled to the view, any
                // sourceLayerMatrix is appended after that scale, and the result is added on top
                // of all template layers.
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                if (!sourceLayerMatrix.isIdentity()) {
                    matrix.postConcat(sourceLayerMatrix);
                }

                Bitmap srcBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                new Canvas(srcBitmap).drawBitmap(sourceImage.image, matrix, paintLayer);
                drawLayers.add(new DrawLayer(srcBitmap));
                sourceImage.image.recycle();
            }

            // Extra sticker layers are drawn above the template and photo layers.
            if (!stickerLayers.isEmpty()) {
                drawLayers.addAll(stickerLayers);
            }

            // The preview is ready before onStickerCreated is posted, so the callback can show
            // getPreview directly.
            previewBitmap = createPreview();
            sendStickerCreatedSuccess();
        }
    }

    /**
     * Computes only the segmentation mask, and the face pose when isDetectFace is set, then
     * reports onMaskCreated; no layers are built.
     */
    public class CreatingMaskTask extends RenderTask {
        public final boolean isDetectFace;

        public CreatingMaskTask(@Nullable Bitmap srcBitmap, @Nullable Uri uri, @NonNull OnRenderCallback callback, boolean isDetectFace) {
            super(srcBitmap, uri, callback);
            this.isDetectFace = isDetectFace;
        }

        @Override
        public void processing() {
            // No bitmap and no usable URI is reported as ERROR_NO_FACE, not ERROR.
            if (srcBitmap == null) {
                sendCallbackError(StateType.ERROR_NO_FACE);
                return;
            }

            // One count per worker started, so the wait ends as soon as every started worker has
            // counted down.
            CountDownLatch latch = new CountDownLatch((isDetectFace) ? 2 : 1);
            // onlyMask is true, so nnBitmap stays null after this run because the worker clears it
            // first.
            executorPool.submit(new NeuralNetworkTask(srcBitmap, latch, true));
            if (isDetectFace)
                executorPool.submit(new FaceDetectTask(srcBitmap, latch));

            try {
                latch.await(90, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignored
            }
            // A missing pose is checked before the mask, so when both fail the caller sees
            // ERROR_NO_FACE.
            if (isDetectFace && nnFacePose == null) {
                sendCallbackError(StateType.ERROR_NO_FACE);
                return;
            }
            if (nnMaskBitmap == null) {
                sendCallbackError(StateType.ERROR);
                return;
            }

            sendMaskCreatedSuccess();
        }
    }

    // Callback of the render tasks
    public interface OnRenderCallback {
        /**
         * onStickerCreated follows both sticker tasks, onMaskCreated follows CreatingMaskTask, and
         * onRenderError carries the failing state; all three are posted to the main thread.
         */
        void onStickerCreated();
        void onMaskCreated();
        void onRenderError(StateType state);
    }

    /**
     * Runs two segmentation models on the photo and merges their masks into nnMaskBitmap; with
     * onlyMask false it also builds nnBitmap. The finally block counts its latch down exactly once
     * whatever happens.
     */
    public class NeuralNetworkTask implements Runnable {
        public final Bitmap bitmap;
        public final CountDownLatch latch;
        public final boolean onlyMask;

        public NeuralNetworkTask(Bitmap bitmap, CountDownLatch latch, boolean onlyMask) {
            this.bitmap = bitmap;
            this.latch = latch;
            this.onlyMask = onlyMask;
        }

        public final void makeBlure(@NonNull Bitmap bitmap) {
            // A fresh blur script is created and destroyed per call, so this blur does not change
            // the radius or input of the shared static scriptBlur.
            ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8(rs));
            Allocation inAllocation = Allocation.createFromBitmap(rs, bitmap);
            Allocation outAllocation = Allocation.createTyped(rs, inAllocation.getType());
            scriptBlur.setRadius(5f); // 0.0f < radius <= 25.0f.
            scriptBlur.setInput(inAllocation);
            scriptBlur.forEach(outAllocation);
            // The blurred result is copied back into the same bitmap, so the blur works in place.
            outAllocation.copyTo(bitmap);
            outAllocation.destroy();
            inAllocation.destroy();
            scriptBlur.destroy();
        }

        @Override
        public void run() {
            // Previous results are recycled and cleared, and the mask cache emptied, before the
            // models run, so readers see null rather than a stale mask if this run fails early.
            if (nnBitmap != null)
                nnBitmap.recycle();
            nnBitmap = null;
            if (nnMaskBitmap != null)
                nnMaskBitmap.recycle();
            nnMaskBitmap = null;
            BsApplication.getInstance().cacheMasks.evictAll();

            Context context = BsApplication.getInstance().getApplicationContext();
            try {
                // mask from image first
                Bitmap bm1 = NeuralNetworkManager.createMaskBitmap_3(context, bitmap, "deeplab_v3_plus_mnv2_decoder_513.pb");
                // mask from image second
                ImageSegmentationModelExecutor imageSegmentationModel = new ImageSegmentationModelExecutor(context, true);
                // The second model's result is used only for its mask: its alpha is extracted into
                // a new bitmap, the model and original mask are released, and the mask edges are
                // blurred with radius 5.
                ModelExecutionResult result = imageSegmentationModel.execute(bitmap);
                imageSegmentationModel.close();
                Bitmap bm2 = result.bitmapMaskOnly.extractAlpha();
                result.bitmapMaskOnly.recycle();
                makeBlure(bm2);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                // The merged mask takes the first mask's size; the second is stretched into the
                // same rectangle.
                Rect dst = new Rect(0, 0, bm1.getWidth(), bm1.getHeight());

                nnMaskBitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ALPHA_8);
                // The cache gets the mask before it is drawn; it holds the same bitmap, so the
                // cached entry shows the final content once drawing ends.
                BsApplication.getInstance().cacheMasks.put("nnMaskBitmap", nnMaskBitmap);
                Canvas canvas = new Canvas(nnMaskBitmap);
                // Both masks are drawn with the default source-over mode, so alphas combine as a +
                // b × (1 − a): two half-covered pixels give 0.75, and a pixel fully covered by
                // either model stays covered.
                canvas.drawBitmap(bm1, null, dst, paint);
                canvas.drawBitmap(bm2, null, dst, paint);
                canvas.setBitmap(null);

                if (!onlyMask) {
                    // Identity matrix: the masked photo is built in the photo's own coordinates
                    // here, unlike CreatingStickerTask, which passes sourceBitmapMatrix.
                    nnBitmap = Render_toolsKt.maskOverlayBitmap(nnMaskBitmap, bitmap, new Matrix(), manualCropRect);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        }
    }

    /**
     * Detects the face in the photo and stores the pose in nnFacePose for the waiting task.
     */
    public class FaceDetectTask implements Runnable {
        public final Bitmap bitmap;
        public final CountDownLatch latch;

        public FaceDetectTask(Bitmap bitmap, CountDownLatch latch) {
            this.bitmap = bitmap;
            this.latch = latch;
        }

        @Override
        public void run() {

            // Cleared first so a failed or faceless detection leaves null, which the waiting tasks
            // report as ERROR_NO_FACE.
            nnFacePose = null;

            // An exception from detection still counts the latch down and leaves the pose null.
            try {
                nnFacePose = Render_toolsKt.detectFace(bitmap);
            } finally {
                latch.countDown();
            }
        }
    }

    /**
     * Builds the pieces of an editable sticker instead of one flattened image: background and
     * foreground bitmaps from the template, the photo placed and filtered in view pixels, a
     * network mask in photo space, and a matrix plus anchor that align the photo's eyes with the
     * template face. The networks run with onlyMask set, so no masked photo is built.
     */
    public class CreatingEditableStickerTask extends RenderTask {
        @NonNull
        public final String template_sticker_id;

        public CreatingEditableStickerTask(@NonNull String template_sticker_id,
                                    @Nullable Bitmap sourceBitmap, Uri uri, OnRenderCallback callback) {
            super(sourceBitmap, uri, callback);
            this.template_sticker_id = template_sticker_id;
        }

        @Override
        public void processing() {
            if (srcBitmap == null) {
                sendCallbackError(StateType.ERROR_NO_FACE);
                return;
            }
            drawLayers.clear();
            FaceLayerInfo faceInfo = null;
            Map<String, MaskLayer> maskLayers = new HashMap<>();
            // Template assets are read from a folder named after the template id in the cache
            // directory.
            String path = new File(BsApplication.getInstance().getCacheDir(), template_sticker_id).getAbsolutePath() + "/";
            String filterFileName = null;
            Canvas background = null;
            Canvas foreground = null;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // Workers start before the template is read, so model inference overlaps the Realm
            // query and asset drawing.
            final CountDownLatch latch = new CountDownLatch(2);
            executorPool.submit(new NeuralNetworkTask(srcBitmap, latch, true));
            executorPool.submit(new FaceDetectTask(srcBitmap, latch));

            try (Realm realm = Realm.getDefaultInstance()) {
                StickerTemplate stickerTemplate = realm.where(StickerTemplate.class).equalTo("id", template_sticker_id).findFirst();
                if (stickerTemplate == null) {
                    sendCallbackError(StateType.ERROR);
                    return;
                }
                // Optional color filter asset, applied to the photo after the layers are read.
                filterFileName = stickerTemplate.realmGet$filterFileName();
                RealmResults<Layer> layers = stickerTemplate.realmGet$layers().sort("zIndex", Sort.DESCENDING);
                for (Layer layer : layers) {
                    if (layer.realmGet$faceSnap() == null &&
                            !TextUtils.isEmpty(layer.realmGet$maskToLayerId())) {
                        maskLayers.put(layer.realmGet$maskToLayerId(),
                                new MaskLayer(layer.realmGet$maskToLayerId(),
                                        layer.realmGet$source(),
                                        RenderUtils.matrixFromList(layer.realmGet$affineTransform())));
                    }
                }
                // Same placement rule as in CreatingStickerTask: layers counted before the face
                // layer go to background, later ones to foreground; here the bitmaps are also
                // handed to editableSticker.
                int pos = -1;
                int index = 0;
                for (Layer layer : layers) {
                    if (layer.realmGet$faceSnap() != null) {
                        FacePose facePose = new FacePose();
                        if (layer.realmGet$faceSnap().realmGet$leftEye() != null) {
                            facePose.leftEye = new Position(layer.realmGet$faceSnap().realmGet$leftEye().realmGet$x() * scaleToView,
                                    layer.realmGet$faceSnap().realmGet$leftEye().realmGet$y() * scaleToView);
                        }
                        if (layer.realmGet$faceSnap().realmGet$rightEye() != null) {
                            facePose.rightEye = new Position(layer.realmGet$faceSnap().realmGet$rightEye().realmGet$x() * scaleToView,
                                    layer.realmGet$faceSnap().realmGet$rightEye().realmGet$y() * scaleToView);
                        }
                        Bitmap bmp = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                        faceInfo = new FaceLayerInfo();
                        faceInfo.id = layer.realmGet$source();
                        // Index 0 when the face comes first, otherwise 1, above the background
                        // bitmap added earlier.
                        faceInfo.sourceDrawIndex = (drawLayers.size() == 0) ? 0 : 1;
                        faceInfo.drawBitmap = bmp;
                        faceInfo.facePose = facePose;
                        pos = index;
                        drawLayers.add(faceInfo.sourceDrawIndex, new DrawLayer(bmp));
                        index++;
                    } else if (TextUtils.isEmpty(layer.realmGet$maskToLayerId())) {
                        Bitmap bitmap;
                        Canvas target;
                        if (index < pos || pos < 0) {
                            // background control layer
                            if (background == null) {
                                bitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                                editableSticker.setBackgroundLayer(bitmap);
                                background = new Canvas(bitmap);
                                drawLayers.add(0, new DrawLayer(bitmap));
                            }
                            target = background;
                        } else {
                            // foreground control layer
                            if (foreground == null) {
                                bitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                                editableSticker.setForegroundLayer(bitmap);
                                foreground = new Canvas(bitmap);
                                drawLayers.add(new DrawLayer(bitmap));
                            }
                            target = foreground;
                        }
                        bitmap = Render.INSTANCE.loadResFile(path + layer.realmGet$source());
                        if (bitmap == null) {
                            // a layer that failed to load is not counted
                            continue;
                        }
                        // Transformed as in the flattened task: template matrix, then scaled to
                        // view pixels, drawn with the local filtering paint and recycled.
                        Matrix matrix = Render.INSTANCE.transformDefMatrix(RenderUtils.matrixFromList(layer.realmGet$affineTransform()));
                        matrix.postScale(scaleToView, scaleToView);
                        target.drawBitmap(bitmap, matrix, paint);
                        bitmap.recycle();
                        index++;
                    } else {
                        // Mask layers only advance the counter.
                        index++;
                    }
                }
                // Canvases are detached from their bitmaps once every layer is drawn; the bitmaps
                // remain in drawLayers and editableSticker.
                if (background != null) background.setBitmap(null);
                if (foreground != null) foreground.setBitmap(null);
            }

            try {
                latch.await(90, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignored
            }

            // Unlike the flattened task, a face pose is required here even when the template has
            // no face layer.
            if (nnFacePose == null) {
                sendCallbackError(StateType.ERROR_NO_FACE);
                return;
            }
            if (nnMaskBitmap == null) {
                sendCallbackError(StateType.ERROR);
                return;
            }

            // The mask is scaled to a square view-size bitmap, so it lines up with the photo drawn
            // below at the same size.
            editableSticker.setMask(Bitmap.createScaledBitmap(nnMaskBitmap,
                    viewSize, viewSize, true));

            // Photo-to-view factor from its width: a 1080 wide photo in a 540 view gives 0.5.
            // sourceBitmapMatrix is applied first and the scale after it.
            float scale_cos = viewSize / (float) sourceBitmap.getWidth();
            Matrix transMatrix = new Matrix(sourceBitmapMatrix);
            transMatrix.postScale(scale_cos, scale_cos);
            Bitmap photo = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawBitmap(sourceBitmap, transMatrix, paint);
            canvas.setBitmap(null);


            if (!TextUtils.isEmpty(filterFileName)) {
                // The filter asset is applied to the view-sized photo before it is stored.
                Render.INSTANCE.applyFilterToBitmap(photo, path + filterFileName);
            }

            editableSticker.setPhoto(photo);


            // Align the photo with the template face and combine the masks
            if (faceInfo != null) {
                // Detected eyes are brought into view pixels with scale_cos to match the photo
                // just drawn; template eyes are already in view pixels.
                FacePose facePose = new FacePose();
                if (nnFacePose != null) {
                    if (nnFacePose.realmGet$leftEye() != null) {
                        facePose.leftEye = new Position(nnFacePose.realmGet$leftEye().realmGet$x() * scale_cos,
                                nnFacePose.realmGet$leftEye().realmGet$y() * scale_cos);
                    }
                    if (nnFacePose.realmGet$rightEye() != null) {
                        facePose.rightEye = new Position(nnFacePose.realmGet$rightEye().realmGet$x() * scale_cos,
                                nnFacePose.realmGet$rightEye().realmGet$y() * scale_cos);
                    }
                }

                float dist = 0f, angle = 0f;
                if (facePose.leftEye != null && facePose.rightEye != null) {
                    dist = RenderUtils.calcDistance(facePose.leftEye, facePose.rightEye);
                    angle = RenderUtils.calcRotationAngleInDegrees(facePose.leftEye, facePose.rightEye);
                }
                float distPattern;
                float anglePattern;
                if (faceInfo.facePose.realmGet$leftEye() != null && faceInfo.facePose.realmGet$rightEye() != null) {
                    distPattern = RenderUtils.calcDistance(faceInfo.facePose.realmGet$leftEye(), faceInfo.facePose.realmGet$rightEye());
                    anglePattern = RenderUtils.calcRotationAngleInDegrees(faceInfo.facePose.realmGet$leftEye(), faceInfo.facePose.realmGet$rightEye());
                } else {
                    distPattern = anglePattern = 0f;
                }
                // Same alignment as the flattened task: distPattern 120 and dist 60 give 2.0, and
                // with either distance zero it stays 1.
                float distScale = 1f;
                if (distPattern > 0 && dist > 0) {

                    distScale = distPattern / dist;
                }
                float angleDiff = anglePattern - angle;

                Matrix rotaitionMatrix = new Matrix();
                // No initial view scale here, because the photo and eyes are already in view
                // pixels: move the left eye to the origin, resize, rotate, then move to the
                // template's left eye. Without left eyes the matrix stays identity.
                if (facePose.leftEye != null && faceInfo.facePose.realmGet$leftEye() != null) {
                    rotaitionMatrix.postTranslate(-facePose.leftEye.realmGet$x(), -facePose.leftEye.realmGet$y());
                    rotaitionMatrix.postScale(distScale, distScale);
                    rotaitionMatrix.postRotate(angleDiff);
                    rotaitionMatrix.postTranslate(faceInfo.facePose.realmGet$leftEye().realmGet$x(),
                            faceInfo.facePose.realmGet$leftEye().realmGet$y());
                }

                // The anchor is the midpoint of the detected eyes in view coordinates. For
                // example, eyes at (200, 300) and (300, 320) give (250, 310). Both detected eyes
                // are read here; with one of them missing the anchor stays as it was.
                if (facePose.leftEye != null && facePose.rightEye != null) {
                    editableSticker.anchorPoint[0] = (facePose.leftEye.realmGet$x() + facePose.rightEye.realmGet$x()) / 2;
                    editableSticker.anchorPoint[1] = (facePose.leftEye.realmGet$y() + facePose.rightEye.realmGet$y()) / 2;
                }
                // Stored as the editable sticker's placement; saveEditableSticker later draws the
                // masked photo through it.
                editableSticker.matrix.set(rotaitionMatrix);

                // A template mask for the face layer is combined with the network mask; without
                // one, the network mask is kept as it is.
                MaskLayer maskLayer = maskLayers.remove(faceInfo.id);
                if (maskLayer != null) {
                    Bitmap bmp = Render.INSTANCE.loadResFile(path + maskLayer.maskPath, Bitmap.Config.ALPHA_8);
                    if (bmp != null) {
                        Matrix matrix = Render.INSTANCE.transformDefMatrix(maskLayer.matrix);
                        matrix.postScale(scaleToView, scaleToView);
                        // Template mask in view space, placed like the visible layers.
                        Bitmap mask = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ALPHA_8);
                        canvas = new Canvas(mask);
                        canvas.drawBitmap(bmp, matrix, paint);
                        canvas.setBitmap(null);

                        // The network mask is moved by the sticker matrix so it lies in template
                        // space over the template mask.
                        Matrix translateMaskSticker = new Matrix(editableSticker.matrix);
                        Bitmap translatedStickerMask = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ALPHA_8);
                        canvas = new Canvas(translatedStickerMask);
                        canvas.drawBitmap(editableSticker.getMask(), translateMaskSticker, paint);
                        canvas.setBitmap(null);


                        Bitmap resultMask = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ALPHA_8);
                        canvas = new Canvas(resultMask);
                        Paint paint1 = new Paint();
                        // Drawing the ALPHA_8 template mask through a shader of the moved network
                        // mask multiplies their alphas: 0.5 and 0.8 give 0.4, so only areas inside
                        // both masks remain.
                        Shader shader = new BitmapShader(translatedStickerMask, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        paint1.setShader(shader);
                        canvas.drawBitmap(mask, 0, 0, paint1);
                        canvas.setBitmap(null);

                        // The combined mask is moved back with the inverse matrix into the photo's
                        // own space, so it stays paired with the photo and is drawn through
                        // editableSticker.matrix again when saving.
                        Matrix invert = new Matrix();
                        editableSticker.matrix.invert(invert);
                        Bitmap mr = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ALPHA_8);
                        canvas = new Canvas(mr);
                        canvas.drawBitmap(resultMask, invert, paint);
                        canvas.setBitmap(null);

                        editableSticker.setMask(mr);

                        // Temporaries are recycled once the combined mask has been stored.
                        bmp.recycle();
                        mask.recycle();
                        translatedStickerMask.recycle();
                        resultMask.recycle();
                    }
                }
            } else {
                // Without a face layer the filtered photo is drawn with scaleToView and any
                // sourceLayerMatrix appended, and the result is added on top of the template
                // layers.
                Matrix matrix = new Matrix();
                matrix.setScale(scaleToView, scaleToView);
                if (!sourceLayerMatrix.isIdentity()) {
                    matrix.postConcat(sourceLayerMatrix);
                }
                Bitmap backBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(backBitmap);
                canvas.drawBitmap(photo, matrix, paintLayer);
                drawLayers.add(new DrawLayer(backBitmap));
                photo.recycle();
            }

            sendStickerCreatedSuccess();
        }
    }

    /// Preview
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public final Bitmap createPreview() {
        // Returns null while there are no layers; otherwise flattens all layers into a view-size
        // bitmap and adds the current border.
        if (drawLayers.isEmpty())
            return null;

        Bitmap viewBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        onDraw(canvas);
        canvas.setBitmap(null);
        Bitmap previewBitmap = makeBorder(viewBitmap, borderColor, borderSize);
        // The flattened bitmap is recycled unless makeBorder handed back the same object.
        if (viewBitmap != previewBitmap)
            viewBitmap.recycle();

        return previewBitmap;
    }

    public void onDraw(@NonNull Canvas canvas) {
        // Each layer is drawn with its own matrix in list order, so later entries cover earlier
        // ones.
        for (DrawLayer it : drawLayers) {
            canvas.drawBitmap(it.bitmap, it.matrix, paintSticker);
        }
    }

    public void updatePreview(@Nullable OnPreviewCallback onPreviewCallback) {
        // An empty layer list leaves the previous preview in place and skips the callback.
        Bitmap bitmap = createPreview();
        if (bitmap == null) return;

        previewBitmap = bitmap;
        if (onPreviewCallback != null) onPreviewCallback.onPreviewUpdated();
    }

    public @Nullable
    Bitmap getPreview() {
        // Built lazily on first request; stays null while there are no layers.
        if (previewBitmap == null) previewBitmap = createPreview();
        return previewBitmap;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(@ColorInt int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    /**
     * Returns the renderer to its initial state: recycles every layer, preview, photo, mask and
     * masked-photo bitmap, clears the mask cache, face pose, crop, matrices, border settings and
     * editable sticker, and finally restores the resource view size so scaleToView is recomputed.
     */
    public void reset() {
        currentState = StateType.UNDEFINED;
        for (DrawLayer it : drawLayers)
            it.bitmap.recycle();
        drawLayers.clear();
        for (DrawLayer it : stickerLayers)
            it.bitmap.recycle();
        stickerLayers.clear();

        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (sourceBitmap != null)
            sourceBitmap.recycle();
        if (nnMaskBitmap != null)
            nnMaskBitmap.recycle();
        if (nnBitmap != null)
            nnBitmap.recycle();
        if (sourceImage != null && sourceImage.image != null)
            sourceImage.image.recycle();

        sourceImage = null;
        sourceBitmap = null;
        nnMaskBitmap = null;
        BsApplication.getInstance().cacheMasks.evictAll();
        nnBitmap = null;
        nnFacePose = null;
        sourceLayerMatrix.reset();
        sourceBitmapMatrix.reset();
        borderColor = Color.WHITE;
        borderSize = 7;
        editableSticker.reset();
        manualCropRect = null;

        System.gc();

        setViewSize(BsApplication.context().getResources().getDimensionPixelSize(R.dimen.render_view_size));
    }

    public static class RsError extends RenderScript.RSErrorHandler {
        @Override
        public void run() {
            // mErrorNum and mErrorMessage are filled in by RenderScript before it runs the
            // handler.
            Log.e("Rs", "RenderscriptError:" + mErrorNum + " - " + mErrorMessage);
        }
    }

    /**
     * Receives kernel messages and discards them.
     */
    public static class RsMessage extends RenderScript.RSMessageHandler {
        @Override
        public void run() {
        }
    }

    /// Bitmap
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void saveInFile(Bitmap bitmap, Bitmap.CompressFormat format, String name) {
        // Writes into the app's files directory, replacing any file of that name; quality 85
        // applies to WEBP while PNG ignores it, and a file left by a failed write is deleted.
        File dst = new File(BsApplication.getInstance().getFilesDir(), name);
        if (dst.exists()) dst.delete();
        try {
            try (FileOutputStream output = new FileOutputStream(dst)) {
                bitmap.compress(format, 85, output);
                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (dst.exists()) dst.delete();
        }
    }

    /**
     * Flattens the layers, crops to the drawn content, stretches the crop to exactly 512 by 512,
     * adds the border and overwrites sticker_tmp.webp and sticker_tmp.png; nothing happens without
     * layers.
     */
    public void saveCurrentSticker() {
        if (drawLayers.isEmpty())
            return;

        Bitmap viewBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        onDraw(canvas);
        canvas.setBitmap(null);

        // BitmapUtils.findBorder supplies the crop rectangle; when cropping returns a new bitmap,
        // the full flattened one is recycled at once.
        Bitmap strikeBitmap = Render_toolsKt.makeCroppedBitmap(viewBitmap, BitmapUtils.findBorder(viewBitmap));
        if (strikeBitmap != viewBitmap) viewBitmap.recycle();

        // Any other size is stretched to 512 by 512 without keeping the aspect ratio.
        if (strikeBitmap.getWidth() != 512 || strikeBitmap.getHeight() != 512) {
            strikeBitmap = Bitmap.createScaledBitmap(strikeBitmap, 512, 512, true);
        }

        Bitmap finalBitmap = makeBorder(strikeBitmap, borderColor, borderSize);

        saveInFile(finalBitmap, Bitmap.CompressFormat.WEBP, "sticker_tmp.webp");
        saveInFile(finalBitmap, Bitmap.CompressFormat.PNG, "sticker_tmp.png");

        finalBitmap.recycle();
        strikeBitmap.recycle();
        viewBitmap.recycle();
    }

    /**
     * Renders the editable sticker at 512 by 512: background stretched to fill, the masked photo
     * drawn through the sticker matrix scaled from view to output size, then foreground and
     * border, written to the same two files as saveCurrentSticker.
     */
    public void saveEditableSticker() {
        Bitmap photo = editableSticker.getPhoto();
        if (photo == null || photo.isRecycled()) {
            return;
        }
        // View-to-output factor from the photo width: a 1024 photo gives 0.5; it is applied after
        // the sticker matrix, so the view-pixel placement is kept proportionally.
        float scale_cos = 512 / (float) photo.getWidth();
        Matrix transMatrix = new Matrix(editableSticker.matrix);
        transMatrix.postScale(scale_cos, scale_cos);
        Rect dst = new Rect(0, 0, 512, 512);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap editableStickerBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(editableStickerBitmap);


        if (editableSticker.getBackgroundLayer() != null && !editableSticker.getBackgroundLayer().isRecycled()){
            Bitmap backgroundLayer = editableSticker.getBackgroundLayer();
            canvas.drawBitmap(backgroundLayer, null, dst, paint);
        }

        // Mask and photo are combined by Render_toolsKt.simpleApplyMask into a new bitmap, which
        // is recycled at the end.
        Bitmap maskedPhoto = Render_toolsKt.simpleApplyMask(editableSticker.getMask(), photo);
        canvas.drawBitmap(maskedPhoto, transMatrix, paint);

        if (editableSticker.getForegroundLayer() != null && !editableSticker.getForegroundLayer().isRecycled()) {
            Bitmap foregroundLayer = editableSticker.getForegroundLayer();
            canvas.drawBitmap(foregroundLayer, null, dst, paint);
        }

        canvas.setBitmap(null);


        Bitmap finalBitmap = makeBorder(editableStickerBitmap, borderColor, borderSize);

        saveInFile(finalBitmap, Bitmap.CompressFormat.WEBP, "sticker_tmp.webp");
        saveInFile(finalBitmap, Bitmap.CompressFormat.PNG, "sticker_tmp.png");

        finalBitmap.recycle();
        editableStickerBitmap.recycle();
        maskedPhoto.recycle();
    }

    /**
     * Runs the mask_cleaner kernel over the bitmap and writes the result back into it; the same
     * object is returned, and any exception is swallowed so the caller still gets the bitmap.
     */
    @NonNull
    public static Bitmap cleanMask(@NonNull Bitmap source) {
        try {
            Allocation allocInput = Allocation.createFromBitmap(rs, source);
            Allocation allocOutput = Allocation.createTyped(rs, allocInput.getType());
            maskCleaner.forEach_clean(allocInput, allocOutput);
            allocOutput.copyTo(source);
            allocInput.destroy();
            allocOutput.destroy();
        } catch (Exception e) {
            // ignored
        }
        return source;
    }

    /**
     * Crops to content and fits the crop inside 512 by 512 keeping its aspect ratio, centered on a
     * transparent canvas, then writes both formats.
     */
    public static void saveSticker(@NonNull Bitmap bitmap, String webName, String pngName) {
        if (bitmap == null || bitmap.isRecycled())
            return;

        final int size2Save = 512;

        Bitmap croppedBitmap = Render_toolsKt.makeCroppedBitmap(bitmap, BitmapUtils.findBorder(bitmap));

        // Fit scale from the longer side: a 400 by 200 crop gives 1.28, so it becomes 512 by 256
        // with dx 0 and dy 128.
        float scale = size2Save / (float) Math.max(croppedBitmap.getWidth(), croppedBitmap.getHeight());
        float dx = (size2Save - croppedBitmap.getWidth() * scale) / 2f;
        float dy = (size2Save - croppedBitmap.getHeight() * scale) / 2f;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        Bitmap saveBitmap = Bitmap.createBitmap(size2Save, size2Save, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(saveBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(croppedBitmap, matrix, paint);
        canvas.setBitmap(null);

        saveInFile(saveBitmap, Bitmap.CompressFormat.WEBP, webName);
        saveInFile(saveBitmap, Bitmap.CompressFormat.PNG, pngName);

        saveBitmap.recycle();
        if (croppedBitmap != bitmap)
            croppedBitmap.recycle();
    }

    /**
     * Same fit as saveSticker but returns the bitmap instead of writing it, and keeps crop and
     * matrix in static fields so all frames of an animation share the first frame's framing; a
     * null or recycled input yields a 1 by 1 transparent bitmap.
     */
    public static Bitmap saveStickerFrame(@NonNull Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        final int size2Save = 512;

        if (cropRect == null) cropRect = BitmapUtils.findBorder(bitmap);
        Bitmap croppedBitmap = Render_toolsKt.makeCroppedBitmap(bitmap, cropRect);

        if (matrixStickerFrame == null) {
            float scale = size2Save / (float) Math.max(croppedBitmap.getWidth(), croppedBitmap.getHeight());
            float dx = (size2Save - croppedBitmap.getWidth() * scale) / 2f;
            float dy = (size2Save - croppedBitmap.getHeight() * scale) / 2f;
            matrixStickerFrame = new Matrix();
            matrixStickerFrame.setScale(scale, scale);
            matrixStickerFrame.postTranslate(dx, dy);
        }

        Bitmap saveBitmap = Bitmap.createBitmap(size2Save, size2Save, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(saveBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(croppedBitmap, matrixStickerFrame, paint);
        canvas.setBitmap(null);

        return saveBitmap;
    }

    /**
     * Border variant driven by PreviewManager: image sizes, offsets, destination rect and scripts
     * come from the manager, the working buffers are ARGB_4444, and the shadow blur radius is 9
     * instead of 10.
     */
    public static Bitmap makeBorder(PreviewManager manager, Bitmap source, @ColorInt int border_color, int border_size) {

        // both sides are reduced by the width remainder of 8
        Bitmap scaledSource = Bitmap.createScaledBitmap(source, source.getWidth() - source.getWidth() % 8,
                source.getHeight() - source.getWidth() % 8, true);
        int imgSizeX = PreviewManager.imgSizeX;
        int imgSizeY = PreviewManager.imgSizeY;
        int scaledSizeX = PreviewManager.scaledSizeX;
        int scaledSizeY = PreviewManager.scaledSizeY;

        makeBorderMatrix.reset();
        makeBorderMatrix.setTranslate(16f, 16f);
        Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(scaledSource, scaledSizeX, scaledSizeY, false);
        // Working image with PreviewManager sizes; the mask copy is drawn at a 16 px inset so the
        // border can grow outward.
        Bitmap bitmap = Bitmap.createBitmap(imgSizeX, imgSizeY, Bitmap.Config.ARGB_4444);

        canvasinput.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        canvasinput.setBitmap(bitmap);
        canvasinput.drawBitmap(scaledMaskBitmap, makeBorderMatrix, makeBorderPaint);
        canvasinput.setBitmap(null);

        // The allocation from the extracted alpha is reused: first as blur input, later
        // overwritten with the colored border's alpha for the shadow pass.
        Allocation input = Allocation.createFromBitmap(rs, bitmap.extractAlpha());  // Alpha8
        Type alphaType = input.getType(); //Alpha8
        Allocation alpha = Allocation.createTyped(rs, alphaType);
        Allocation borderAlpha = Allocation.createTyped(rs, alphaType);
        Allocation blurredAlpha = Allocation.createTyped(rs, alphaType);
        Allocation rgbAllocation = Allocation.createFromBitmap(rs, bitmap);
        Type rgbaType = rgbAllocation.getType();
        rgbAllocation.destroy();
        Allocation coloredBorder = Allocation.createTyped(rs, rgbaType);
        Allocation shadow = Allocation.createTyped(rs, rgbaType);

        Bitmap colorBitmap = Bitmap.createBitmap(imgSizeX, imgSizeY, Bitmap.Config.ARGB_4444);
        // Border blur radius grows by 2 per border step and is clamped to 1..20: size 7 gives 13,
        // size 12 would give 23 and is cut to 20, size 0 gives -1 and becomes 1.
        // ScriptIntrinsicBlur accepts radii above 0 up to 25.
        float blurRadius1 = (border_size - 1) * 2.0f + 1.0f;
        if (blurRadius1 > 20)
            blurRadius1 = 20.0f;
        if (blurRadius1 < 1)
            blurRadius1 = 1.0f;

        ScriptIntrinsicBlur scriptBlur = manager.getScriptBlur();
        ScriptC_border scriptBorder = manager.getScriptBorder();
        ScriptC_shadow_border shadowBorder = manager.getShadowBorder();
        ScriptC_blend scriptBlend = manager.getScriptBlend();
        ScriptC_extract_alpha extractAlpha = manager.getExtractAlpha();

        scriptBlur.setRadius(blurRadius1);
        scriptBlur.setInput(input);
        scriptBlur.forEach(alpha);
        // First border pass
        scriptBorder.forEach_alphaBorder(alpha, borderAlpha);
        // Soft-blur the edges
        scriptBlur.setRadius(1.0f);
        scriptBlur.setInput(borderAlpha);
        scriptBlur.forEach(blurredAlpha);
        // Fill in the border with requested color & alpha mapped from the prev steps
        scriptBorder.set_borderColor(border_color);
        scriptBorder.forEach_toColoredBorder(blurredAlpha, coloredBorder);
        // The alpha of the colored border replaces the extracted source alpha in input, so the
        // shadow is blurred from the border outline rather than from the content shape.
        extractAlpha.forEach_extractAlpha(coloredBorder, input);
        borderAlpha.destroy();
        blurredAlpha.destroy();

        // Shadow
        scriptBlur.setRadius(9.0f);
        scriptBlur.setInput(input);
        scriptBlur.forEach(alpha);
        shadowBorder.forEach_root(alpha, shadow);
        // The shadow is blended into coloredBorder in place, which then holds border plus shadow
        // and is copied into colorBitmap.
        scriptBlend.forEach_root(shadow, coloredBorder);

        coloredBorder.copyTo(colorBitmap);
        alpha.destroy();
        shadow.destroy();
        input.destroy();

        float offsetSource = PreviewManager.offsetSource;
        resultMatrix.reset();
        resultMatrix.setTranslate(offsetSource, offsetSource);
        Bitmap newScaledSource = Bitmap.createScaledBitmap(scaledSource, PreviewManager.newScaledSizeX,
                PreviewManager.newScaledSizeY, true);
        Bitmap finalBitmap = Bitmap.createBitmap(scaledSource.getWidth(), scaledSource.getHeight(), Bitmap.Config.ARGB_8888);

        canvasResult.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        canvasResult.setBitmap(finalBitmap);
        // The border image is stretched into PreviewManager.dst, then the source, shrunk to the
        // manager's new size, is drawn at offsetSource over it.
        canvasResult.drawBitmap(colorBitmap, null, PreviewManager.dst, makeBorderPaint);
        canvasResult.drawBitmap(newScaledSource, resultMatrix, makeBorderPaint);
        canvasResult.setBitmap(null);

        return finalBitmap;
    }

    /**
     * Standalone border: insets the source by 16 px, runs its alpha through the border kernels
     * into a colored outline, adds a blurred shadow, and draws the source back on top inset by 16
     * px, returning a new ARGB_8888 bitmap the size of the trimmed source.
     */
    public static Bitmap makeBorder(Bitmap source, @ColorInt int border_color, int border_size) {

        // both sides are reduced by the width remainder of 8
        int offsetSource = 16;
        int borderSizeSource = offsetSource * 2;
        // A 517 wide source gives cut 5, so a 517 by 517 source becomes 512 by 512.
        int cut = source.getWidth() % 8;
        Bitmap scaledSource = Bitmap.createScaledBitmap(source, source.getWidth() - cut, source.getHeight() - cut, true);
        int imgSizeX = scaledSource.getWidth();
        int imgSizeY = scaledSource.getHeight();

        makeBorderMatrix.reset();
        makeBorderMatrix.setTranslate((float) offsetSource, (float) offsetSource);
        // The content is shrunk by 32 px per axis and drawn at a 16 px inset: a 512 square becomes
        // 480 at offset 16, leaving room for the border.
        Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(scaledSource, imgSizeX - borderSizeSource,
                imgSizeY - borderSizeSource, true);
        Bitmap bitmap = Bitmap.createBitmap(imgSizeX, imgSizeY, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(scaledMaskBitmap, makeBorderMatrix, makeBorderPaint);
        canvas.setBitmap(null);
        // The shrunk copy is recycled unless createScaledBitmap returned the trimmed source
        // itself.
        if (scaledMaskBitmap != scaledSource)
            scaledMaskBitmap.recycle();

        Allocation input = Allocation.createFromBitmap(rs, bitmap.extractAlpha());  // Alpha8
        Allocation alpha = Allocation.createTyped(rs, input.getType()); // Alpha8
        Allocation borderAlpha = Allocation.createTyped(rs, input.getType()); // Alpha8
        Allocation blurredAlpha = Allocation.createTyped(rs, input.getType()); // Alpha8
        Allocation rgbAllocation = Allocation.createFromBitmap(rs, bitmap);
        Allocation coloredBorder = Allocation.createTyped(rs, rgbAllocation.getType());
        Allocation shadow = Allocation.createTyped(rs, rgbAllocation.getType());
        rgbAllocation.destroy();

        Bitmap colorBitmap = Bitmap.createBitmap(imgSizeX, imgSizeY, Bitmap.Config.ARGB_8888);
        // Same clamped radius as the PreviewManager variant: border size 3 gives 5.
        float blurRadius1 = (border_size - 1) * 2.0f + 1.0f;
        if (blurRadius1 > 20)
            blurRadius1 = 20.0f;
        if (blurRadius1 < 1)
            blurRadius1 = 1.0f;

        // Same border passes as the PreviewManager variant, here with the static scripts and a
        // shadow radius of 10.
        scriptBlur.setRadius(blurRadius1);
        scriptBlur.setInput(input);
        scriptBlur.forEach(alpha);
        // First border pass
        scriptBorder.forEach_alphaBorder(alpha, borderAlpha);
        // Soft-blur the edges
        scriptBlur.setRadius(1.0f);
        scriptBlur.setInput(borderAlpha);
        scriptBlur.forEach(blurredAlpha);
        // Fill in the border with requested color & alpha mapped from the prev steps
        scriptBorder.set_borderColor(border_color);
        scriptBorder.forEach_toColoredBorder(blurredAlpha, coloredBorder);
        extractAlpha.forEach_extractAlpha(coloredBorder, input);
        borderAlpha.destroy();
        blurredAlpha.destroy();

        // Shadow
        scriptBlur.setRadius(10.0f);
        scriptBlur.setInput(input);
        scriptBlur.forEach(alpha);
        shadowBorder.forEach_root(alpha, shadow);
        scriptBlend.forEach_root(shadow, coloredBorder);

        coloredBorder.copyTo(colorBitmap);
        alpha.destroy();
        shadow.destroy();
        input.destroy();
        bitmap.recycle();

        int max = Math.max(imgSizeX, imgSizeY);
        int maxSource = Math.max(scaledSource.getWidth(), scaledSource.getHeight());
        // imgSizeX and imgSizeY come from scaledSource, so max equals maxSource and offsetResult
        // is 16; the source is redrawn 32 px smaller and 16 px inset, matching the inset used for
        // the alpha.
        float offsetResult = (maxSource > max ? (float) maxSource / max : 1.0f) * offsetSource;
        int newScaledSizeX = scaledSource.getWidth() - Math.round(offsetResult) * 2;
        int newScaledSizeY = scaledSource.getHeight() - Math.round(offsetResult) * 2;
        Matrix matrix = new Matrix();
        matrix.setTranslate(offsetResult, offsetResult);
        Bitmap newScaledSource = Bitmap.createScaledBitmap(scaledSource, newScaledSizeX, newScaledSizeY, true);
        Bitmap finalBitmap = Bitmap.createBitmap(scaledSource.getWidth(), scaledSource.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas resultCanvas = new Canvas(finalBitmap);
        resultCanvas.drawBitmap(colorBitmap, null, new Rect(0, 0, scaledSource.getWidth(), scaledSource.getHeight()), makeBorderPaint);
        resultCanvas.drawBitmap(newScaledSource, matrix, makeBorderPaint);
        resultCanvas.setBitmap(null);

        // The trimmed copy is recycled only when it is a new bitmap; the caller keeps ownership of
        // source.
        if (scaledSource != source)
            scaledSource.recycle();
        return finalBitmap;
    }

    /**
     * Writes the frames in order as one GIF in the files directory through AnimatedGIFWriter,
     * replacing an existing file; errors are only printed.
     */
    public static void saveStickerGifNew(List<Bitmap> bitmaps, String name) {
        File dst = new File(BsApplication.getInstance().getFilesDir(), name);

        if (dst.exists())
            deleteFile(dst);

        File f = new File(BsApplication.getInstance().getFilesDir(), name);
        try (FileOutputStream output = new FileOutputStream(f)) {
            AnimatedGIFWriter writer = new AnimatedGIFWriter(true);
            writer.prepareForWrite(output, -1, -1);
            for (Bitmap frame : bitmaps) {
                writer.writeFrame(output, frame);
            }
            writer.finishWrite(output);
            output.close();
        }
        catch (FileNotFoundException exception) {
            exception.printStackTrace();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Encodes the frames at their own size into animated WebP at quality 75 with a transparent
     * background, 100 ms per frame, no blending and disposal on; the whole file is built in
     * memory, then written.
     */
    public static void saveStickerWhatsAppFull(List<Bitmap> bitmaps, String name) {
        File dst = new File(BsApplication.getInstance().getFilesDir(), name);

        if (dst.exists())
            dst.delete();

        final WebPEncoder encoder = new WebPEncoder();
        encoder.quality = 75;
        encoder.bgColor = Color.TRANSPARENT;


        for (Bitmap bitmap :bitmaps) {
            final WebPEncoder.FrameInfo frameInfo = new WebPEncoder.FrameBuilder().frameInfo;
            frameInfo.bitmap = bitmap;
            frameInfo.frameX = 0;
            frameInfo.frameY = 0;
            frameInfo.blending = false;
            frameInfo.disposal = true;
            frameInfo.duration = 100;
            encoder.addFrame(frameInfo);
        }
        byte[] bytes = encoder.build();

        try (final FileOutputStream output = new FileOutputStream(dst)) {
            output.write(bytes);
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Like saveStickerWhatsAppFull but scales every frame to 512 by 512 first, and encodes a
     * second time at quality 50 when the first result is too large.
     */
    public static void saveStickerWhatsApp(List<Bitmap> bitmaps, String name) {
        File dst = new File(BsApplication.getInstance().getFilesDir(), name);

        if (dst.exists())
            dst.delete();

        final WebPEncoder encoder = new WebPEncoder();

        encoder.quality = 75;
        encoder.bgColor = Color.TRANSPARENT;


        for (Bitmap bitmap :bitmaps) {
            final WebPEncoder.FrameBuilder builder = new WebPEncoder.FrameBuilder();
            Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            final WebPEncoder.FrameInfo frameInfo = builder.frameInfo;
            frameInfo.bitmap = bitmap1;
            frameInfo.frameX = 0;
            frameInfo.frameY = 0;
            frameInfo.blending = false;
            frameInfo.disposal = true;
            frameInfo.duration = 100;
            encoder.addFrame(frameInfo);
        }
        byte[] bytes = encoder.build();

        // Re-encode with lower quality when the result is 500 KB or larger
        if (bytes.length/1024 >= 500){
            // The size test uses integer kilobytes: 512000 bytes gives 500 and triggers
            // re-encoding, while 511999 bytes gives 499 and keeps quality 75.
            Log.w("TAG","EXTRA QUALITY UPDATE");
            final WebPEncoder encoderx = new WebPEncoder();
            encoderx.quality = 50;
            encoderx.bgColor = Color.TRANSPARENT;

            for (Bitmap bitmap :bitmaps) {
                final WebPEncoder.FrameBuilder builder = new WebPEncoder.FrameBuilder();
                // Frames are scaled again for the second encoder, since the first encoder's scaled
                // copies are not kept.
                Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                final WebPEncoder.FrameInfo frameInfo = builder.frameInfo;
                frameInfo.bitmap = bitmap1;
                frameInfo.frameX = 0;
                frameInfo.frameY = 0;
                frameInfo.blending = false;
                frameInfo.disposal = true;
                frameInfo.duration = 100;
                encoderx.addFrame(frameInfo);
            }
            bytes = encoderx.build();
        }

        try (final FileOutputStream output = new FileOutputStream(dst)) {
            output.write(bytes);
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts a GIF already in the files directory into an animated WebP file there, replacing
     * any existing output; read and write errors are only printed.
     */
    public static void saveStickerWhatsApp(String gifName, String webName) {

        File dst = new File(BsApplication.getInstance().getFilesDir(), webName);
        if (dst.exists()) {
            dst.delete();
        }

        File f = new File(BsApplication.getInstance().getFilesDir(), gifName);
        byte[] bytes = WebPEncoder.fromGif(new FileLoader(f.getAbsolutePath())).build();

        try (final FileOutputStream output = new FileOutputStream(dst)) {
            output.write(bytes);
            output.flush();
            output.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Notified after updatePreview has stored a new preview; never called when there were no
     * layers.
     */
    public interface OnPreviewCallback {
        void onPreviewUpdated();
    }
}
