package app.core;

import app.util.StringJoiner;

public final class CameraState {
    public final int a;
    public final CameraError b;

    public CameraState(int i, CameraError cameraError) {
        // A type of 0 is rejected, so every instance carries a non-zero type.
        if (i == 0) {
            throw new NullPointerException("Null type");
        }
        this.a = i;
        this.b = cameraError;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CameraState) {
            CameraState cameraState = (CameraState) obj;
            int i = this.a;
            int i2 = cameraState.a;
            if (StringJoiner.sameType(i, i2)) {
                CameraError cameraError = this.b;
                CameraError cameraError2 = cameraState.b;
                if (cameraError == null ? cameraError2 == null : cameraError.equals(cameraError2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        // A null error adds 0 to the hash, which fits equals treating two null errors as equal.
        int typeHash = (StringJoiner.typeHash(this.a) ^ 1000003) * 1000003;
        CameraError cameraError = this.b;
        return typeHash ^ (cameraError == null ? 0 : cameraError.hashCode());
    }

    public final String toString() {
        return "CameraState{type=" + FileNameHelper.typeName(this.a) + ", error=" + this.b + "}";
    }
}
