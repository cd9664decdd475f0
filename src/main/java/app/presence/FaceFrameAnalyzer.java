/*
 * Samples a call's video for face detection at a limited rate. Callers of want() decide from its
 * answer whether to copy a frame, and a non-zero answer claims the busy flag. The copied I420
 * buffer then arrives in onCopy and goes as a FaceCheckTask to this analyzer's own single-thread
 * executor. A drop or a rejected task frees the flag. toNv21Frame prepares a buffer for the
 * detector, and results go into the CallTotals shared with the session. PresencePlugin sets
 * stopped and shuts the executor down when it releases the analyzer.
 */
package app.presence;

import app.beauty.NamedThreadFactory;
import app.stats.CallTotals;

import kotlin.Lazy;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;

import com.google.mlkit.vision.face.FaceDetector;

import framecopy.FrameConsumer;
import framecopy.Nv21Converter;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.VideoFrame;

public final class FaceFrameAnalyzer implements FrameConsumer {
    public final FaceDetector detector;
    /**
     * Set by a granted want() and cleared on a drop, on a rejected task, or by the check once it
     * ends. While it is set, want() answers 0.
     */
    public final AtomicBoolean busy;
    public final ExecutorService executor;
    public final long startMs;
    public final CallTotals totals;
    /**
     * Starts at 0, so the first want() passes as soon as now is at least 2000.
     */
    public volatile long lastRequestMs;
    public volatile boolean reported;
    /**
     * Set by PresencePlugin on release or after a failed attach. From then on want() answers 0.
     */
    public volatile boolean stopped;

    public FaceFrameAnalyzer(FaceDetector detector, CallTotals totals, long startMs) {
        Intrinsics.checkNotNullParameter(totals, "totals");
        this.detector = detector;
        this.totals = totals;
        this.startMs = startMs;
        // reading the field initializes DetectorHolder
        Lazy lazy = DetectorHolder.executor;
        // Each analyzer gets its own single thread, so checks run one at a time off the caller's
        // thread and can be shut down together with the analyzer.
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(11));
        Intrinsics.checkNotNullExpressionValue(newSingleThreadExecutor, "newSingleThreadExecutor(...)");
        this.executor = newSingleThreadExecutor;
        this.busy = new AtomicBoolean(false);
    }

    // at most one check every 2000 ms, and only while no check is running
    @Override
    public int want(long now) {
        if (this.stopped || now - this.lastRequestMs < 2000L) {
            return 0;
        }
        // Updated before the busy check, so a request refused because a check is still running
        // also restarts the 2000 ms wait.
        this.lastRequestMs = now;
        // Only the caller that wins the compareAndSet gets a non-zero answer; 0 means no frame is
        // wanted.
        return this.busy.compareAndSet(false, true) ? 640 : 0;
    }

    @Override
    public void onCopy(VideoFrame.I420Buffer i420Buffer, int rotation, long timestamp) {
        try {
            this.executor.execute(new FaceCheckTask(this, i420Buffer, rotation));
        } catch (RejectedExecutionException e) {
            // A shut-down executor rejects the task, and no task will then release the buffer or
            // clear busy, so both happen here.
            i420Buffer.release();
            this.busy.set(false);
        }
    }

    /**
     * The caller keeps ownership of i420Buffer and must release it; only the crop and scaled
     * buffers made here are released here. Returns null for frames under 32 pixels on either side,
     * or when a conversion yields a non-positive size.
     */
    public static Triple toNv21Frame(VideoFrame.I420Buffer i420Buffer) {
        int width = i420Buffer.getWidth();
        int height = i420Buffer.getHeight();
        if (width < 32 || height < 32) {
            return null;
        }
        // Frames whose longer side is at most 800 pixels are converted at full size.
        if (Math.max(width, height) <= 800) {
            Triple converted = Nv21Converter.toNv21(i420Buffer);
            if (((Number) converted.getSecond()).intValue() <= 0 || ((Number) converted.getThird()).intValue() <= 0) {
                return null;
            }
            return converted;
        }
        // larger frames are scaled so the longer side is 640, with even sizes
        long scaledWidth = width * 640L / Math.max(width, height);
        long scaledHeight = height * 640L / Math.max(width, height);
        VideoFrame.Buffer crop = i420Buffer.cropAndScale(0, 0, width, height, (int) scaledWidth & (-2), (int) scaledHeight & (-2));
        try {
            // toI420 may yield null; then no frame is produced, and the outer finally still
            // releases the crop.
            VideoFrame.I420Buffer scaled = crop.toI420();
            if (scaled == null) {
                return null;
            }
            try {
                Triple converted = Nv21Converter.toNv21(scaled);
                if (((Number) converted.getSecond()).intValue() <= 0 || ((Number) converted.getThird()).intValue() <= 0) {
                    return null;
                }
                return converted;
            } finally {
                scaled.release();
            }
        } finally {
            crop.release();
        }
    }

    @Override
    public void onDropped() {
        // A copy that never happened frees busy, so a later want() can ask again.
        this.busy.set(false);
    }

    /**
     * Logs only the first failure per analyzer, so repeated errors do not flood the log.
     */
    public final void reportFailure(Throwable th) {
        if (this.reported) {
            return;
        }
        this.reported = true;
        Log.w("PRESENCE", "[FACE] face check failed (video of the call is not affected)", th);
    }
}
