/*
 * Stands for the closed float range 1.08..1.65 with no fields, so every instance equals every
 * other one.
 */
package app.range;

public final class FloatRangeConstant {

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FloatRangeConstant)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Weights the lower bound by 31 and adds the upper bound, a fixed value for every
        // instance.
        return Float.hashCode(1.65f) + (Float.hashCode(1.08f) * 31);
    }

    @Override
    public final String toString() {
        return "1.08..1.65";
    }
}
