/*
 * Samples frames from a local WebRTC video track at most once per interval. Each sample is scaled
 * down to an I420 image no wider than 320 pixels with even dimensions, and its three planes, sizes
 * and strides go to the sink as a map. Every frame, sampled or not, is returned unchanged, so the
 * video passing through the track is not altered. The busy flag, the timestamps and the counter
 * are the only state kept between calls.
 */
package app.beauty;

import android.util.Log;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

import app.sessions.SwitchLambda;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class FrameSampler implements LocalVideoTrack.ExternalVideoFrameProcessing {
    public final long intervalMs;
    /**
     * Set before a sample is copied and cleared in the outer finally block, so a frame arriving
     * meanwhile is passed through instead of sampled.
     */
    public volatile boolean busy;
    public volatile long lastSampleMillis;
    public volatile long lastLogMillis;
    public volatile int frameCount;
    public final SwitchLambda sink;

    public FrameSampler(long intervalMs, SwitchLambda sink) {
        this.intervalMs = intervalMs;
        this.sink = sink;
    }

    @Override // com.cloudwebrtc.webrtc.video.LocalVideoTrack.ExternalVideoFrameProcessing
    public final VideoFrame onFrame(VideoFrame frame) {
        long now = System.currentTimeMillis();
        if (this.busy || now - this.lastSampleMillis < this.intervalMs) {
            return frame;
        }
        this.busy = true;
        this.lastSampleMillis = now;
        // The sample time is recorded before conversion, so a frame that fails to convert still
        // uses up the interval. The counter counts sampled frames, not every frame seen.
        this.frameCount++;
        // Throttled diagnostic log showing that frames are being sampled.
        if (now - this.lastLogMillis >= 2000) {
            this.lastLogMillis = now;
            Log.i("ModerationSampler", "VisionDiag-native onFrame firing: sampled=" + this.frameCount
                    + " (" + frame.getRotatedWidth() + "x" + frame.getRotatedHeight() + ")");
        }
        try {
            try {
                VideoFrame.Buffer buff = frame.getBuffer();
                // The I420 buffer is released in the inner finally once copying ends, on every
                // path past the null check, including when the sink throws.
                VideoFrame.I420Buffer src = buff.toI420();
                if (src == null) {
                    this.busy = false;
                    return frame;
                }
                try {
                    int srcW = src.getWidth();
                    int srcH = src.getHeight();
                    if (srcW > 0 && srcH > 0) {
                        // Width is capped at 320 and rounded down to even, and height keeps the
                        // aspect ratio, also rounded down to even. For example, 640x480 gives
                        // 320x240, and 321x241 gives 320x240. A source 1 pixel wide gives width 0,
                        // so no sample is sent.
                        int cappedW = srcW <= 320 ? srcW : 320;
                        int outW = (cappedW / 2) * 2;
                        int outH = (((srcH * outW) / srcW) / 2) * 2;
                        if (outW > 0 && outH > 0) {
                            int outStrideY = outW;
                            int outChromaW = outW / 2;
                            int outChromaH = outH / 2;
                            // Source chroma planes use rounded-up half sizes, as I420 does for odd
                            // dimensions. The output needs no rounding because its sizes are even.
                            int srcChromaW = (srcW + 1) / 2;
                            int srcChromaH = (srcH + 1) / 2;
                            // Output planes are packed with a stride equal to their width, which
                            // is why yStride is reported as outW and the chroma strides as
                            // outChromaW.
                            byte[] outY = new byte[outStrideY * outH];
                            byte[] outU = new byte[outChromaW * outChromaH];
                            byte[] outV = new byte[outChromaW * outChromaH];
                            ByteBuffer srcYBuf = src.getDataY();
                            int srcYStride = src.getStrideY();
                            int row = 0;
                            while (row < outH) {
                                // Nearest-neighbour mapping: output row r reads source row
                                // srcH*r/outH, so with 480 rows scaled to 240, row 10 reads row
                                // 20. The long product keeps large sizes from overflowing, and
                                // coerceIn keeps the index inside the plane.
                                int srcRow = RangesKt.coerceIn((int) (((long) srcH * row) / outH), 0, srcH - 1);
                                int srcBase = srcRow * srcYStride;
                                int outBase = row * outStrideY;
                                int col = 0;
                                while (col < outStrideY) {
                                    int srcCol = (int) (((long) col * srcW) / outStrideY);
                                    int clampedSrcCol = RangesKt.coerceIn(srcCol, 0, srcW - 1);
                                    outY[outBase + col] = srcYBuf.get(srcBase + clampedSrcCol);
                                    col++;
                                }
                                row++;
                            }
                            ByteBuffer srcUBuf = src.getDataU();
                            int srcUStride = src.getStrideU();
                            ByteBuffer srcVBuf = src.getDataV();
                            int srcVStride = src.getStrideV();
                            int chromaRow = 0;
                            while (chromaRow < outChromaH) {
                                // Chroma uses the same nearest-neighbour mapping over the
                                // half-size planes. U and V share one output index, but each reads
                                // at an offset based on its own source stride.
                                int srcChromaRow = RangesKt.coerceIn((int) (((long) chromaRow * srcChromaH) / outChromaH), 0, srcChromaH - 1);
                                int outChromaBase = chromaRow * outChromaW;
                                int chromaCol = 0;
                                while (chromaCol < outChromaW) {
                                    int scaledCol = (int) (((long) srcChromaW * chromaCol) / outChromaW);
                                    int srcChromaCol = RangesKt.coerceIn(scaledCol, 0, srcChromaW - 1);
                                    int outIdx = outChromaBase + chromaCol;
                                    outU[outIdx] = srcUBuf.get((srcChromaRow * srcUStride) + srcChromaCol);
                                    outV[outIdx] = srcVBuf.get((srcChromaRow * srcVStride) + srcChromaCol);
                                    chromaCol++;
                                }
                                chromaRow++;
                            }
                            this.sink.invoke(MapsKt.mapOf(new Pair[] {
                                    new Pair("width", Integer.valueOf(outW)),
                                    new Pair("height", Integer.valueOf(outH)),
                                    new Pair("yStride", Integer.valueOf(outW)),
                                    new Pair("uStride", Integer.valueOf(outChromaW)),
                                    new Pair("vStride", Integer.valueOf(outChromaW)),
                                    new Pair("yBuffer", outY),
                                    new Pair("uBuffer", outU),
                                    new Pair("vBuffer", outV)}));
                        }
                    }
                } finally {
                    src.release();
                }
            } catch (Throwable t) {
                // A failure while sampling is logged, and the original frame is still returned, so
                // the video keeps flowing.
                Log.w("ModerationSampler", "frame sample failed", t);
            }
            return frame;
        } finally {
            this.busy = false;
        }
    }
}
