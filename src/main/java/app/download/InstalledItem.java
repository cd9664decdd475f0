/*
 * Holds one downloaded item found on disk: its kind, version, SHA-256 digest, file and release
 * tag. It has value equality over all five fields and a short label for display.
 */
package app.download;

import app.core.StringConcat;

import app.common.HashSteps;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import textutil.StringJoiner;

import java.io.File;

public final class InstalledItem {

    public final File file;
    public final String kind;
    public final String release;
    public final String sha256;
    public final String version;

    public InstalledItem(String kind, String version, String sha256, File file, String release) {
        // Only kind is checked for null. Version, sha256, file and release are stored as given.
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.kind = kind;
        this.version = version;
        this.sha256 = sha256;
        this.file = file;
        this.release = release;
    }

    /**
     * Uses the first eight digest characters, or the whole digest if it is shorter. For example,
     * kind "nsfw", version "3" and digest "abcdef1234" give "nsfw 3 (abcdef12)".
     */
    public final String label() {
        String shortHash = StringsKt.take(this.sha256, 8);
        return this.kind + " " + this.version + " (" + shortHash + ")";
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstalledItem)) {
            return false;
        }
        InstalledItem installedItem = (InstalledItem) obj;
        if (!Intrinsics.areEqual(this.kind, installedItem.kind) || !Intrinsics.areEqual(this.version, installedItem.version) || !Intrinsics.areEqual(this.sha256, installedItem.sha256) || !Intrinsics.areEqual(this.file, installedItem.file) || !Intrinsics.areEqual(this.release, installedItem.release)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields in declaration order with multiplier 31, matching equals. file and
        // release are dereferenced directly, so both must be non-null here.
        return this.release.hashCode() + ((this.file.hashCode() + HashSteps.stringStep(HashSteps.stringStep(this.kind.hashCode() * 31, 31, this.version), 31, this.sha256)) * 31);
    }

    public final String toString() {
        return StringConcat.finish(StringJoiner.startBuilder("Installed(kind=", this.kind, ", version=", this.version, ", sha256=").append(this.sha256).append(", file=").append(this.file).append(", release="), this.release, ")");
    }
}
