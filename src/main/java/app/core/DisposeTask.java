package app.core;

import app.evidence.EvidenceManager;
import app.evidence.PruneTask;

/** Upkeep runnables chosen by kind. */
public final class DisposeTask implements Runnable {
    public final Object target;
    public final int kind;

    public DisposeTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // 27: packages the due incidents and drops stale buffers, on the manager's own thread
        EvidenceManager manager = (EvidenceManager) this.target;
        manager.runSafely("upkeep", new PruneTask(manager, 1));
    }
}
