package app.core;

import android.graphics.Rect;
import android.util.Size;

/**
 * Holds the resolution, crop rect and rotation degrees; equals and hashCode require a and b to be
 * non-null.
 */
public final class ResolutionInfoInternal {
    public final Size a;
    public final Rect b;
    public final int c;

    public ResolutionInfoInternal(Size size, Rect rect, int i) {
        this.a = size;
        this.b = rect;
        this.c = i;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ResolutionInfoInternal) {
            ResolutionInfoInternal resolutionInfoInternal = (ResolutionInfoInternal) obj;
            if (this.a.equals(resolutionInfoInternal.a) && this.b.equals(resolutionInfoInternal.b) && this.c == resolutionInfoInternal.c) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Each step XORs in a field and multiplies by 1000003, and int overflow wraps; for
        // example, with a zero hash on both objects and c = 90, the result is (1000003 * 1000003 *
        // 1000003, wrapped) ^ 90.
        return ((((this.a.hashCode() ^ 1000003) * 1000003) ^ this.b.hashCode()) * 1000003) ^ this.c;
    }

    public final String toString() {
        return "ResolutionInfoInternal{resolution=" + String.valueOf(this.a) + ", cropRect=" + String.valueOf(this.b) + ", rotationDegrees=" + this.c + "}";
    }
}
