package app.exec;

import java.util.concurrent.Executor;

/** Executors chosen by kind. */
public final class TaskExecutor implements Executor {
    public final int kind;

    public TaskExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        // 3: runs the QR result callbacks on the thread that completes the scan
        command.run();
    }
}
