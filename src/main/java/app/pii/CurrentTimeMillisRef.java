/*
 * Kotlin function-reference object for System.currentTimeMillis with arity 0, owner System and JVM
 * signature "()J"; the shared instance CURRENT_TIME_MILLIS can be passed wherever a no-argument
 * clock function is expected.
 */
package app.pii;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeMillisRef extends FunctionReferenceImpl implements Function0 {
    public static final CurrentTimeMillisRef CURRENT_TIME_MILLIS = new CurrentTimeMillisRef(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeMillisRef(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        // Each call reads the clock afresh and boxes the long, because Function0.invoke must
        // return an Object.
        return Long.valueOf(System.currentTimeMillis());
    }
}
