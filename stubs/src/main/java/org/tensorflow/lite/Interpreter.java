package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite runs natively on
 * Android only, and the segmentation model is not in the project). It takes the model file's
 * bytes like the real one, and its "model" segments by a rule of its own. The input is an image of
 * H×W pixels as floats normalised to -1..1, in three colour planes (all red values, then green,
 * then blue, as the app's bitmapToByteBuffer writes them); the output holds, for each pixel in
 * turn, one score per class. A pixel whose colour differs from the image's border colour scores 1
 * for class 15 (person), any other pixel 1 for class 0 (background).
 */
public class Interpreter implements AutoCloseable {
    private static final int PERSON_CLASS = 15;
    private static final float COLOR_TOLERANCE = 2f * 48 / 255;

    private boolean closed = false;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null || byteBuffer.capacity() == 0) {
            throw new IllegalArgumentException("Model ByteBuffer should be a non-empty ByteBuffer.");
        }
    }

    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        FloatBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
        ByteBuffer outBytes = (ByteBuffer) output;
        int pixels = in.remaining() / 3;
        int side = (int) Math.round(Math.sqrt(pixels));
        float[] planes = new float[pixels * 3];
        in.get(planes);

        float[] border = new float[3];
        for (int c = 0; c < 3; c++) {
            float[] values = new float[4 * side];
            int i = 0;
            for (int k = 0; k < side; k++) {
                values[i++] = planes[c * pixels + k];
                values[i++] = planes[c * pixels + (side - 1) * side + k];
                values[i++] = planes[c * pixels + k * side];
                values[i++] = planes[c * pixels + k * side + side - 1];
            }
            Arrays.sort(values);
            border[c] = values[values.length / 2];
        }

        int classes = outBytes.capacity() / 4 / pixels;
        FloatBuffer out = outBytes.order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
        for (int p = 0; p < pixels; p++) {
            float d = 0;
            for (int c = 0; c < 3; c++) d += Math.abs(planes[c * pixels + p] - border[c]);
            int winner = d > COLOR_TOLERANCE ? PERSON_CLASS : 0;
            for (int k = 0; k < classes; k++) out.put(k == winner ? 1f : 0f);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
