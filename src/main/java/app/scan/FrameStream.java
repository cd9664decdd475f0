package app.scan;

import app.core.ErrorListener;

import app.exec.TaskExecutor;

import T3.Z5_2;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

/**
 * Feeds frames through one lazily built pipeline. Both setup failures and later results reach the
 * callback.
 */
public final class FrameStream {
    public static final TaskExecutor dispatcher = new TaskExecutor(3);
    /**
     * The field is volatile so the unlocked first read sees a fully published pipeline.
     */
    public volatile T5.c_2 pipeline;
    public volatile boolean closed;

    public final void start(U5.a_2 frame, Function1 callback) {
        if (this.closed) {
            // After close, callers get a "closed" event and no pipeline is recreated.
            callback.invoke(new ProbeEvent("closed", Collections.emptyList()));
            return;
        }

        h4.o_2 processed;
        try {
            T5.c_2 scanner = this.pipeline;
            if (scanner == null) {
                // created once, double-checked under the lock
                synchronized (this) {
                    scanner = this.pipeline;
                    if (scanner == null) {
                        scanner = Z5_2.a(new P5.b_2(256));
                        this.pipeline = scanner;
                    }
                }
            }

            h4.o_2 future = scanner.f(frame);
            int width = frame.c;
            int height = frame.d;
            processed = future.m(new M5.a_2(scanner, width, height));
        } catch (Throwable e) {
            // Synchronous failures are reported as "start: <message>" with an empty payload.
            callback.invoke(new ProbeEvent("start: " + e.getMessage(), Collections.emptyList()));
            return;
        }

        processed.j(dispatcher, new ErrorListener(11, callback, this));
    }
}
