// Stand-in for flutter_webrtc's com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter (not served):
// it calls each added processor with every audio buffer that WebRTC hands it.
package com.cloudwebrtc.webrtc.audio;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioProcessingAdapter {
    public interface ExternalAudioFrameProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }

    private final List<ExternalAudioFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public void addProcessor(ExternalAudioFrameProcessing processor) {
        processors.add(processor);
    }

    public void removeProcessor(ExternalAudioFrameProcessing processor) {
        processors.remove(processor);
    }

    /** One buffer of float samples from WebRTC's audio thread. */
    public void process(int numBands, int numFrames, ByteBuffer buffer) {
        for (ExternalAudioFrameProcessing processor : processors) processor.process(numBands, numFrames, buffer);
    }
}
