package app.audio;

import android.os.SystemClock;
import android.util.Log;

import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Taps the audio as a passive, best-effort side channel.
 *
 * <p>Invariants:
 *  - never changes the frame: it reads a duplicate view of the buffer
 *  - never blocks the audio thread: copies the frame and hands it to the executor
 *  - faults are swallowed locally (one log line); the call is never touched
 */
final public class AudioTapProcessor implements AudioProcessingAdapter.ExternalAudioFrameProcessing {

    public final ConnectionMode mode;
    public final long startTimeMs;

    public final ExecutorService executor;

    public final AudioChunker sink;

    public volatile boolean errorLogged;
    public volatile boolean closed;

    public AudioTapProcessor(
            ConnectionMode mode,
            long startTimeMs,
            ExecutorService executor,
            AudioChunker sink
    ) {
        this.mode = mode;
        this.startTimeMs = startTimeMs;
        this.executor = executor;
        this.sink = sink;
    }

    @Override
    public void initialize(int sampleRate, int numberOfChannels) {
    }

    @Override
    public void process(
            int numBands,
            int numFrames,
            ByteBuffer buffer
    ) {
        // Once closed, frames are dropped before any work is done.
        if (closed) return;
        try {
            long relative = SystemClock.elapsedRealtime() - startTimeMs;

            // duplicate view in native byte order (for the float conversion),
            // so the position of the shared original buffer is not touched
            ByteBuffer view = buffer.duplicate().order(ByteOrder.nativeOrder());
            // The duplicate keeps the original's position, so rewinding reads the frame from its
            // start up to its limit.
            view.rewind();
            FloatBuffer floats = view.asFloatBuffer();

            int n = floats.remaining();
            // An empty frame queues no task.
            if (n <= 0) return;

            // one copy of the frame on the audio thread; everything
            // else happens on the executor
            float[] chunk = new float[n];
            floats.get(chunk);

            // Each buffer holds 10 ms, so 480 samples give a rate of 48000.
            int sampleRate = n * 100;

            try {
                // The task gets its own copied array, so the executor never reads the shared
                // native buffer.
                executor.execute(new SegmentTask(this, chunk, n, sampleRate, relative));
            } catch (RejectedExecutionException ignored) {
                // executor rejected the task (e.g. shut down): drop the frame
            }
        } catch (Throwable failed) {
            // Only the first failure of this processor is logged, and later failures are silent.
            if (!errorLogged) {
                errorLogged = true;
                Log.e("AUDIOTURN",
                        "[AUDIOTURN][" + mode.label +
                                "] tap failed (audio of the call is not affected)",
                        failed);
            }
        }
    }

    @Override
    public void reset(int newSampleRate) {
    }

}
