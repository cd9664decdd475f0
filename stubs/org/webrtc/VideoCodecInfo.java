// Stand-in for WebRTC's org.webrtc.VideoCodecInfo (WebRTC for Android is not served).
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name) {
        this.name = name;
    }
}
