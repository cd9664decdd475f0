// Stand-in for WebRTC's org.webrtc.EglBase (WebRTC for Android is not served): only its Context type is used.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
