// Stand-in for the flutter_webrtc plugin's com.cloudwebrtc.webrtc.FlutterWebRTCPlugin (not served):
// only the audio processing controller that the app's audio taps reach.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;

public class FlutterWebRTCPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final AudioProcessingController audioProcessingController = new AudioProcessingController();

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    public AudioProcessingController getAudioProcessingController() {
        return audioProcessingController;
    }
}
