// Stand-in for WebRTC's org.webrtc.EglBase (WebRTC for Android is not served): only the type of
// its shared context, which the encoder factory takes.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
