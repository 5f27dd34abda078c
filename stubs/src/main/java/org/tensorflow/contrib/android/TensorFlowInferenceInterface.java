package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for TensorFlow Mobile's inference interface (org.tensorflow:tensorflow-android), whose
 * engine is native code for Android CPUs and whose frozen graphs are not in the project. It opens
 * the model file from the assets like the real one, and its "graph" segments by a rule of its own:
 * an image fed as [1, H, W, 3] floats (RGB, 0..1) gives, for each pixel, 1 where its colour differs
 * from the image's border colour (the subject) and 0 elsewhere (the background).
 */
public class TensorFlowInferenceInterface {
    private static final String ASSET_FILE_PREFIX = "file:///android_asset/";
    private static final float COLOR_TOLERANCE = 48 / 255f;

    private final Map<String, float[]> inputs = new HashMap<>();
    private final Map<String, long[]> inputDims = new HashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        String path = model.startsWith(ASSET_FILE_PREFIX) ? model.substring(ASSET_FILE_PREFIX.length()) : model;
        try (InputStream is = assetManager.open(path)) {
            if (is.read() < 0) throw new IOException("empty model file");
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public void feed(String inputName, float[] src, long... dims) {
        inputs.put(inputName, src.clone());
        inputDims.put(inputName, dims.clone());
    }

    public void run(String[] outputNames, boolean enableStats) {
        if (inputs.isEmpty()) throw new IllegalStateException("no input fed");
        String inputName = inputs.keySet().iterator().next();
        float[] output = segment(inputs.get(inputName), inputDims.get(inputName));
        for (String name : outputNames) outputs.put(name, output);
    }

    public void fetch(String outputName, float[] dst) {
        float[] out = output(outputName);
        System.arraycopy(out, 0, dst, 0, Math.min(dst.length, out.length));
    }

    public void fetch(String outputName, int[] dst) {
        float[] out = output(outputName);
        for (int i = 0; i < Math.min(dst.length, out.length); i++) dst[i] = (int) out[i];
    }

    public void close() {
        inputs.clear();
        inputDims.clear();
        outputs.clear();
    }

    private float[] output(String name) {
        float[] out = outputs.get(name);
        if (out == null) throw new IllegalArgumentException("Node '" + name + "' was not run");
        return out;
    }

    private static float[] segment(float[] rgb, long[] dims) {
        int h = (int) dims[1], w = (int) dims[2];
        float[] border = new float[3];
        for (int c = 0; c < 3; c++) {
            float[] values = new float[2 * w + 2 * h];
            int i = 0;
            for (int x = 0; x < w; x++) {
                values[i++] = rgb[x * 3 + c];
                values[i++] = rgb[((h - 1) * w + x) * 3 + c];
            }
            for (int y = 0; y < h; y++) {
                values[i++] = rgb[(y * w) * 3 + c];
                values[i++] = rgb[(y * w + w - 1) * 3 + c];
            }
            Arrays.sort(values);
            border[c] = values[values.length / 2];
        }
        float[] out = new float[w * h];
        for (int p = 0; p < w * h; p++) {
            float d = Math.abs(rgb[p * 3] - border[0]) + Math.abs(rgb[p * 3 + 1] - border[1])
                    + Math.abs(rgb[p * 3 + 2] - border[2]);
            out[p] = d > COLOR_TOLERANCE ? 1f : 0f;
        }
        return out;
    }
}
