package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector (com.google.mlkit:face-detection is not served on Maven
 * Central, and its model runs natively). Its rule: the subject is every pixel whose colour differs
 * from the image's border colour; a subject covering at least 2% of the image is one face filling
 * its bounding box, with eyes at 40% of its height and the mouth at 70-78%. An image with no
 * subject has no face.
 */
public class FaceDetector implements Closeable {
    private static final int COLOR_TOLERANCE = 48;
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = new ArrayList<>();
        Face face = findFace(image.getBitmapInternal());
        if (face != null) faces.add(face);
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
    }

    private Face findFace(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int background = borderColor(pixels, w, h);

        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (differs(pixels[y * w + x], background)) {
                    count++;
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        if (count < w * h / 50) return null;

        Rect box = new Rect(left, top, right + 1, bottom + 1);
        Face face = new Face(box);
        if (options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            face.addLandmark(landmark(FaceLandmark.RIGHT_EYE, box, 0.3f, 0.4f));
            face.addLandmark(landmark(FaceLandmark.LEFT_EYE, box, 0.7f, 0.4f));
            face.addLandmark(landmark(FaceLandmark.MOUTH_RIGHT, box, 0.35f, 0.7f));
            face.addLandmark(landmark(FaceLandmark.MOUTH_LEFT, box, 0.65f, 0.7f));
            face.addLandmark(landmark(FaceLandmark.MOUTH_BOTTOM, box, 0.5f, 0.78f));
        }
        return face;
    }

    private static FaceLandmark landmark(int type, Rect box, float fx, float fy) {
        return new FaceLandmark(type, new PointF(box.left + fx * box.width(), box.top + fy * box.height()));
    }

    /** The colour along the image's edge: the median of each channel there. */
    static int borderColor(int[] pixels, int w, int h) {
        int n = 2 * w + 2 * h;
        int[][] channels = new int[3][n];
        int i = 0;
        for (int x = 0; x < w; x++) {
            i = put(channels, i, pixels[x]);
            i = put(channels, i, pixels[(h - 1) * w + x]);
        }
        for (int y = 0; y < h; y++) {
            i = put(channels, i, pixels[y * w]);
            i = put(channels, i, pixels[y * w + w - 1]);
        }
        int color = 0xFF000000;
        for (int c = 0; c < 3; c++) {
            java.util.Arrays.sort(channels[c]);
            color |= channels[c][n / 2] << (16 - 8 * c);
        }
        return color;
    }

    private static int put(int[][] channels, int i, int color) {
        channels[0][i] = (color >> 16) & 0xff;
        channels[1][i] = (color >> 8) & 0xff;
        channels[2][i] = color & 0xff;
        return i + 1;
    }

    static boolean differs(int c1, int c2) {
        return Math.abs(((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff))
                + Math.abs(((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff))
                + Math.abs((c1 & 0xff) - (c2 & 0xff)) > COLOR_TOLERANCE;
    }
}
