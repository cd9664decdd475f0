package app.pii;

/** A box of text followed over the frames of a track: where it was last seen, how often, and its best reading. */
public final class TrackedBox {
    /** Centre, as fractions of the frame. */
    public float x;
    public float y;
    public long lastSeenMs;
    public int count;
    public String label = "";
    public float score = Float.NEGATIVE_INFINITY;
    /** When the best reading was taken. */
    public long bestReadingMs;
    /** Already reported. */
    public boolean reported;
    /** Seen within the first 15 s of the session: part of the scene rather than something shown. */
    public final boolean persistent;
    private boolean done;

    public TrackedBox(float x, float y, long timeMs, boolean persistent) {
        this.x = x;
        this.y = y;
        this.lastSeenMs = timeMs;
        this.bestReadingMs = timeMs;
        this.persistent = persistent;
    }

    public final void markDone() {
        this.done = true;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final float getScore() {
        return this.score;
    }

    public final long getBestReadingMs() {
        return this.bestReadingMs;
    }
}
