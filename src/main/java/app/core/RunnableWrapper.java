package app.core;

import android.os.Process;

/** Runs a thread's work after setting up the thread; kind 2: background priority (presence face checks). */
public final class RunnableWrapper implements Runnable {
    public final Runnable runnable;
    public final int kind;

    public RunnableWrapper(Runnable runnable, int kind) {
        this.runnable = runnable;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
        }
    }
}
