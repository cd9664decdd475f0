package app.evidence;

import runtime.FunctionReference;

import app.function.Function0;

public final class CurrentTimeMillis extends FunctionReference implements Function0<Long> {
    /**
     * Shared wall-clock source. The uploadedAt deadlines are compared against this value, so a
     * change to the system clock shifts them.
     */
    public static final CurrentTimeMillis CLOCK = new CurrentTimeMillis(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeMillis(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public Long invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
