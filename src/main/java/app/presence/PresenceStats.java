package app.presence;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Speech-turn totals of one side (SwitchLambda kind 11 adds each finished turn). */
public final class PresenceStats {
    public final long baseMs;
    public final AtomicLong totalSamples = new AtomicLong();
    public final AtomicInteger turnCount = new AtomicInteger();
    public final AtomicLong firstStartMs = new AtomicLong(-1L);

    public PresenceStats(long baseMs) {
        this.baseMs = baseMs;
    }
}
