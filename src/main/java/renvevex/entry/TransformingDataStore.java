/*
 * Wraps a DataStore so that reads pass straight through to it. Each updateData call wraps the
 * caller's transform in an UpdateTransform and then hands it, with the same continuation, to the
 * wrapped store.
 */
package renvevex.entry;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Delegating store that routes each update through {@link UpdateTransform}.
 */
public final class TransformingDataStore implements androidx.datastore.core.DataStore {
    public final androidx.datastore.core.DataStore upstream;

    public TransformingDataStore(androidx.datastore.core.DataStore upstream) {
        this.upstream = upstream;
    }

    @Override
    public final Object updateData(Function2 function2, Continuation continuation) {
        // A new wrapper is built for every update, with its second argument passed as null.
        UpdateTransform collector = new UpdateTransform(function2, null);
        return upstream.updateData(collector, continuation);
    }

    @Override
    public final kotlinx.coroutines.flow.Flow getData() {
        return upstream.getData();
    }
}
