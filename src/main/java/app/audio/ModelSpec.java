/*
 * Immutable value made of a name, URL, byte size and optional sha256 string, compared and hashed
 * field by field.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;
public final class ModelSpec {
    public final String name;
    public final String url;
    public final long size;
    public final String sha256;

    /**
     * name and url must be non-null, while sha256 may be null.
     */
    public ModelSpec(long size, String name, String url, String sha256) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        this.name = name;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ModelSpec)) {
            return false;
        }
        ModelSpec other = (ModelSpec) obj;
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, other.url)) {
            return false;
        }
        if (this.size != other.size) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, other.sha256)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds name, url, size and then sha256 with the usual 31 multiplier, covering the same
        // fields equals compares, so equal specs hash equally.
        int nameUrlHash = (this.name.hashCode() * 31 + this.url.hashCode()) * 31;
        int sizeHash = (Long.hashCode(this.size) + nameUrlHash) * 31;
        // A null sha256 contributes 0, which agrees with equals treating two null hashes as equal.
        return (this.sha256 == null ? 0 : this.sha256.hashCode()) + sizeHash;
    }

    @Override
    public final String toString() {
        // Renders as Spec(name=..., url=..., size=..., sha256=...), printing null for a missing
        // hash.
        return new StringBuilder("Spec(name=").append(this.name).append(", url=").append(this.url).append(", size=").append(this.size).append(", sha256=")
                .append(this.sha256).append(")").toString();
    }
}
