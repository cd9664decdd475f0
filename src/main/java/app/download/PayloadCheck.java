package app.download;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Merged lambdas chosen by kind. Kind 4 is the moderation sync's "usable by this app" check of a
 * downloaded payload: the loader registered for the item's kind must accept the file; a kind
 * without a loader takes any file.
 */
public final class PayloadCheck implements Function2 {
    public final int kind;

    public PayloadCheck(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        RemoteItem entry = (RemoteItem) p1;
        File part = (File) p2;
        Function1 loader;
        synchronized (ModerationRegistry.INSTANCE) {
            loader = (Function1) ModerationRegistry.loaders.get(entry.kind);
        }
        return loader == null || Boolean.TRUE.equals(loader.invoke(part));
    }
}
