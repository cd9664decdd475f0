package app.strings;

/** Starts a string from five parts (outlined concatenation). */
public final class StringJoiner {
    private StringJoiner() {
    }

    public static StringBuilder begin(String a, String b, String c, String d, String e) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        sb.append(e);
        return sb;
    }
}
