package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks one at a time on a background thread of its own. */
public final class Limiter implements Executor {
    public final int kind;
    private final ExecutorService thread;

    public Limiter(int kind) {
        this.kind = kind;
        // 4: the chat-image check's reader callbacks
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "pii-image");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public final void execute(Runnable command) {
        this.thread.execute(command);
    }
}
