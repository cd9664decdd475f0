/*
 * Int operator returning the larger operand, e.g. applyAsInt(3, 7) gives 7.
 */
package app.presence;

import java.util.function.IntBinaryOperator;

public final class MaxOperator implements IntBinaryOperator {
    @Override
    public final int applyAsInt(int left, int right) {
        return Math.max(left, right);
    }
}
