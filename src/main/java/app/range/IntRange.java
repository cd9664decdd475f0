/*
 * A closed integer range over Kotlin's IntProgression. All empty ranges are equal and share one
 * hash, whatever their bounds.
 */
package app.range;

public final class IntRange extends kotlin.ranges.IntProgression {

    // first > last, so this range holds no values.
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof IntRange)) {
            return false;
        }
        // An empty range such as 5..2 equals EMPTY even though the bounds differ.
        if (isEmpty() && ((IntRange) obj).isEmpty()) {
            return true;
        }
        IntRange other = (IntRange) obj;
        return getFirst() == other.getFirst() && getLast() == other.getLast();
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // The fixed -1 keeps the hash consistent with equals for all empty ranges.
            return -1;
        }
        return Integer.valueOf(getLast()).hashCode() + (Integer.valueOf(getFirst()).hashCode() * 31);
    }

    @Override
    public final boolean isEmpty() {
        // Checks only the bounds; the step is not considered.
        return getFirst() > getLast();
    }

    @Override
    public final String toString() {
        // The step is not shown, so ranges with different steps can print alike.
        return getFirst() + ".." + getLast();
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
