package app.surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.capture.CaptureSession;
import app.capture.ProcessResult;
import app.graphics.SurfaceSize;
import app.tasks.CompleterCallback;
import app.tasks.Futures;
import app.tasks.PiiModelTask;
import app.tasks.SnapshotProvider;
import app.worker.ProcessorCore;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Plays two callback roles, and which one applies depends on what source holds. As a future
 * resolver it builds a texture of the stored size from a CaptureSession's core and returns it in a
 * future that is already complete. As a completer attacher it hands a snapshot request of that
 * size to a DefaultSurfaceProcessor, which completes the future later. Each path casts source to
 * its own type, so a source of the other type fails with ClassCastException.
 */
public final class SnapshotFunction implements CallbackToFutureAdapter.Resolver, SnapshotProvider
{
    public final Object source;
    public final int width;
    public final int height;

    public SnapshotFunction(Object source, int width, int height)
    {
        this.source = source;
        this.width = width;
        this.height = height;
    }

    @Override
    public ListenableFuture apply(Object ignored) {
        CaptureSession session = (CaptureSession) this.source;

        ProcessorCore core = session.core;
        int w = this.width;
        int h = this.height;

        return Futures.immediateFuture(new ProcessResult(core.createTexture(w, h, 1), (SurfaceSize) core.surfaceSize, h));
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        DefaultSurfaceProcessor processor = (DefaultSurfaceProcessor) this.source;
        SnapshotRequest request = new SnapshotRequest(this.width, this.height, completer);

        PiiModelTask task = new PiiModelTask(15, processor, request);
        CompleterCallback callback = new CompleterCallback(1, completer);
        processor.b(task, callback);

        // The returned string only labels the future for debugging in CallbackToFutureAdapter.
        return "DefaultSurfaceProcessor#snapshot";
    }

}
