package renvevex.entry;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Delegating store that routes each update through {@link UpdateTransform}.
 */
public final class TransformingFlow implements K0.i {
    public final K0.i upstream;

    public TransformingFlow(K0.i upstream) {
        this.upstream = upstream;
    }

    @Override
    public final Object a(Function2 function2, Continuation continuation) {
        // Only updates are wrapped in UpdateTransform. getData passes the upstream data through
        // unchanged.
        UpdateTransform collector = new UpdateTransform(function2, null);
        return upstream.a(collector, continuation);
    }

    @Override
    public final c8.e_2 getData() {
        return upstream.getData();
    }
}
