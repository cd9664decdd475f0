package app.presence;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Triple;

import org.webrtc.VideoFrame;

/**
 * One Runnable type for many jobs: opcode picks the case, and each case casts owner, payload and
 * intArg to its own types. The creator must pass matching types, or the cast fails inside run().
 */
public final class TaskRunnable implements Runnable {

    public final int opcode;
    public final Object owner;
    public final Object payload;
    public final int intArg;

    public TaskRunnable(Object owner, int intArg, Object payload, int opcode) {
        this.opcode = opcode;
        this.owner = owner;
        this.intArg = intArg;
        this.payload = payload;
    }

    /**
     * This constructor takes payload before intArg. It sets the same fields as the other one.
     */
    public TaskRunnable(Object owner, Object payload, int intArg, int opcode) {
        this.opcode = opcode;
        this.owner = owner;
        this.payload = payload;
        this.intArg = intArg;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0: {
                FaceFrameAnalyzer analyzer = (FaceFrameAnalyzer) this.owner;
                VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) this.payload;
                try {
                    Triple frame;
                    // The source buffer is released whether conversion succeeds or throws. Only
                    // the converted copy is used after this.
                    try {
                        frame = FaceFrameAnalyzer.detectFace(buffer);
                    } finally {
                        buffer.release();
                    }
                    // Checked after conversion, so a frame that finishes after the analyzer was
                    // stopped never reaches the detector.
                    if (frame != null && !analyzer.stopped) {
                        InputImage image = InputImage.fromByteArray(
                                (byte[]) frame.getFirst(),
                                ((Number) frame.getSecond()).intValue(),
                                ((Number) frame.getThird()).intValue(),
                                this.intArg,
                                InputImage.IMAGE_FORMAT_NV21
                        );

                        // Blocks this worker thread for up to 10 seconds waiting for the detector.
                        // Whatever this throws lands in the handlers below.
                        List faces = (List) Tasks.await(analyzer.detector.process(image), 10L, TimeUnit.SECONDS);
                        // The elapsed time is measured from the analyzer's startMs.
                        analyzer.totals.record(faces.size(), SystemClock.elapsedRealtime() - analyzer.startMs);
                    }
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // code 14: the detection model is not available
                    if (cause instanceof MlKitException && ((MlKitException) cause).getErrorCode() == 14) {
                        ((AtomicInteger) analyzer.totals.modelUnavailable).incrementAndGet();
                    } else {
                        // Other execution failures are reported. reportFailure logs only the first
                        // one per analyzer.
                        analyzer.reportFailure(e);
                    }
                } catch (Throwable th) {
                    analyzer.reportFailure(th);
                } finally {
                    // Cleared on every path, including failures, so want() can grant the next
                    // frame.
                    analyzer.busy.set(false);
                }
            }
            break;
        }
    }
}
