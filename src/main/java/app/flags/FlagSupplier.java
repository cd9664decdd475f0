package app.flags;

import app.evidence.EvidenceStore;

import kotlin.jvm.functions.Function0;

/** Yes/no questions chosen by kind. */
public final class FlagSupplier implements Function0<Boolean> {
    public final int kind;

    public FlagSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Boolean invoke() {
        // 7: a call is on, its evidence buffer open; a new model then waits
        synchronized (EvidenceStore.registry) {
            for (Object store : EvidenceStore.registry.values()) {
                if (!((EvidenceStore) store).closed) {
                    return true;
                }
            }
        }
        return false;
    }
}
