package framecopy;

import java.nio.ByteBuffer;

import kotlin.Triple;

import org.webrtc.VideoFrame;

/** I420 to NV21 (Y plane, then interleaved V/U), the layout ML Kit's InputImage takes from bytes. */
public final class Nv21Converter {
    private Nv21Converter() {
    }

    /** The NV21 bytes with their width and height; odd sizes are cut to even. */
    public static Triple<byte[], Integer, Integer> toNv21(VideoFrame.I420Buffer buffer) {
        int w = buffer.getWidth() & ~1;
        int h = buffer.getHeight() & ~1;
        byte[] out = new byte[w * h * 3 / 2];
        ByteBuffer y = buffer.getDataY();
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) out[row * w + col] = y.get(row * buffer.getStrideY() + col);
        }
        int o = w * h;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                out[o++] = v.get(row * buffer.getStrideV() + col);
                out[o++] = u.get(row * buffer.getStrideU() + col);
            }
        }
        return new Triple<>(out, w, h);
    }
}
