package app.counting;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.Grouping;
import kotlin.text.StringsKt;

/** Items (of a list, or the characters of a text), each its own key (for counting how often each occurs). */
public final class FrequencyCounter implements Grouping {
    public final Object source;
    public final int kind;

    public FrequencyCounter(Object source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Iterator sourceIterator() {
        return source instanceof CharSequence ? StringsKt.iterator((CharSequence) source) : ((List) source).iterator();
    }

    @Override
    public Object keyOf(Object item) {
        return item;
    }
}
