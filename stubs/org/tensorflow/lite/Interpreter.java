// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite). Its runtime is
// Android native code that no JVM here can load, so no model opens: the constructor throws, and
// the app's callers take their own "model unavailable" branch.
package org.tensorflow.lite;

import java.io.File;

public final class Interpreter implements AutoCloseable {
    public Interpreter(File modelFile) {
        throw new IllegalStateException("TensorFlow Lite is not available here: " + modelFile.getName());
    }

    public void run(Object input, Object output) {
        throw new IllegalStateException("TensorFlow Lite is not available here");
    }

    @Override
    public void close() {
    }
}
