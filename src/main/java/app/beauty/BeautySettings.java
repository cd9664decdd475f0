/*
 * Immutable value holding six filter strengths, used as the settings a beauty processor is given
 * when it is built or updated.
 */
package app.beauty;

/**
 * Strengths of the beauty filter effects.
 */
public final class BeautySettings {

    public final float smooth;
    public final float whiten;
    public final float faceSlim;
    public final float eyeZoom;
    public final float lipstick;
    public final float blusher;

    public BeautySettings(float smooth, float whiten, float faceSlim,
            float eyeZoom, float lipstick, float blusher) {
        this.smooth   = smooth;
        this.whiten   = whiten;
        this.faceSlim = faceSlim;
        this.eyeZoom  = eyeZoom;
        this.lipstick = lipstick;
        this.blusher  = blusher;
    }

    /**
     * Float.compare makes NaN equal to NaN and treats 0.0f and -0.0f as different, unlike ==.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BeautySettings)) return false;
        BeautySettings o = (BeautySettings) obj;
        return Float.compare(smooth, o.smooth) == 0
                && Float.compare(whiten, o.whiten) == 0
                && Float.compare(faceSlim, o.faceSlim) == 0
                && Float.compare(eyeZoom, o.eyeZoom) == 0
                && Float.compare(lipstick, o.lipstick) == 0
                && Float.compare(blusher, o.blusher) == 0;
    }

    @Override
    public final int hashCode() {
        // Float.hashCode agrees with Float.compare, so settings that are equal always hash alike.
        // Fields are folded as r = 31 * r + h in declaration order, so swapping two strengths
        // usually changes the hash.
        int r = Float.hashCode(smooth);
        r = 31 * r + Float.hashCode(whiten);
        r = 31 * r + Float.hashCode(faceSlim);
        r = 31 * r + Float.hashCode(eyeZoom);
        r = 31 * r + Float.hashCode(lipstick);
        r = 31 * r + Float.hashCode(blusher);
        return r;
    }

    @Override
    public final String toString() {
        return "BeautySettings(smooth=" + smooth
                + ", whiten=" + whiten
                + ", faceSlim=" + faceSlim
                + ", eyeZoom=" + eyeZoom
                + ", lipstick=" + lipstick
                + ", blusher=" + blusher + ")";
    }

}
