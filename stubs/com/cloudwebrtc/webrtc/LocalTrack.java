// Stand-in for the flutter_webrtc plugin's com.cloudwebrtc.webrtc.LocalTrack (not served): a track
// that this device captures.
package com.cloudwebrtc.webrtc;

import org.webrtc.MediaStreamTrack;

public class LocalTrack {
    public final MediaStreamTrack track;

    public LocalTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
