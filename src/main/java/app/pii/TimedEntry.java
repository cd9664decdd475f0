/*
 * Immutable key, time and pair. ThresholdPredicate's default kind measures age from time.
 */
package app.pii;

import kotlin.Pair;

public final class TimedEntry {

    public TimedEntry(String key, long time, Pair value) {
        this.key = key;
        this.time = time;
        this.value = value;
    }

    public final String key;
    public final long time;
    public final Pair value;
}
