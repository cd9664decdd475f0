package app.scan;

import java.util.List;

/** One recognised line: text, confidence, box (pixels), its symbols and its words' angles. */
public final class TextLine {
    public final String text;
    public final float confidence;
    public final int top;
    public final int bottom;
    public final int left;
    public final int right;
    /** ScanSymbol items. */
    public final List symbols;
    /** The angle of each word, in degrees (Float items). */
    public final List angles;

    public TextLine(String text, float confidence, int top, int bottom, int left, int right, List symbols, List angles) {
        this.text = text;
        this.confidence = confidence;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.symbols = symbols;
        this.angles = angles;
    }
}
