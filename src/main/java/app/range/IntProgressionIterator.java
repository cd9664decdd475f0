/*
 * Steps through the integers from first to last by step, stopping when the current value equals
 * last.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class IntProgressionIterator implements Iterator, KMappedMarker {

    public boolean hasNext;
    public final int last;
    public int next;
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        // A positive step needs first <= last and a zero or negative step needs first >= last.
        // Otherwise the iterator starts exhausted, with next set to last.
        boolean hasValues = step <= 0 ? first >= last : first <= last;
        this.step = step;
        this.last = last;
        this.hasNext = hasValues;
        this.next = !hasValues ? last : first;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override // java.util.Iterator
    public final Object next() {
        return Integer.valueOf(nextInt());
    }

    public final int nextInt() {
        int value = this.next;
        // Requires last to be reachable from first by step. For example, (1, 7, 3) yields 1, 4, 7,
        // and then hasNext turns false.
        if (value != this.last) {
            this.next = this.step + value;
            return value;
        }
        // On an empty start such as (5, 1, 1), next already equals last with hasNext false, so the
        // first call throws.
        if (!this.hasNext) {
            throw new NoSuchElementException();
        }
        this.hasNext = false;
        return value;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
