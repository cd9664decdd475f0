package app.presence;

/** A counter that ActionTask kind 6 pre-increments. */
public final class SequenceCounter {
    public int value;
}
