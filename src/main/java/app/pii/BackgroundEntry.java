package app.pii;

/** A text that stays in one place: since when, where, and when it was last seen. */
public final class BackgroundEntry {
    public long since;
    public double x;
    public double y;
    public long lastSeen;
}
