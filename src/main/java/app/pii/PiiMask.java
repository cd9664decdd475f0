/*
 * Holds a 256 x 256 byte mask and rejects any other array length. Nonzero bytes are counted once,
 * so 16,384 of 65,536 gives a density of 0.25. widened is built lazily on first access.
 */
package app.pii;

import kotlin.Lazy;
import kotlin.LazyKt;
import platform.ActionTask;

/** A 256 x 256 byte mask; density is the share of nonzero bytes. */
public final class PiiMask {

    public PiiMask(byte[] bits) {
        this.bits = bits;
        if (bits.length != 65536) {
            throw new IllegalArgumentException("mask is " + bits.length + ", not 256 x 256");
        }
        var nonzero = 0;
        for (var b : bits) {
            if (b != 0) nonzero++;
        }
        density = (float) nonzero / 65536;
        margin = Math.max(1, 8);
        widened = LazyKt.lazy(new ActionTask(this, 5));
    }

    public final byte[] bits;
    public final float density;
    public final int margin;
    public final Lazy widened;
}
