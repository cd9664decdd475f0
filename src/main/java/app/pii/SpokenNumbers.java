/*
 * Collects, for one side, the strings stored in PiiDetector.speechWindows whose time is at or
 * after a given moment, in the window's order.
 */
package app.pii;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function2;

/** (side, sinceMs) → the numbers that side said since then, as the line check remembered them. */
public final class SpokenNumbers implements Function2 {
    @Override
    public final Object invoke(Object side, Object sinceMs) {
        long since = ((Number) sinceMs).longValue();
        List<String> out = new ArrayList<>();
        // Holds the map's lock while reading so the window is not changed mid-iteration.
        synchronized (PiiDetector.speechWindows) {
            ArrayDeque<Pair<Long, String>> window = PiiDetector.speechWindows.get((String) side);
            // A side with no window gives an empty list, not null.
            if (window != null) {
                for (Pair<Long, String> heard : window) {
                    // Inclusive: with since 5000, an entry stamped 5000 is kept.
                    if (heard.getFirst() >= since) {
                        out.add(heard.getSecond());
                    }
                }
            }
        }
        return out;
    }
}
