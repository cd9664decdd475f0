/*
 * Creates one ML Kit text recognizer for its options on the first get call and hands back that
 * same one afterwards.
 */
package app.scan;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** One ML Kit text reader, made on first use. */
public final class ModelSlot {
    public final TextRecognizerOptionsInterface options;
    public volatile TextRecognizer model;

    public ModelSlot(TextRecognizerOptionsInterface options) {
        this.options = options;
    }

    /**
     * Synchronized so that first calls from two threads cannot both build a client.
     */
    public final synchronized TextRecognizer get() {
        if (this.model == null) {
            this.model = TextRecognition.getClient(this.options);
        }
        return this.model;
    }
}
