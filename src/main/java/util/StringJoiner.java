package util;

/**
 * Outlines that R8 made: an array of the given length (an enum's values, read for their count).
 */
public final class StringJoiner {

    public static Object[] createArray(int length) {
        return new Object[length];
    }
}
