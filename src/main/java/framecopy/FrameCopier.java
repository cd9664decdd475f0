package framecopy;

import android.util.Log;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.VideoFrame;

/**
 * The frame processor that FrameCopies adds to a local track: it hands each frame, unchanged, to
 * the consumers of that track. While the track's beauty processor fans out the unfiltered frames
 * itself (FrameCopies.dispatchFrame), the copier leaves them to it.
 */
public final class FrameCopier implements LocalVideoTrack.ExternalVideoFrameProcessing {
    /** Copiers by track id; guarded by its own monitor. */
    public static final HashMap<String, FrameCopier> copiers = new HashMap<>();

    public final LocalVideoTrack track;
    public final CopyOnWriteArrayList<FrameConsumer> consumers = new CopyOnWriteArrayList<>();
    /** When this track's beauty processor last dispatched a frame. */
    volatile long lastDispatchMs;

    public FrameCopier(LocalVideoTrack track) {
        this.track = track;
    }

    @Override
    public VideoFrame onFrame(VideoFrame frame) {
        if (System.currentTimeMillis() - lastDispatchMs >= FrameCopies.DISPATCH_QUIET_MS) {
            copyTo(frame.getBuffer(), frame.getRotation(), frame.getTimestampNs());
        }
        return frame;
    }

    /** Gives each consumer that wants this frame its own I420 copy, scaled down to its size. */
    public void copyTo(VideoFrame.Buffer buffer, int rotation, long timestampNs) {
        long now = System.currentTimeMillis();
        for (FrameConsumer consumer : consumers) {
            int maxSide = consumer.want(now);
            if (maxSide <= 0) continue;
            try {
                int w = buffer.getWidth();
                int h = buffer.getHeight();
                int longest = Math.max(w, h);
                VideoFrame.Buffer copy;
                if (longest > maxSide) {
                    copy = buffer.cropAndScale(0, 0, w, h, Math.max(2, (int) ((long) w * maxSide / longest) & ~1),
                            Math.max(2, (int) ((long) h * maxSide / longest) & ~1));
                } else {
                    copy = buffer.cropAndScale(0, 0, w, h, w, h);
                }
                VideoFrame.I420Buffer i420 = copy.toI420();
                copy.release();
                consumer.onCopy(i420, rotation, timestampNs);
            } catch (Throwable t) {
                Log.w("FrameCopies", "frame copy failed", t);
                consumer.onDropped();
            }
        }
    }
}
