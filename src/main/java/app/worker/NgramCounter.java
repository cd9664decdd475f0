/*
 * Sources the start index of every n-token window and keys each one by its tokens joined with
 * single spaces, so equal windows share a key.
 */
package app.worker;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.Grouping;
import kotlin.ranges.RangesKt;

/** Groups the runs of n neighbouring tokens by their joined text, for counting. */
public final class NgramCounter implements Grouping {
    public final int n;
    public final List tokens;

    public NgramCounter(int n, List tokens) {
        this.n = n;
        this.tokens = tokens;
    }

    @Override
    public Iterator sourceIterator() {
        // Gives size - n + 1 starts, clamped at zero: 5 tokens with n = 3 give 0, 1, 2, and an n
        // above the size gives none.
        return RangesKt.until(0, Math.max(0, tokens.size() - n + 1)).iterator();
    }

    @Override
    public Object keyOf(Object start) {
        int i = (Integer) start;
        return CollectionsKt.joinToString(tokens.subList(i, i + n), " ", "", "", -1, "...", null);
    }
}
