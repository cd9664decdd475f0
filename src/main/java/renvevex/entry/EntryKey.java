/*
 * Wraps a name as a key whose equality, hash code and string form come from that name alone, so
 * keys with equal names match in maps.
 */
package renvevex.entry;

import kotlin.jvm.internal.Intrinsics;

/**
 * Key identified by its name.
 */
public final class EntryKey {
    public final String name;

    public EntryKey(String name) {
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof EntryKey)) return false;
        return Intrinsics.areEqual(this.name, ((EntryKey) o).name);
    }

    @Override
    public final int hashCode() { return name.hashCode(); }

    @Override
    public final String toString() { return name; }
}
