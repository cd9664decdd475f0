package app.core;

import android.graphics.Rect;
import android.util.Size;

/**
 * Holds the resolution, crop rect and rotation degrees; equals and hashCode require resolution and cropRect to be
 * non-null.
 */
public final class ResolutionInfoInternal {
    public final Size resolution;
    public final Rect cropRect;
    public final int rotationDegrees;

    public ResolutionInfoInternal(Size resolution, Rect cropRect, int rotationDegrees) {
        this.resolution = resolution;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ResolutionInfoInternal) {
            ResolutionInfoInternal other = (ResolutionInfoInternal) obj;
            if (this.resolution.equals(other.resolution) && this.cropRect.equals(other.cropRect) && this.rotationDegrees == other.rotationDegrees) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Each step XORs in a field and multiplies by 1000003, and int overflow wraps; for
        // example, with a zero hash on both objects and rotationDegrees = 90, the result is (1000003 * 1000003 *
        // 1000003, wrapped) ^ 90.
        return ((((this.resolution.hashCode() ^ 1000003) * 1000003) ^ this.cropRect.hashCode()) * 1000003) ^ this.rotationDegrees;
    }

    public final String toString() {
        return "ResolutionInfoInternal{resolution=" + String.valueOf(this.resolution) + ", cropRect=" + String.valueOf(this.cropRect) + ", rotationDegrees=" + this.rotationDegrees + "}";
    }
}
