package app.download;

import kotlin.jvm.functions.Function1;

import kotlin.ResultKt;

import kotlin.Unit;
import kotlin.Result;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-kind switchers, loaders and manifest handlers.
 * Registering a kind replays its currently installed payload to the switcher, but only if
 * ModerationRegistry.store is already set.
 */
public final class ModerationRegistry {
    public static final ModerationRegistry INSTANCE = new ModerationRegistry();
    public static final HashMap switchers = new HashMap();
    public static final HashMap loaders = new HashMap();
    public static final HashMap handlers = new HashMap();
    public static final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Null until set. Until then, register() does not replay installed payloads.
     */
    public static volatile ModerationStore store;

    /**
     * @param loader stored for the kind.
     * @param switcher receives an installed payload; called with the recorded one at registration
     *                 and with each payload that a sync run installs.
     */
    public static void register(String kind, Function1 loader, Function1 switcher) {
        // Synchronizes on INSTANCE, the same lock ModerationTask takes to read these maps.
        synchronized (INSTANCE) {
            switchers.put(kind, switcher);
            loaders.put(kind, loader);
        }
        // Read once so the null check and the use see the same store.
        ModerationStore store = ModerationRegistry.store;
        if (store != null) {
            InstalledItem installedItem = (InstalledItem) store.readState().get(kind);
            if (installedItem != null) {
                Object outcome;
                // The switcher runs outside the lock, and a failure is only logged so registration
                // still completes.
                try {
                    switcher.invoke(installedItem);
                    outcome = Unit.INSTANCE;
                } catch (Throwable ex) {
                    outcome = ResultKt.createFailure(ex);
                }
                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (error != null) {
                    Log.e("MODERATION", "[MOD] " + kind + ": load failed", error);
                }
            }
        }
    }
}
