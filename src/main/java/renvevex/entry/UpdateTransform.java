package renvevex.entry;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * The update step that {@link TransformingDataStore} hands its store: the stored value goes to the
 * caller's transform, whose result is stored.
 */
public final class UpdateTransform implements Function2 {
    public final Function2 transform;

    public UpdateTransform(Function2 transform, Continuation continuation) {
        this.transform = transform;
    }

    @Override
    public final Object invoke(Object value, Object continuation) {
        return transform.invoke(value, continuation);
    }
}
