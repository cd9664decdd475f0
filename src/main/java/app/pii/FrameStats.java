package app.pii;

import java.util.List;

/** What the frame analysis found in one line: its origin, the text, the values, and when it was first seen. */
public final class FrameStats {
    public final String origin;
    public final String text;
    public final List values;
    public final long firstSeenMs;

    public FrameStats(String origin, String text, List values, long firstSeenMs) {
        this.origin = origin;
        this.text = text;
        this.values = values;
        this.firstSeenMs = firstSeenMs;
    }
}
