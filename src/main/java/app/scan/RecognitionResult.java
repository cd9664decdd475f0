package app.scan;

import java.util.List;

/** The lines read from one image by the Devanagari and the Latin readers. */
public final class RecognitionResult {
    public final List devanagariLines;
    public final List latinLines;

    public RecognitionResult(List devanagariLines, List latinLines) {
        this.devanagariLines = devanagariLines;
        this.latinLines = latinLines;
    }
}
