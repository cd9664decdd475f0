package app.common;

import java.util.Map;

/** Reads call arguments for the beauty filter. */
public final class PeppyProcessor {
    private PeppyProcessor() {
    }

    /** The number under key in args, or 0 when it is missing or not a number. */
    public static double readSetting(String key, Map<?, ?> args) {
        Object value = args.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }
}
