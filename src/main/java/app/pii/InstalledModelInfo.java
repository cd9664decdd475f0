/*
 * Immutable value describing one installed model: its integer version, the file holding it and a
 * SHA-256 string, with equality, hashing and a text form built from all three fields.
 */
package app.pii;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;

public final class InstalledModelInfo {
    public final int version;
    public final File file;
    public final String sha256;

    public InstalledModelInfo(int version, File file, String sha256) {
        this.version = version;
        this.file = file;
        this.sha256 = sha256;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstalledModelInfo)) {
            return false;
        }
        InstalledModelInfo installedModelInfo = (InstalledModelInfo) other;
        if (this.version != installedModelInfo.version) {
            return false;
        }
        // Intrinsics.areEqual compares file and sha256 null-tolerantly, so two instances with null
        // fields in the same places are equal.
        if (!Intrinsics.areEqual(this.file, installedModelInfo.file)) {
            return false;
        }
        return Intrinsics.areEqual(this.sha256, installedModelInfo.sha256);
    }

    public final int hashCode() {
        // Combines in the order version, file, sha256 as ((version * 31) + file hash) * 31 +
        // sha256 hash; it dereferences file and sha256, so both must be non-null to hash.
        return this.sha256.hashCode() + ((this.file.hashCode() + (Integer.hashCode(this.version) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Installed(version=");
        sb.append(this.version);
        sb.append(", file=");
        sb.append(this.file);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(")");
        return sb.toString();
    }
}
