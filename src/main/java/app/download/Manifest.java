package app.download;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Equality compares release and the items map by content.
 */
public final class Manifest {

    public final Map items;
    public final String release;

    public Manifest(String str, Map map) {
        this.release = str;
        this.items = map;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Manifest)) {
            return false;
        }
        Manifest manifest = (Manifest) obj;
        if (!Intrinsics.areEqual(this.release, manifest.release) || !Intrinsics.areEqual(this.items, manifest.items)) {
            return false;
        }
        return true;
    }

    /**
     * Needs non-null release and items, whereas equals accepts nulls.
     */
    public final int hashCode() {
        return this.items.hashCode() + (this.release.hashCode() * 31);
    }

    public final String toString() {
        return "Manifest(release=" + this.release + ", items=" + this.items + ")";
    }
}
