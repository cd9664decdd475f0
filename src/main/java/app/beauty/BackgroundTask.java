package app.beauty;

import app.pii.PiiDetector;

import kotlin.Pair;

/** Background upkeep runnables chosen by kind. */
public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // 2: every 5 s, user asks that the host has not refused within a minute go on to the call
        // rule (CallActionRunnable kind 2), and a model kept aside is adopted once no call is on
        new CallActionRunnable(2).run();
        Pair pending = PiiDetector.pendingModel;
        if (pending != null && !PiiDetector.callActive.invoke()) {
            PiiDetector.pendingModel = null;
            PiiDetector.model = (app.pii.PiiModel) pending.getFirst();
            PiiDetector.modelVersion = (String) pending.getSecond();
        }
    }
}
