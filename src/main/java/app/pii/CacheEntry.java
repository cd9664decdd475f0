package app.pii;

import java.util.ArrayList;

/** The readings of one number box on screen over several frames. */
public final class CacheEntry {
    public final ArrayList texts = new ArrayList();
    public float x;
    public float y;
    public final long firstSeenMs;
    public long lastSeenMs;

    public CacheEntry(float x, float y, long firstSeenMs, long lastSeenMs) {
        this.x = x;
        this.y = y;
        this.firstSeenMs = firstSeenMs;
        this.lastSeenMs = lastSeenMs;
    }
}
