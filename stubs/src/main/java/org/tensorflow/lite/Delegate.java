package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's delegate type (the engine is native code for Android CPUs/GPUs,
 * see {@link Interpreter}).
 */
public interface Delegate {
}
