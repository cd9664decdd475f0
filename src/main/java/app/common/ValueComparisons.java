package app.common;

/** Comparison of primitive values. */
public final class ValueComparisons {
    private ValueComparisons() {
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }
}
