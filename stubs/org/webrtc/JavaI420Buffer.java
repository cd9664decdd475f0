// Stand-in for WebRTC's org.webrtc.JavaI420Buffer (WebRTC for Android is not served): an I420
// buffer held in Java byte buffers, reference-counted; cropping and scaling are nearest-neighbour.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    /**
     * Unlike the library's buffer, nothing is freed when the count reaches zero here. The
     * library's buffer then runs its release callback, which for an allocated buffer frees the
     * native planes.
     */
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideU; }
    @Override public int getStrideV() { return strideV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        refCount.incrementAndGet();
        return this;
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() < 0) throw new IllegalStateException("released too often");
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScale(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** A new buffer holding the cropped part of src, scaled to scaleWidth x scaleHeight. */
    public static JavaI420Buffer cropAndScale(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // This always copies into a new buffer. The library's version, when the crop needs no
        // scaling, returns a view that shares src's planes and holds a reference to src.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2;
        int ch = (scaleHeight + 1) / 2;
        int ccw = Math.max(1, (cropWidth + 1) / 2);
        int cch = Math.max(1, (cropHeight + 1) / 2);
        scalePlane(src.getDataU(), src.getStrideU(), cropX / 2, cropY / 2, ccw, cch, out.dataU, out.strideU, cw, ch);
        scalePlane(src.getDataV(), src.getStrideV(), cropX / 2, cropY / 2, ccw, cch, out.dataV, out.strideV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h, ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int sy = y0 + (int) ((long) y * h / dh);
            for (int x = 0; x < dw; x++) {
                int sx = x0 + (int) ((long) x * w / dw);
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
