package framecopy;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import org.webrtc.VideoFrame;

/** Hands copies of local tracks' frames to consumers, beside the call's own video. */
public final class FrameCopies {
    /** While a track's beauty processor dispatched within this time, its copier leaves frames to it. */
    static final long DISPATCH_QUIET_MS = 500L;

    private FrameCopies() {
    }

    /** Adds consumer to the local track's copier; false when the track is not a local video track. */
    public static boolean attach(FlutterWebRTCPlugin plugin, String trackId, FrameConsumer consumer) {
        LocalTrack track = plugin != null ? plugin.getLocalTrack(trackId) : null;
        if (!(track instanceof LocalVideoTrack)) return false;
        synchronized (FrameCopier.copiers) {
            FrameCopier copier = FrameCopier.copiers.get(trackId);
            if (copier == null || copier.track != track) {
                copier = new FrameCopier((LocalVideoTrack) track);
                ((LocalVideoTrack) track).addProcessor(copier);
                FrameCopier.copiers.put(trackId, copier);
            }
            copier.consumers.addIfAbsent(consumer);
        }
        return true;
    }

    /** Removes consumer; the track's copier goes when it has none left. */
    public static void detach(String trackId, FrameConsumer consumer) {
        synchronized (FrameCopier.copiers) {
            FrameCopier copier = FrameCopier.copiers.get(trackId);
            if (copier == null) return;
            copier.consumers.remove(consumer);
            if (copier.consumers.isEmpty()) {
                FrameCopier.copiers.remove(trackId);
                copier.track.removeProcessor(copier);
            }
        }
    }

    /** An unfiltered frame from the beauty processor of trackId, for the consumers of that track. */
    public static void dispatchFrame(String trackId, VideoFrame.Buffer buffer, int rotation) {
        FrameCopier copier;
        synchronized (FrameCopier.copiers) {
            copier = FrameCopier.copiers.get(trackId);
        }
        if (copier == null) return;
        copier.lastDispatchMs = System.currentTimeMillis();
        copier.copyTo(buffer, rotation, System.nanoTime());
    }
}
