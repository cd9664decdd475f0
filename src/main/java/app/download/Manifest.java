/*
 * Pairs a release tag with a map of items, compared and hashed by value.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class Manifest {

    public final Map items;
    public final String release;

    public Manifest(String release, Map items) {
        this.release = release;
        this.items = items;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Manifest)) {
            return false;
        }
        Manifest other = (Manifest) obj;
        // Two manifests are equal only when both the release and the whole items map are equal, so
        // a single changed entry makes them differ.
        if (!Intrinsics.areEqual(this.release, other.release) || !Intrinsics.areEqual(this.items, other.items)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The release is weighted by 31 before the map's hash is added. Both fields must be
        // non-null.
        return this.items.hashCode() + (this.release.hashCode() * 31);
    }

    public final String toString() {
        return "Manifest(release=" + this.release + ", items=" + this.items + ")";
    }
}
