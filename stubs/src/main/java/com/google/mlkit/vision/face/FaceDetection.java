package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's FaceDetection entry point (the library is not served on Maven Central).
 */
public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
