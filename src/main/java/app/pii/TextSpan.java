/*
 * Pairs a piece of text with the integer range it covers; the range must be non-null.
 */
package app.pii;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class TextSpan {
    public final String text;
    public final IntRange range;

    public TextSpan(String text, IntRange range) {
        Intrinsics.checkNotNullParameter(range, "range");
        this.text = text;
        this.range = range;
    }
}
