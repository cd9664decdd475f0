package app.segmentation;

import app.pii.YuvSegmenter;

import java.io.File;

import org.tensorflow.lite.Interpreter;

/** Opens a person-segmentation model file. */
public final class SegmenterLoader {
    private SegmenterLoader() {
    }

    /** The segmenter of a TFLite model file, or null when it can't be opened. */
    public static YuvSegmenter load(File file) {
        try {
            return new YuvSegmenter(new Interpreter(file));
        } catch (Throwable t) {
            return null;
        }
    }
}
