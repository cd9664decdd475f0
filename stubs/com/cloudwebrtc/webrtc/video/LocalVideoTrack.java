// Stand-in for the flutter_webrtc plugin's com.cloudwebrtc.webrtc.video.LocalVideoTrack (not
// served): each captured frame runs through the processors in the order they were added, each
// one handing its result to the next, and the last result goes to the track's sinks.
package com.cloudwebrtc.webrtc.video;

import com.cloudwebrtc.webrtc.LocalTrack;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVideoTrack extends LocalTrack implements VideoSink {
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    private final CopyOnWriteArrayList<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public LocalVideoTrack(VideoTrack track) {
        super(track);
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.addIfAbsent(processor);
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        processors.remove(processor);
    }

    /** A frame from the camera. */
    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame out = frame;
        for (ExternalVideoFrameProcessing processor : processors) out = processor.onFrame(out);
        ((VideoTrack) track).deliver(out);
    }
}
