/*
 * Immutable model of one recognised line: its text, confidence, box height, symbol and word-angle
 * lists, and the horizontal box edges scaled by bitmap height. Equality and hashing cover every
 * field, including both lists, so the result also depends on the values of the elements inside
 * those lists.
 */
package app.pii;

import app.common.HashSteps;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

// OCR line model for image text recognition.
public final class TextLine {
    public final String text;                   // full line text
    public final float confidence;              // line confidence
    public final int height;                    // bounding box height
    public final List symbols;                   // per-symbol: text, height, bottom, confidence
    public final List wordAngles;                   // per-word angles
    public final float left;                    // bounding box left edge / bitmap height (-1 if unknown)
    public final float right;                   // bounding box right edge / bitmap height (-1 if unknown)
    public final boolean bottomEdge;

    public TextLine(String text, float confidence, int height, List symbols, List wordAngles,
                    float left, float right, boolean bottomEdge) {
        // Both lists must be non-null. The Kotlin check throws here at construction instead of
        // failing later inside equals or hashCode.
        Intrinsics.checkNotNullParameter(symbols, "symbols");
        Intrinsics.checkNotNullParameter(wordAngles, "wordAngles");
        this.text = text;
        this.confidence = confidence;
        this.height = height;
        this.symbols = symbols;
        this.wordAngles = wordAngles;
        this.left = left;
        this.right = right;
        this.bottomEdge = bottomEdge;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TextLine)) return false;
        TextLine other = (TextLine) obj;
        if (!Intrinsics.areEqual(this.text, other.text)) return false;
        if (Float.compare(this.confidence, other.confidence) != 0) return false;
        if (this.height != other.height) return false;
        // List equality compares elements one by one in order, so the same symbols in a different
        // order make two lines unequal.
        if (!Intrinsics.areEqual(this.symbols, other.symbols)) return false;
        if (!Intrinsics.areEqual(this.wordAngles, other.wordAngles)) return false;
        // Float.compare, not ==, so a NaN edge equals itself and equality stays reflexive; the -1
        // marker for an unknown height compares like any other value.
        if (Float.compare(this.left, other.left) != 0) return false;
        if (Float.compare(this.right, other.right) != 0) return false;
        return this.bottomEdge == other.bottomEdge;
    }

    @Override
    public final int hashCode() {
        // The text hash seeds the chain. Height and the two lists are added and then multiplied by
        // 31, while the floats go through HashSteps.floatStep. The final boolean is added without
        // a multiply.
        int result = this.text.hashCode() * 31;
        result = HashSteps.floatStep(this.confidence, result, 31);
        result = (Integer.hashCode(this.height) + result) * 31;
        result = (this.symbols.hashCode() + result) * 31;
        result = (this.wordAngles.hashCode() + result) * 31;
        result = HashSteps.floatStep(this.left, result, 31);
        result = HashSteps.floatStep(this.right, result, 31);
        return Boolean.hashCode(this.bottomEdge) + result;
    }

    @Override
    public final String toString() {
        return "Line(text=" + this.text + ", confidence=" + this.confidence + ", height=" + this.height + ", symbols=" + this.symbols
                + ", wordAngles=" + this.wordAngles + ", left=" + this.left + ", right=" + this.right + ", bottomEdge=" + this.bottomEdge + ")";
    }

}
