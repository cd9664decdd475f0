package app.presence;

import app.audio.TurnDispatcher;

import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.RejectedExecutionException;

/**
 * The voice meter's parts, by kind: 0 is its final task (hands the totals to the dispatcher), 1 the
 * microphone tap (copies each buffer, never blocking the audio thread), 2 the measuring of one copy.
 */
public final class VoiceProcessor implements Runnable, AudioProcessingAdapter.ExternalAudioFrameProcessing {
    public final int kind;
    public final VoiceMeter meter;
    public final Object arg;
    public volatile boolean stopped;

    public VoiceProcessor(int kind, VoiceMeter meter, Object arg) {
        this.kind = kind;
        this.meter = meter;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((TurnDispatcher) arg).complete(new VoiceSnapshot(meter.talkTurns.get(), meter.talkMs.get(), meter.firstTalkMs.get()));
                return;
            default:
                meter.measure((float[]) arg);
        }
    }

    @Override
    public void initialize(int sampleRateHz, int numChannels) {
    }

    @Override
    public void reset(int newRate) {
    }

    @Override
    public void process(int numBands, int numFrames, ByteBuffer buffer) {
        if (stopped) return;
        FloatBuffer floats = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] samples = new float[floats.remaining()];
        floats.get(samples);
        try {
            meter.executor.execute(new VoiceProcessor(2, meter, samples));
        } catch (RejectedExecutionException ignored) {
            // the meter is stopping: the buffer is not measured
        }
    }
}
