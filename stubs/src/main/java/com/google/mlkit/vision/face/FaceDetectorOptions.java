/*
 * Keeps only the landmark mode, while ML Kit's options also set performance, contours,
 * classification and tracking.
 */
package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's face detector options (the library is not served on Maven Central).
 */
public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;

    private final int landmarkMode;

    private FaceDetectorOptions(int landmarkMode) {
        this.landmarkMode = landmarkMode;
    }

    public int getLandmarkMode() {
        return landmarkMode;
    }

    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE;

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(landmarkMode);
        }
    }
}
