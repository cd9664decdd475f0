// Stand-in for WebRTC's org.webrtc.VideoSink (WebRTC for Android is not served).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
