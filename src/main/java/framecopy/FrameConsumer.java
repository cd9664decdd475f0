package framecopy;

import org.webrtc.VideoFrame;

/** Takes copies of a local track's frames (presence face checks, the ML Kit probe). */
public interface FrameConsumer {
    /** 0 skips this frame; otherwise the longest side wanted for the copy, e.g. 640. */
    int want(long nowMs);

    /** A copy of the unfiltered frame; the consumer releases it. */
    void onCopy(VideoFrame.I420Buffer copy, int rotation, long timestampNs);

    /** The frame granted by want() could not be copied. */
    void onDropped();
}
