/*
 * Reads one image with two ML Kit text recognizers held in model slots, Devanagari first and then
 * Latin, and pairs their lines in a RecognitionResult. A reader that throws or takes longer than 5
 * s adds an empty list instead of failing the read. Once closed is set, read returns the empty
 * result passed to the constructor and does not use either slot.
 */
package app.scan;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The probe's Latin and Devanagari text readers, shared by its sessions. */
public final class TextRecognizer {
    public static final RecognitionResult EMPTY_RESULT = new RecognitionResult(Collections.emptyList(), Collections.emptyList());
    public final RecognitionResult empty;
    public final ModelSlot latinSlot = new ModelSlot(TextRecognizerOptions.DEFAULT_OPTIONS);
    public final ModelSlot devanagariSlot = new ModelSlot(new DevanagariTextRecognizerOptions.Builder().build());
    /**
     * Volatile, so a close made on another thread is seen by the next read.
     */
    public volatile boolean closed;

    public TextRecognizer(RecognitionResult empty) {
        this.empty = empty;
    }

    /** Both readers' lines of the image, waiting up to 5 s each; the empty result once closed. */
    public final RecognitionResult read(InputImage image) {
        if (this.closed) {
            return this.empty;
        }
        return new RecognitionResult(lines(this.devanagariSlot, image), lines(this.latinSlot, image));
    }

    static List<TextLine> lines(ModelSlot slot, InputImage image) {
        try {
            com.google.android.gms.tasks.Task<com.google.mlkit.vision.text.Text> task = slot.get().process(image);
            // Blocks the caller. On the main thread Tasks.await throws, so the catch below returns
            // no lines.
            Tasks.await(task, 5, TimeUnit.SECONDS);
            return OcrEngine.lines(task);
        } catch (Exception e) {
            // Timeouts, interrupts and recognizer failures all end here as an empty list.
            return Collections.emptyList();
        }
    }
}
