package app.pii;

/**
 * Pairs a piece of text with its range.
 */
public final class TextSpan {
    public final String text;
    public final U7.d_2 range;

    public TextSpan(String text, U7.d_2 range) {
        Q7.j_2.e(range, "range");
        this.text = text;
        this.range = range;
    }
}
