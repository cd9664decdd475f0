package app.counting;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.Grouping;
import kotlin.text.StringsKt;

/**
 * Items of a list or the characters of a text, keyed for counting how often each occurs: kind 1
 * keys (OCR line, number) pairs by their number; the other kinds key each item by itself.
 */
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
        return kind == 1 ? ((Pair) item).getSecond() : item;
    }
}
