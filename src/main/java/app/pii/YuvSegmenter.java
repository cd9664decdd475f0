/*
 * Runs a segmentation model on a camera frame. The frame is resampled to a 256x256 RGB float grid,
 * run through the interpreter, and each cell gets its highest of six class scores, giving a
 * 65536-byte class map. Both buffers are reused across calls, so segment is synchronized.
 */
package app.pii;

import kotlin.ranges.RangesKt;
import app.imaging.ColorMath;
import app.scan.YuvFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import org.tensorflow.lite.Interpreter;

public final class YuvSegmenter {
    public static volatile YuvSegmenter instance;
    public final Interpreter interpreter;
    public final ByteBuffer inputBuffer;
    public final ByteBuffer outputBuffer;

    public YuvSegmenter(Interpreter interpreter) {
        this.interpreter = interpreter;
        // 256*256 pixels x 3 floats x 4 bytes in; the output holds 256*256 x 6 scores x 4 bytes.
        this.inputBuffer = ByteBuffer.allocateDirect(786432).order(ByteOrder.nativeOrder());
        this.outputBuffer = ByteBuffer.allocateDirect(1572864).order(ByteOrder.nativeOrder());
    }

    public final synchronized PiiMask segment(YuvFrame yuvFrame, int width, int height) {
        this.inputBuffer.rewind();
        float gridSize = 256;
        // Samples a 256x256 grid and converts each YUV pixel to RGB model input.
        for (int y = 0; y < 256; y++) {
            // Maps grid cell centres back to source rows; height 1024 sends y=0 to row 2. coerceIn
            // keeps rounding inside the frame.
            int sourceY = RangesKt.coerceIn((int) (((y + 0.5f) * height) / gridSize), 0, height - 1);
            for (int x = 0; x < 256; x++) {
                int pixel = yuvFrame.pixelAt(RangesKt.coerceIn((int) (((x + 0.5f) * width) / gridSize), 0, width - 1), sourceY);
                // The shifts read Y, U and V from bits 16-23, 8-15 and 0-7. U and V are centred on
                // zero before conversion to RGB.
                float luma = (pixel >> 16) & 255;
                float chromaU = ((pixel >> 8) & 255) - 128.0f;
                float chromaV = (pixel & 255) - 128.0f;
                this.inputBuffer.putFloat(ColorMath.channel((1.402f * chromaV) + luma));
                this.inputBuffer.putFloat(ColorMath.channel((luma - (0.344f * chromaU)) - (chromaV * 0.714f)));
                this.inputBuffer.putFloat(ColorMath.channel((chromaU * 1.772f) + luma));
            }
        }
        this.inputBuffer.rewind();
        this.outputBuffer.rewind();
        this.interpreter.run(this.inputBuffer, this.outputBuffer);
        this.outputBuffer.rewind();
        FloatBuffer scores = this.outputBuffer.asFloatBuffer();
        byte[] classes = new byte[65536];
        // Picks the highest-scoring of the six classes for every pixel.
        for (int p = 0; p < 65536; p++) {
            int offset = p * 6;
            float best = scores.get(offset);
            int bestClass = 0;
            for (int k = 1; k < 6; k++) {
                float score = scores.get(offset + k);
                if (score > best) {
                    bestClass = k;
                    best = score;
                }
            }
            classes[p] = (byte) bestClass;
        }
        return new PiiMask(classes);
    }
}
