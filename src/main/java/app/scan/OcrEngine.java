/*
 * Reads an image with the Latin recognizer, then with the Devanagari one, and hands the listener
 * both results; lines turns one read into TextLine objects carrying each symbol's vertical edges
 * and confidence, plus each word's angle.
 */
package app.scan;

import android.graphics.Rect;

import app.pii.ImageChecker;
import app.pii.BandReadListener;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

/** Reads an image with ML Kit's Latin and Devanagari text readers, one after the other. */
public final class OcrEngine {
    /**
     * Both clients are built as soon as the engine is created, not on first use.
     */
    public final TextRecognizer latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    public final TextRecognizer devanagari = TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build());

    /** The listener gets both readers' lines; a reader that fails adds none, and when both fail it gets null. */
    public final void recognize(InputImage image, BandReadListener listener) {
        // The Devanagari read starts only after the Latin read has finished, whether it succeeded
        // or not, so the two never overlap; both callbacks run on ImageChecker.limiter. Note the
        // argument order: Devanagari lines first, then Latin.
        this.latin.process(image).addOnCompleteListener(ImageChecker.limiter, latinTask ->
                this.devanagari.process(image).addOnCompleteListener(ImageChecker.limiter, devanagariTask ->
                        listener.onResult(latinTask.isSuccessful() || devanagariTask.isSuccessful()
                                ? new RecognitionResult(lines(devanagariTask), lines(latinTask)) : null)));
    }

    /** The lines of a finished read, each with its symbols and its words' angles. */
    public static List<TextLine> lines(Task<Text> task) {
        ArrayList<TextLine> out = new ArrayList<>();
        // A failed read yields an empty list, so a one-sided failure shows up as that script
        // having no lines.
        if (!task.isSuccessful()) {
            return out;
        }
        for (Text.TextBlock block : task.getResult().getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                ArrayList<ScanSymbol> symbols = new ArrayList<>();
                ArrayList<Float> angles = new ArrayList<>();
                for (Text.Element element : line.getElements()) {
                    // One angle per element, so angles follows the word count while symbols
                    // follows the character count.
                    angles.add(element.getAngle());
                    for (Text.Symbol symbol : element.getSymbols()) {
                        Rect s = symbol.getBoundingBox();
                        // A symbol without a box gets a top and bottom of 0.
                        symbols.add(new ScanSymbol(symbol.getText(), s == null ? 0 : s.top, s == null ? 0 : s.bottom, symbol.getConfidence()));
                    }
                }
                // A line without a box gets an empty Rect, so all four of its edges are 0.
                Rect box = line.getBoundingBox() != null ? line.getBoundingBox() : new Rect();
                out.add(new TextLine(line.getText(), line.getConfidence(), box.top, box.bottom, box.left, box.right, symbols, angles));
            }
        }
        return out;
    }
}
