package app.pii;

import kotlin.jvm.functions.Function1;

/**
 * Expiry test for what the frame analysis keeps between frames, by kind: 0 and 1 number readings
 * (CacheEntry) not seen for 10 s, 2 text boxes (TrackedBox) not seen for 60 s, 3 app-screen hit
 * times older than 30 s.
 */
public final class TimeoutFilter implements Function1 {
    public final long now;
    public final int kind;

    public TimeoutFilter(long now, int kind) {
        this.now = now;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object item) {
        switch (kind) {
            case 0:
            case 1:
                return now - ((CacheEntry) item).lastSeenMs > 10000L;
            case 2:
                return now - ((TrackedBox) item).lastSeenMs > 60000L;
            default:
                return now - ((Number) item).longValue() > 30000L;
        }
    }
}
