/*
 * Describes an item offered for download: kind, version, source URL, expected SHA-256 digest,
 * size, minimum app version and a Wi-Fi-only flag. Equality and hashing cover all seven fields,
 * and ItemComparator sorts these items by size.
 */
package app.download;

import app.core.StringConcat;

import app.common.HashSteps;

import kotlin.jvm.internal.Intrinsics;

import textutil.StringJoiner;

public final class RemoteItem {

    public final String kind;
    public final String minAppVersion;
    public final String sha256;
    public final long size;
    public final String url;
    public final String version;
    public final boolean wifiOnly;

    public RemoteItem(String kind, String version, String url, String sha256, long size, String minAppVersion, boolean wifiOnly) {
        // Only kind is checked for null. The other string fields may arrive as given.
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.kind = kind;
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.minAppVersion = minAppVersion;
        this.wifiOnly = wifiOnly;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteItem)) {
            return false;
        }
        RemoteItem remoteItem = (RemoteItem) obj;
        // Compares the long size and the boolean wifiOnly by value and the string fields with
        // null-safe equality, so two items with the same URL but different digests are not equal.
        if (!Intrinsics.areEqual(this.kind, remoteItem.kind) || !Intrinsics.areEqual(this.version, remoteItem.version) || !Intrinsics.areEqual(this.url, remoteItem.url) || !Intrinsics.areEqual(this.sha256, remoteItem.sha256) || this.size != remoteItem.size || !Intrinsics.areEqual(this.minAppVersion, remoteItem.minAppVersion) || this.wifiOnly != remoteItem.wifiOnly) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the seven fields in declaration order with multiplier 31, consistent with equals.
        // Only kind is dereferenced directly.
        return Boolean.hashCode(this.wifiOnly) + HashSteps.stringStep((Long.hashCode(this.size) + HashSteps.stringStep(HashSteps.stringStep(HashSteps.stringStep(this.kind.hashCode() * 31, 31, this.version), 31, this.url), 31, this.sha256)) * 31, 31, this.minAppVersion);
    }

    public final String toString() {
        // Produces the form Item(kind=..., version=..., url=..., sha256=..., size=...,
        // minAppVersion=..., wifiOnly=...).
        StringBuilder sb = StringJoiner.startBuilder("Item(kind=", this.kind, ", version=", this.version, ", url=");
        StringConcat.appendFields(sb, this.url, ", sha256=", this.sha256, ", size=");
        sb.append(this.size);
        sb.append(", minAppVersion=");
        sb.append(this.minAppVersion);
        sb.append(", wifiOnly=");
        sb.append(this.wifiOnly);
        sb.append(")");
        return sb.toString();
    }
}
