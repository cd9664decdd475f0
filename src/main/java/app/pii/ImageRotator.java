/*
 * Wraps PiiDetector.rotateJpeg as a two-argument Kotlin function reference, so a rotation can be
 * passed around as a value.
 */
package app.pii;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** PiiDetector::rotateJpeg as a function: (JPEG bytes, degrees) → rotated JPEG bytes. */
public final class ImageRotator extends FunctionReferenceImpl implements Function2 {
    public final int kind;

    public ImageRotator(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object bytes, Object degrees) {
        // degrees may be any Number and is truncated to int before rotating, so 90.7 becomes 90.
        return PiiDetector.rotateJpeg((byte[]) bytes, ((Number) degrees).intValue());
    }
}
