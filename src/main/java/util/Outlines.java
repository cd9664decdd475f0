package util;

/**
 * Outlines that R8 made: an array of the given length (an enum's values, read for their count), and
 * a builder's text with parts appended.
 */
public final class Outlines {

    public static Object[] createArray(int length) {
        return new Object[length];
    }

    public static String concat(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }
}
