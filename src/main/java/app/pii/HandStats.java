/*
 * Immutable holder for five float measurements of one text line plus a handwritten verdict, with
 * value equality, a hash and a readable string. equals and hashCode both use every field, so two
 * instances built from the same numbers compare equal and hash alike.
 */
package app.pii;

import app.common.HashSteps;

public final class HandStats {
    public final float heightCv;
    public final float baselineJitter;
    public final float angleSpread;
    public final float confSpread;
    public final float minCharConf;
    public final boolean handwritten;

    public HandStats(float heightCv, float baselineJitter, float angleSpread,
                     float confSpread, float minCharConf, boolean handwritten) {
        this.heightCv = heightCv;
        this.baselineJitter = baselineJitter;
        this.angleSpread = angleSpread;
        this.confSpread = confSpread;
        this.minCharConf = minCharConf;
        this.handwritten = handwritten;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof HandStats)) return false;
        HandStats other = (HandStats) obj;
        // Float.compare, rather than ==, makes NaN equal to NaN and keeps 0.0f and -0.0f apart,
        // the same way Float.hashCode treats them, so equal objects keep equal hashes.
        if (Float.compare(this.heightCv, other.heightCv) != 0) return false;
        if (Float.compare(this.baselineJitter, other.baselineJitter) != 0) return false;
        if (Float.compare(this.angleSpread, other.angleSpread) != 0) return false;
        if (Float.compare(this.confSpread, other.confSpread) != 0) return false;
        if (Float.compare(this.minCharConf, other.minCharConf) != 0) return false;
        return this.handwritten == other.handwritten;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(this.heightCv) * 31;
        result = HashSteps.floatStep(this.baselineJitter, result, 31);
        result = HashSteps.floatStep(this.angleSpread, result, 31);
        result = HashSteps.floatStep(this.confSpread, result, 31);
        result = HashSteps.floatStep(this.minCharConf, result, 31);
        // The boolean's hash is added last without a further multiply, closing the chain that
        // starts from heightCv.
        return Boolean.hashCode(this.handwritten) + result;
    }

    @Override
    public final String toString() {
        return "Hand(heightCv=" + this.heightCv + ", baselineJitter=" + this.baselineJitter + ", angleSpread=" + this.angleSpread
                + ", confSpread=" + this.confSpread + ", minCharConf=" + this.minCharConf + ", handwritten=" + this.handwritten + ")";
    }
}
