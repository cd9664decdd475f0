/*
 * Immutable value that pairs a nonzero camera state type code with an optional error. Equality and
 * hashing go through StringJoiner helpers for the type, and through the error's own equals and
 * hashCode, with null handled.
 */
package app.core;

import app.util.StringJoiner;

public final class CameraState {
    public final int type;
    public final CameraError error;

    public CameraState(int type, CameraError error) {
        // A type code of zero is rejected, so every constructed instance has a nonzero type; the
        // error may be null.
        if (type == 0) {
            throw new NullPointerException("Null type");
        }
        this.type = type;
        this.error = error;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CameraState) {
            CameraState cameraState = (CameraState) obj;
            int type = this.type;
            int otherType = cameraState.type;
            if (StringJoiner.sameType(type, otherType)) {
                CameraError error = this.error;
                CameraError otherError = cameraState.error;
                if (error == null ? otherError == null : error.equals(otherError)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        // With a null error the result is (typeHash ^ 1000003) * 1000003, and int overflow wraps.
        int typeHash = (StringJoiner.typeHash(this.type) ^ 1000003) * 1000003;
        CameraError error = this.error;
        return typeHash ^ (error == null ? 0 : error.hashCode());
    }

    public final String toString() {
        return "CameraState{type=" + StringConcat.typeName(this.type) + ", error=" + this.error + "}";
    }
}
