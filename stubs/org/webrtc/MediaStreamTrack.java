// Stand-in for WebRTC's org.webrtc.MediaStreamTrack (WebRTC for Android is not served).
package org.webrtc;

public class MediaStreamTrack {
    private final String id;

    public MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
