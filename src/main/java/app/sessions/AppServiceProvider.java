/*
 * Yields one of two objects per get() call, picked by the tag: tag 0 passes the container's
 * AppHandle to TokenCounter.create, and any other tag wraps the container's value as a Context in
 * a new ContextHolder.
 */
package app.sessions;

import android.content.Context;

import app.config.ContextHolder;
import app.inject.Container;
import app.inject.Provider;
import app.platform.AppHandle;

import kotlin.jvm.internal.Intrinsics;

public final class AppServiceProvider implements Provider {
    public final int tag;
    public final Container container;

    public AppServiceProvider(final Container container, final int tag) {
        this.tag = tag;
        this.container = container;
    }

    @Override
    public final Object get() {
        final int tag = this.tag;
        final Container container = this.container;
        switch (tag) {
            case 0: {
                // A value of the wrong type fails here with ClassCastException, before the null
                // check below runs.
                final AppHandle value = (AppHandle) container.value;
                Intrinsics.checkNotNullParameter(value, "firebaseApp");
                final TokenCounter instance = TokenCounter.INSTANCE;
                return TokenCounter.create(value);
            }
            default: {
                return new ContextHolder((Context) container.value);
            }
        }
    }
}
