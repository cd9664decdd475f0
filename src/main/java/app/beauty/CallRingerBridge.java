package app.beauty;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class CallRingerBridge {

    // GL-thread role (GpuPixelBeauty, BeautyDispatchTask): GPUPixel's chain lives on the one
    // "gpupixel-gl" thread of GpuPixelBeauty.glExecutor.

    /** How long a caller waits for a GL task before giving up with a TimeoutException. */
    private static final long GL_TASK_TIMEOUT_MS = 2000L;

    /** Runs task on the GL thread and waits for it; its exception is rethrown to the caller. */
    public static void runOnGlThread(Runnable task) throws Exception {
        if (Thread.currentThread().getId() == GpuPixelBeauty.glThreadId) {
            task.run();
            return;
        }
        GpuPixelBeauty.glThreadStarted = true;
        Future<?> done = GpuPixelBeauty.glExecutor.submit(() -> {
            GpuPixelBeauty.glThreadId = Thread.currentThread().getId();
            task.run();
        });
        try {
            done.get(GL_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            GpuPixelBeauty.glThreadReady = true;
        } catch (ExecutionException e) {
            GpuPixelBeauty.glThreadFailed = true;
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** GPUPixel ships native code for arm64-v8a only. */
    public static boolean isSupported(Context context) {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }
}
