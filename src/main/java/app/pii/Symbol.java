/*
 * Value type for one OCR symbol. It is compared and hashed on all four fields, so lists of symbols
 * can themselves be compared by value.
 */
package app.pii;

import kotlin.jvm.internal.Intrinsics;

// One recognised symbol with its height, bottom edge and confidence.
public final class Symbol {
    public final String text;
    public final int height;
    public final int bottom;
    public final float confidence;

    public Symbol(String text, int height, int bottom, float confidence) {
        this.text = text;
        this.height = height;
        this.bottom = bottom;
        this.confidence = confidence;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Symbol)) return false;
        Symbol other = (Symbol) obj;
        if (!Intrinsics.areEqual(this.text, other.text)) return false;
        if (this.height != other.height) return false;
        if (this.bottom != other.bottom) return false;
        // Float.compare makes NaN confidences equal and separates 0.0f from -0.0f, consistent with
        // Float.hashCode below.
        if (Float.compare(this.confidence, other.confidence) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier chain: the running total is multiplied before each field's
        // hash is added, in declaration order.
        int result = this.text.hashCode();
        result = result * 31 + Integer.hashCode(this.height);
        result = result * 31 + Integer.hashCode(this.bottom);
        result = result * 31 + Float.hashCode(this.confidence);
        return result;
    }

    @Override
    public final String toString() {
        return "Sym(text=" + this.text + ", height=" + this.height + ", bottom=" + this.bottom + ", confidence=" + this.confidence + ")";
    }
}
