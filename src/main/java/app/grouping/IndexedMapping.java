package app.grouping;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.Grouping;

/** Texts keyed by their length (for counting the readings of each length). */
public final class IndexedMapping implements Grouping {
    public final int kind;
    public final List texts;

    public IndexedMapping(int kind, List texts) {
        this.kind = kind;
        this.texts = texts;
    }

    @Override
    public Iterator sourceIterator() {
        return texts.iterator();
    }

    @Override
    public Object keyOf(Object text) {
        return ((String) text).length();
    }
}
