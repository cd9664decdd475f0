/*
 * Feeds one camera frame, given as separate Y, U and V byte planes, into the recorder's video
 * encoder and answers the Flutter call through the main handler. It drains pending output, waits
 * briefly for an input buffer, and copies the planes into that buffer's Image using their source
 * strides. It then queues the buffer with a timestamp kept strictly increasing through the
 * recorder's lastPtsUs and drains again. Only a queued frame replies true, and exceptions give an
 * error reply.
 */
package app.facescan;

import app.beauty.ErrorReplyTask;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.internal.Intrinsics;

import android.media.Image;
import android.media.MediaCodec;
import android.os.Handler;

public final class FrameEncodeTask implements Runnable {
    public final Result callback;
    public final int uvRowStride;
    public final FaceScanEncoderPlugin recorder;
    public final long timestampUs;
    public final byte[] uPlane;
    public final int uvPixelStride;
    public final byte[] vPlane;
    public final int yRowStride;
    public final byte[] yPlane;

    public FrameEncodeTask(FaceScanEncoderPlugin recorder, byte[] yPlane, byte[] uPlane, byte[] vPlane, long timestampUs, int yRowStride, int uvRowStride, int uvPixelStride, Result resultCallback) {
        this.recorder = recorder;
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.timestampUs = timestampUs;
        this.yRowStride = yRowStride;
        this.uvRowStride = uvRowStride;
        this.uvPixelStride = uvPixelStride;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FaceScanEncoderPlugin recorder = this.recorder;
        Handler handler = recorder.mainHandler;
        int pixelStride = this.uvPixelStride;
        Result resultCallback = this.callback;
        try {
            MediaCodec encoder = recorder.videoEncoder;
            // With no encoder on the recorder or any plane null, nothing is touched and mode 0
            // replies false.
            if (encoder != null && this.yPlane != null && this.uPlane != null && this.vPlane != null) {
                recorder.drainEncoder(encoder, false);
                // Waits up to 10,000 µs (10 ms) for a free input buffer; a negative index means
                // none came, so the frame is dropped with a false reply.
                int inputIndex = encoder.dequeueInputBuffer(10000L);
                if (inputIndex < 0) {
                    handler.post(new BooleanResultTask(resultCallback, 1));
                    return;
                }
                Image inputImage = encoder.getInputImage(inputIndex);
                // Without an Image view the buffer is still queued, empty but with an adjusted
                // timestamp, so the index goes back to the codec; the reply is false.
                if (inputImage == null) {
                    long ptsUs = this.timestampUs;
                    long lastPts = recorder.lastPtsUs;
                    if (ptsUs <= lastPts) {
                        ptsUs = 1 + lastPts;
                    }
                    recorder.lastPtsUs = ptsUs;
                    encoder.queueInputBuffer(inputIndex, 0, 0, ptsUs, 0);
                    handler.post(new BooleanResultTask(resultCallback, 2));
                    return;
                }
                int encoderWidth = recorder.frameWidth;
                int encoderHeight = recorder.frameHeight;
                Image.Plane yTarget = inputImage.getPlanes()[0];
                Intrinsics.checkNotNullExpressionValue(yTarget, "get(...)");
                // Y is copied with pixel stride 1 at full encoder size, while the chroma planes
                // below are half width and half height and share the source's row and pixel
                // strides.
                FaceScanEncoderPlugin.copyPlane(this.yPlane, yRowStride, 1, yTarget, encoderWidth, encoderHeight);
                Image.Plane uTarget = inputImage.getPlanes()[1];
                Intrinsics.checkNotNullExpressionValue(uTarget, "get(...)");
                FaceScanEncoderPlugin.copyPlane(this.uPlane, uvRowStride, pixelStride, uTarget, encoderWidth / 2, encoderHeight / 2);
                Image.Plane vTarget = inputImage.getPlanes()[2];
                Intrinsics.checkNotNullExpressionValue(vTarget, "get(...)");
                FaceScanEncoderPlugin.copyPlane(this.vPlane, uvRowStride, pixelStride, vTarget, encoderWidth / 2, encoderHeight / 2);
                // Bytes in a YUV 4:2:0 frame: 1280×720 gives 1280*720*3/2 = 1,382,400.
                int inputSize = (encoderWidth * encoderHeight * 3) / 2;
                long ptsUs = this.timestampUs;
                long lastPts = recorder.lastPtsUs;
                // Timestamps must rise: with lastPtsUs at 5000, an incoming 5000 or 4000 is queued
                // at 5001, and 5001 becomes the new lastPtsUs.
                if (ptsUs <= lastPts) {
                    ptsUs = 1 + lastPts;
                }
                recorder.lastPtsUs = ptsUs;
                encoder.queueInputBuffer(inputIndex, 0, inputSize, ptsUs, 0);
                recorder.drainEncoder(encoder, false);
                handler.post(new BooleanResultTask(resultCallback, 3));
                return;
            }
            handler.post(new BooleanResultTask(resultCallback, 0));
        } catch (Throwable error) {
            handler.post(new ErrorReplyTask(resultCallback, error, 1));
        }
    }
}
