/*
 * Exposes System.currentTimeMillis as a zero-argument Kotlin function reference, so code that
 * takes a Function0 can read the wall clock through the shared INSTANCE.
 */
package app.download;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeFunction extends FunctionReferenceImpl implements Function0 {

    public static final CurrentTimeFunction INSTANCE = new CurrentTimeFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        // Boxes the current epoch time in milliseconds, because Function0 returns an Object.
        return Long.valueOf(System.currentTimeMillis());
    }
}
