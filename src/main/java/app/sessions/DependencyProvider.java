/*
 * Builds one of three objects on each get() call, picked by the tag: tag 0 builds a
 * TranscriptSession tied to a coroutine scope on the supplied dispatcher, tag 1 builds a
 * ContextStorage over a Context and a Storage, and any other tag builds a Gateway. The container
 * gives the fixed value and the supplier gives the per-call dependency, whose expected type
 * depends on the tag.
 */
package app.sessions;

import android.content.Context;

import app.callbacks.CallbackLambda;
import app.config.Gateway;
import app.config.StoreConfig;
import app.inject.Container;
import app.inject.DelegateSupplier;
import app.inject.Provider;
import app.provider.Supplier;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class DependencyProvider implements Provider {
    public final int tag;
    public final Container container;
    public final Supplier provider;

    @Override
    public final Object get() {
        switch (this.tag) {
            case 0: {
                final Context appContext = (Context) this.container.value;
                // The supplier is asked again on every get(), and nothing is cached here, so each
                // call builds a new session with a new scope.
                final CoroutineContext blockingDispatcher = (CoroutineContext) this.provider.get();
                Intrinsics.checkNotNullParameter(appContext, "appContext");
                Intrinsics.checkNotNullParameter(blockingDispatcher, "blockingDispatcher");
                final CallbackLambda callback = new CallbackLambda(new SessionsLambda(0), 12);
                // The session's scope runs on the dispatcher passed in, not on a default one, so
                // its work stays on that dispatcher.
                final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(blockingDispatcher);
                final ContextLambda contextLambda = new ContextLambda(appContext, 0);
                return TranscriptSession.create(StoreConfig.INSTANCE, callback, scope, contextLambda);
            }
            case 1: {
                final Context context = (Context) this.container.value;
                final Storage storage = (Storage) this.provider.get();
                return new ContextStorage(context, storage);
            }
            default: {
                // Any tag other than 0 and 1 reaches this branch, so the supplier must then yield
                // a NamedThreadFactory and the container must hold a CoroutineContext.
                final NamedThreadFactory factory = (NamedThreadFactory) this.provider.get();
                final CoroutineContext context = (CoroutineContext) this.container.value;
                return new Gateway(factory, context);
            }
        }
    }

    public DependencyProvider(final Container container, final DelegateSupplier provider, final int tag) {
        this.tag = tag;
        this.container = container;
        this.provider = provider;
    }

    /**
     * Fixes tag 2, which selects the Gateway branch; the supplier and container arguments come in
     * a different order than in the other constructor.
     */
    public DependencyProvider(final DelegateSupplier provider, final Container container) {
        this.tag = 2;
        this.provider = provider;
        this.container = container;
    }
}
