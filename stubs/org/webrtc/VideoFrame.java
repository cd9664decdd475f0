// Stand-in for WebRTC's org.webrtc.VideoFrame (WebRTC for Android is not served): a frame is a
// reference-counted buffer, its rotation and its capture time; I420 buffers are Java arrays.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /**
     * The stub makes no checks, whereas the library's constructor throws when buffer is null or
     * rotation is not a multiple of 90.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void release() {
        buffer.release();
    }
}
