// Stand-in for WebRTC's org.webrtc.HardwareVideoEncoderFactory (WebRTC for Android is not served):
// lists the codecs that the device's hardware (not software) MediaCodec encoders take.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashSet;
import java.util.Set;

public class HardwareVideoEncoderFactory {
    /**
     * All three arguments are ignored here. The library's factory uses them for texture encoding,
     * Intel VP8 and listing H264 High profile.
     */
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }

    public VideoCodecInfo[] getSupportedCodecs() {
        Set<String> names = new LinkedHashSet<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.isHardwareAccelerated()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) names.add("H264");
                else if (type.equalsIgnoreCase("video/x-vnd.on2.vp8")) names.add("VP8");
                else if (type.equalsIgnoreCase("video/x-vnd.on2.vp9")) names.add("VP9");
            }
        }
        VideoCodecInfo[] codecs = new VideoCodecInfo[names.size()];
        int i = 0;
        for (String name : names) codecs[i++] = new VideoCodecInfo(name);
        return codecs;
    }
}
