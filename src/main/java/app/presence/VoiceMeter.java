package app.presence;

import app.beauty.NamedThreadFactory;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the user's own talk from the microphone's 10 ms buffers, on its "presence-voice"
 * thread. A buffer is voiced when its RMS (int16 scale) is above TALK_RMS; a turn starts with a
 * voiced buffer and ends after TURN_END_MS of unvoiced ones.
 */
public final class VoiceMeter {
    static final double TALK_RMS = 500.0;
    static final long BUFFER_MS = 10L;
    static final long TURN_END_MS = 500L;

    public final AudioProcessingController controller;
    /** Ms from the session's start to this meter's start; talk times count from the session's start. */
    public final long offsetMs;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(12));
    public final AtomicInteger talkTurns = new AtomicInteger();
    public final AtomicLong talkMs = new AtomicLong();
    public final AtomicLong firstTalkMs = new AtomicLong(-1L);
    public final VoiceProcessor processor;

    // Voice thread only.
    public long streamMs;
    public long quietMs = TURN_END_MS;

    public VoiceMeter(AudioProcessingController controller, long offsetMs) {
        this.controller = controller;
        this.offsetMs = offsetMs;
        this.processor = new VoiceProcessor(1, this, null);
        controller.capturePostProcessing.addProcessor(processor);
    }

    /** One buffer of samples. */
    public final void measure(float[] samples) {
        double sum = 0;
        for (float s : samples) sum += (double) s * s;
        boolean voiced = samples.length > 0 && Math.sqrt(sum / samples.length) > TALK_RMS;
        if (voiced) {
            if (quietMs >= TURN_END_MS) {
                talkTurns.incrementAndGet();
                firstTalkMs.compareAndSet(-1L, offsetMs + streamMs);
            }
            talkMs.addAndGet(BUFFER_MS);
            quietMs = 0;
        } else {
            quietMs += BUFFER_MS;
        }
        streamMs += BUFFER_MS;
    }
}
