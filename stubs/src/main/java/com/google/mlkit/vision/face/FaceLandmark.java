package com.google.mlkit.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for ML Kit's FaceLandmark (the library is not served on Maven Central). As in ML Kit,
 * LEFT and RIGHT are the subject's, so the left eye shows on the right of the image.
 */
public class FaceLandmark {
    public static final int MOUTH_BOTTOM = 0;
    public static final int LEFT_EYE = 4;
    public static final int MOUTH_LEFT = 5;
    public static final int RIGHT_EYE = 10;
    public static final int MOUTH_RIGHT = 11;

    private final int landmarkType;
    private final PointF position;

    FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
