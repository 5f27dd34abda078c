package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

import java.io.Closeable;

/**
 * Stand-in for TensorFlow Lite's GPU delegate: there is no GPU here, so the stand-in interpreter
 * computes the same either way.
 */
public class GpuDelegate implements Delegate, Closeable {
    public GpuDelegate() {
    }

    @Override
    public void close() {
    }
}
