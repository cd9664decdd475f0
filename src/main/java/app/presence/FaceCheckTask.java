package app.presence;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Triple;

import org.webrtc.VideoFrame;

/**
 * One face check of a presence session, on the analyzer's worker thread: the frame copy becomes
 * NV21, the detector looks at it, and the session's totals count the result. (TaskRunnable's
 * opcode 0 holds the same job among library callbacks that this app doesn't build.)
 */
public final class FaceCheckTask implements Runnable {
    public final FaceFrameAnalyzer analyzer;
    public final VideoFrame.I420Buffer buffer;
    public final int rotation;

    public FaceCheckTask(FaceFrameAnalyzer analyzer, VideoFrame.I420Buffer buffer, int rotation) {
        this.analyzer = analyzer;
        this.buffer = buffer;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        try {
            Triple frame;
            // The source buffer is released whether conversion succeeds or throws.
            try {
                frame = FaceFrameAnalyzer.toNv21Frame(buffer);
            } finally {
                buffer.release();
            }
            // A frame that finishes after the analyzer was stopped never reaches the detector.
            if (frame != null && !analyzer.stopped) {
                InputImage image = InputImage.fromByteArray((byte[]) frame.getFirst(), ((Number) frame.getSecond()).intValue(),
                        ((Number) frame.getThird()).intValue(), rotation, InputImage.IMAGE_FORMAT_NV21);
                // Blocks this worker thread for up to 10 seconds waiting for the detector.
                List faces = (List) Tasks.await(analyzer.detector.process(image), 10L, TimeUnit.SECONDS);
                analyzer.totals.record(faces.size(), SystemClock.elapsedRealtime() - analyzer.startMs);
            }
        } catch (ExecutionException e) {
            // code 14: the detection model is not available
            if (e.getCause() instanceof MlKitException && ((MlKitException) e.getCause()).getErrorCode() == MlKitException.UNAVAILABLE) {
                analyzer.totals.modelUnavailable.incrementAndGet();
            } else {
                analyzer.reportFailure(e);
            }
        } catch (Throwable th) {
            analyzer.reportFailure(th);
        } finally {
            // Cleared on every path, so want() can grant the next frame.
            analyzer.busy.set(false);
        }
    }
}
