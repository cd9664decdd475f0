// Stand-in for WebRTC's org.webrtc.MediaStreamTrack (WebRTC for Android is not served).
package org.webrtc;

public class MediaStreamTrack {
}
