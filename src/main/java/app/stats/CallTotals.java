package app.stats;

import app.presence.MaxOperator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Face checks of one presence session; written by the face worker, read by snapshots. */
public final class CallTotals {
    public final AtomicInteger checkedCount = new AtomicInteger();
    public final AtomicInteger withFaceCount = new AtomicInteger();
    public final AtomicInteger maxFaces = new AtomicInteger();
    /** Ms from the session's start to the first frame with a face; -1 until then. */
    public final AtomicLong firstFaceMs = new AtomicLong(-1L);
    public final AtomicInteger modelUnavailable = new AtomicInteger();

    /** One finished face check that found faces faces, elapsedMs into the session. */
    public final void record(int faces, long elapsedMs) {
        checkedCount.incrementAndGet();
        if (faces > 0) {
            withFaceCount.incrementAndGet();
            firstFaceMs.compareAndSet(-1L, elapsedMs);
        }
        maxFaces.accumulateAndGet(faces, new MaxOperator());
    }
}
