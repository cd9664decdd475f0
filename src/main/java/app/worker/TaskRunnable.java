package app.worker;

import app.evidence.EvidenceManager;

import kotlin.jvm.functions.Function0;

/** Runs a block through its manager, which logs a failure instead of throwing it. */
public final class TaskRunnable implements Runnable {
    public final EvidenceManager manager;
    public final String tag;
    public final Function0 block;
    public final int kind;

    public TaskRunnable(EvidenceManager manager, String tag, Function0 block, int kind) {
        this.manager = manager;
        this.tag = tag;
        this.block = block;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.manager.runSafely(this.tag, this.block);
    }
}
