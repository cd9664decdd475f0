package app.presence;

import java.util.function.IntBinaryOperator;

/**
 * Keeps the larger of the two ints; equal inputs return that value.
 */
public final class MaxOperator implements IntBinaryOperator {
    @Override
    public final int applyAsInt(int i, int i2) {
        return Math.max(i, i2);
    }
}
