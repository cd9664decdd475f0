package app.download;

import app.core.StringConcat;

import com.google.android.gms.internal.mlkit_genai_speech.c_2;

import kotlin.jvm.internal.Intrinsics;

import textutil.StringJoiner;

/**
 * Value type for one remote entry. Only kind is null-checked at construction.
 */
public final class RemoteItem {

    public final String kind;
    public final String minAppVersion;
    public final String sha256;
    public final long size;
    public final String url;
    public final String version;
    public final boolean wifiOnly;

    public RemoteItem(String str, String str2, String str3, String str4, long j, String str5, boolean z) {
        Intrinsics.checkNotNullParameter(str, "kind");
        this.kind = str;
        this.version = str2;
        this.url = str3;
        this.sha256 = str4;
        this.size = j;
        this.minAppVersion = str5;
        this.wifiOnly = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteItem)) {
            return false;
        }
        RemoteItem remoteItem = (RemoteItem) obj;
        // All seven fields take part, including size and the wifiOnly flag.
        if (!Intrinsics.areEqual(this.kind, remoteItem.kind) || !Intrinsics.areEqual(this.version, remoteItem.version) || !Intrinsics.areEqual(this.url, remoteItem.url) || !Intrinsics.areEqual(this.sha256, remoteItem.sha256) || this.size != remoteItem.size || !Intrinsics.areEqual(this.minAppVersion, remoteItem.minAppVersion) || this.wifiOnly != remoteItem.wifiOnly) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Covers the same seven fields as equals, and the two must change together to stay
        // consistent.
        return Boolean.hashCode(this.wifiOnly) + c_2.g((Long.hashCode(this.size) + c_2.g(c_2.g(c_2.g(this.kind.hashCode() * 31, 31, this.version), 31, this.url), 31, this.sha256)) * 31, 31, this.minAppVersion);
    }

    /**
     * Lists every field in constructor order.
     */
    public final String toString() {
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
