package app.core;

/**
 * String-building outlines.
 */
public final class FileNameHelper {

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static void appendFields(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    public static String finish(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
}
