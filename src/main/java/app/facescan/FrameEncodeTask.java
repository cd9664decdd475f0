package app.facescan;

import app.beauty.ErrorReplyTask;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.internal.Intrinsics;

import android.media.Image;
import android.media.MediaCodec;
import android.os.Handler;

public final class FrameEncodeTask implements Runnable {
    public final Result callback;
    public final int height;
    public final FaceScanEncoderPlugin recorder;
    public final long timestampUs;
    public final byte[] uPlane;
    public final int uvPixelStride;
    public final byte[] vPlane;
    public final int width;
    public final byte[] yPlane;

    public FrameEncodeTask(FaceScanEncoderPlugin faceScanEncoderPlugin, byte[] yPlane, byte[] uPlane, byte[] vPlane, long timestampUs, int width, int height, int uvPixelStride, Result resultCallback) {
        this.recorder = faceScanEncoderPlugin;
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.timestampUs = timestampUs;
        this.width = width;
        this.height = height;
        this.uvPixelStride = uvPixelStride;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FaceScanEncoderPlugin faceScanEncoderPlugin = this.recorder;
        Handler handler = faceScanEncoderPlugin.mainHandler;
        int width = this.width;
        int height = this.height;
        int pixelStride = this.uvPixelStride;
        Result resultCallback = this.callback;
        try {
            MediaCodec mediaCodec = faceScanEncoderPlugin.videoEncoder;
            // Without an encoder or with any plane missing, the codec is not touched and the reply
            // is false (mode 0).
            if (mediaCodec != null && this.yPlane != null && this.uPlane != null && this.vPlane != null) {
                // Drains output before asking for an input buffer, so buffers held by pending
                // output can be reused.
                faceScanEncoderPlugin.drainEncoder(mediaCodec, false);
                // Waits at most 10 ms (10000 µs); if no buffer is free the frame is dropped and
                // the reply is false (mode 1).
                int dequeueInputBuffer = mediaCodec.dequeueInputBuffer(10000L);
                if (dequeueInputBuffer < 0) {
                    handler.post(new BooleanResultTask(resultCallback, 1));
                    return;
                }
                Image inputImage = mediaCodec.getInputImage(dequeueInputBuffer);
                // With no Image for the buffer, it is queued empty to hand it back to the codec,
                // and the reply is false (mode 2).
                if (inputImage == null) {
                    long ptsUs = this.timestampUs;
                    long lastPts = faceScanEncoderPlugin.lastPtsUs;
                    // Timestamps stay strictly increasing: last 1000 and incoming 1000 queue as
                    // 1001.
                    if (ptsUs <= lastPts) {
                        ptsUs = 1 + lastPts;
                    }
                    faceScanEncoderPlugin.lastPtsUs = ptsUs;
                    mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, 0, ptsUs, 0);
                    handler.post(new BooleanResultTask(resultCallback, 2));
                    return;
                }
                int encoderWidth = faceScanEncoderPlugin.frameWidth;
                int encoderHeight = faceScanEncoderPlugin.frameHeight;
                Image.Plane yTarget = inputImage.getPlanes()[0];
                Intrinsics.checkNotNullExpressionValue(yTarget, "get(...)");
                // Target sizes come from the configured encoder dimensions; chroma planes get half
                // width and half height.
                FaceScanEncoderPlugin.copyPlane(this.yPlane, width, 1, yTarget, encoderWidth, encoderHeight);
                Image.Plane uTarget = inputImage.getPlanes()[1];
                Intrinsics.checkNotNullExpressionValue(uTarget, "get(...)");
                FaceScanEncoderPlugin.copyPlane(this.uPlane, height, pixelStride, uTarget, encoderWidth / 2, encoderHeight / 2);
                Image.Plane vTarget = inputImage.getPlanes()[2];
                Intrinsics.checkNotNullExpressionValue(vTarget, "get(...)");
                FaceScanEncoderPlugin.copyPlane(this.vPlane, height, pixelStride, vTarget, encoderWidth / 2, encoderHeight / 2);
                // Full YUV 4:2:0 size, so 640x480 queues 460800 bytes.
                int inputSize = (encoderWidth * encoderHeight * 3) / 2;
                long ptsUs = this.timestampUs;
                long lastPts = faceScanEncoderPlugin.lastPtsUs;
                if (ptsUs <= lastPts) {
                    ptsUs = 1 + lastPts;
                }
                faceScanEncoderPlugin.lastPtsUs = ptsUs;
                mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, inputSize, ptsUs, 0);
                // Drains again after queuing, then reports true (mode 3).
                faceScanEncoderPlugin.drainEncoder(mediaCodec, false);
                handler.post(new BooleanResultTask(resultCallback, 3));
                return;
            }
            handler.post(new BooleanResultTask(resultCallback, 0));
        } catch (Throwable error) {
            // Any failure replies with error code 1.
            handler.post(new ErrorReplyTask(resultCallback, error, 1));
        }
    }
}
