// Stand-in for the flutter_webrtc plugin's com.cloudwebrtc.webrtc.audio.AudioProcessingController
// (not served): the microphone's buffers pass capturePostProcessing, received audio passes
// renderPreProcessing.
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();
    public final AudioProcessingAdapter renderPreProcessing = new AudioProcessingAdapter();
}
