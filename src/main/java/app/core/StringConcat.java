/*
 * Static helpers that join strings by plain concatenation, either returning a new string or
 * appending to a caller's StringBuilder in argument order. The class holds no state and cannot be
 * instantiated.
 */
package app.core;

/** String-building helpers that several classes share (outlined concatenations). */
public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String separator, String b) {
        return a + separator + b;
    }

    /** a, a line break, then b. */
    public static String joinLines(String a, String separator, String b) {
        return a + separator + b;
    }

    /**
     * Puts the number between the two strings, so surround(3, "[", "]") gives "[3]".
     */
    public static String surround(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    /**
     * Appends the four strings in order and returns nothing, so the caller keeps the builder and
     * reads it later.
     */
    public static void appendFields(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    public static void appendAll(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * Returns the builder's whole text, including anything appended before this call, not just a
     * and b.
     */
    public static String finish(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String joinParts(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
}
