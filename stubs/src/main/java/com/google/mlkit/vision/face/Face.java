/*
 * Holds only a box and landmarks, while ML Kit's Face also gives head angles and probabilities.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ML Kit's Face (the library is not served on Maven Central).
 */
public class Face {
    private final Rect boundingBox;
    private final Map<Integer, FaceLandmark> landmarks = new HashMap<>();

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    void addLandmark(FaceLandmark landmark) {
        landmarks.put(landmark.getLandmarkType(), landmark);
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Nullable
    public FaceLandmark getLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }
}
