// Stand-in for WebRTC's org.webrtc.YuvHelper (libyuv, native; WebRTC for Android is not served):
// the conversion is done in Java. "ABGR" is libyuv's name for bytes R, G, B, A in memory.
package org.webrtc;

import java.nio.ByteBuffer;

public final class YuvHelper {
    private YuvHelper() {
    }

    /** RGBA bytes to I420, BT.601 limited range, chroma from the average of each 2x2 block. */
    public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
            ByteBuffer dstV, int dstStrideV, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * srcStride + x * 4;
                int r = src.get(p) & 0xff, g = src.get(p + 1) & 0xff, b = src.get(p + 2) & 0xff;
                dstY.put(y * dstStrideY + x, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int cy = 0; cy < (height + 1) / 2; cy++) {
            for (int cx = 0; cx < (width + 1) / 2; cx++) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = Math.min(cy * 2 + dy, height - 1) * srcStride + Math.min(cx * 2 + dx, width - 1) * 4;
                        r += src.get(p) & 0xff;
                        g += src.get(p + 1) & 0xff;
                        b += src.get(p + 2) & 0xff;
                    }
                }
                r >>= 2;
                g >>= 2;
                b >>= 2;
                dstU.put(cy * dstStrideU + cx, (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dstV.put(cy * dstStrideV + cx, (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
