package app.audio;

/** Feeds one copied tap frame into the side's chunker, on the side's executor. */
public final class SegmentTask implements Runnable {
    public final AudioTapProcessor tap;
    public final float[] chunk;
    public final int count;
    public final int rate;
    public final long relMs;

    public SegmentTask(AudioTapProcessor tap, float[] chunk, int count, int rate, long relMs) {
        this.tap = tap;
        this.chunk = chunk;
        this.count = count;
        this.rate = rate;
        this.relMs = relMs;
    }

    @Override
    public final void run() {
        // Frames queued before the tap closed are dropped too.
        if (tap.closed) return;
        tap.sink.feed(chunk, count, rate, relMs);
    }
}
