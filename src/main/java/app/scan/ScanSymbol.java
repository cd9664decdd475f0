package app.scan;

/** One recognised character with its vertical extent (pixels) and confidence. */
public final class ScanSymbol {
    public final String text;
    public final int top;
    public final int bottom;
    public final float confidence;

    public ScanSymbol(String text, int top, int bottom, float confidence) {
        this.text = text;
        this.top = top;
        this.bottom = bottom;
        this.confidence = confidence;
    }
}
