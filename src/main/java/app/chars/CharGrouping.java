package app.chars;

import java.util.Iterator;

import kotlin.collections.Grouping;
import kotlin.text.StringsKt;

/** The characters of a text, each its own key (for counting how often each occurs). */
public final class CharGrouping implements Grouping {
    public final CharSequence text;
    public final int kind;

    public CharGrouping(CharSequence text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public Iterator sourceIterator() {
        return StringsKt.iterator(text);
    }

    @Override
    public Object keyOf(Object c) {
        return c;
    }
}
