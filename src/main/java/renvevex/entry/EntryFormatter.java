/*
 * Renders one map entry whose key is an EntryKey as a line with two leading spaces, the key's
 * name, " = " and the value. Byte arrays are printed as comma-separated numbers, and any other
 * value goes through String.valueOf.
 */
package renvevex.entry;

import kotlin.collections.ArraysKt;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import util.Outlines;

/**
 * Formats a map entry as an indented "key = value" line.
 */
public final class EntryFormatter extends Lambda implements Function1 {
    /**
     * A single stateless instance, with arity 1 to match Function1.
     */
    public static final EntryFormatter INSTANCE_FORMATTER = new EntryFormatter(1);

    @Override
    public final Object invoke(Object entryObj) {
        Map.Entry entry = (Map.Entry) entryObj;
        Object value = entry.getValue();
        String valueStr = (value instanceof byte[])
                ? ArraysKt.joinToString((byte[]) value, ", ", "", "", -1, "...", null)
                : String.valueOf(entry.getValue());
        return Outlines.concat(new StringBuilder("  "),
                ((EntryKey) entry.getKey()).name, " = ", valueStr);
    }

    public EntryFormatter(int arity) {
        super(arity);
    }
}
