// Stand-in for the flutter_webrtc plugin's com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
// (not served): one stage of the audio path (capture or playout); each 10 ms buffer goes to every
// processor added.
package com.cloudwebrtc.webrtc.audio;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioProcessingAdapter {
    public interface ExternalAudioFrameProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }

    private final CopyOnWriteArrayList<ExternalAudioFrameProcessing> processors = new CopyOnWriteArrayList<>();
    private int sampleRateHz = 48000;

    public void addProcessor(ExternalAudioFrameProcessing processor) {
        if (processors.addIfAbsent(processor)) processor.initialize(sampleRateHz, 1);
    }

    public void removeProcessor(ExternalAudioFrameProcessing processor) {
        processors.remove(processor);
    }

    /** One buffer of float samples (int16 scale, native order) from the audio device. */
    public void process(int sampleRateHz, int numFrames, ByteBuffer buffer) {
        if (sampleRateHz != this.sampleRateHz) {
            this.sampleRateHz = sampleRateHz;
            for (ExternalAudioFrameProcessing processor : processors) processor.reset(sampleRateHz);
        }
        for (ExternalAudioFrameProcessing processor : processors) processor.process(1, numFrames, buffer.duplicate().order(buffer.order()));
    }
}
