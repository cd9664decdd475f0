// Stand-in for flutter_webrtc's com.cloudwebrtc.webrtc.audio.AudioProcessingController (not served):
// the two points where WebRTC hands 10 ms audio buffers to the app's processors.
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {
    /** The local microphone after WebRTC's own processing. */
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();
    /** The remote audio before it is played. */
    public final AudioProcessingAdapter renderPreProcessing = new AudioProcessingAdapter();
}
