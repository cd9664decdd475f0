/*
 * Wraps System.currentTimeMillis as a Kotlin zero-argument function reference, and CLOCK is a
 * shared instance whose invoke returns the current epoch time in milliseconds as a boxed Long.
 */
package app.evidence;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeMillis extends FunctionReferenceImpl implements Function0 {
    public static final CurrentTimeMillis CLOCK = new CurrentTimeMillis(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeMillis(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public Long invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
