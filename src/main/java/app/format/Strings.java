package app.format;

/** String building shared by the PII logs: the parts joined in order. */
public final class Strings {
    private Strings() {
    }

    public static StringBuilder builder(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }

    public static String concat(String... parts) {
        return builder(parts).toString();
    }
}
