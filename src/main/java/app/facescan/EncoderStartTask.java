/*
 * Sets up a new recording session by releasing what the recorder held, starting an H.264 encoder,
 * and opening an MP4 muxer for a timestamped file in the output directory. It stores both objects
 * on the shared recorder with fresh track and timestamp state, starts audio, and then replies
 * through the main handler. On any failure it frees the objects the recorder does not hold,
 * releases the recorder and posts an error reply instead.
 */
package app.facescan;

import app.tasks.PiiModelTask;

import app.beauty.ErrorReplyTask;
import io.flutter.plugin.common.MethodChannel.Result;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;

public final class EncoderStartTask implements Runnable {
    public final FaceScanEncoderPlugin recorder;
    public final int width;
    public final int height;
    public final java.io.File outputDir;
    public final int rotation;
    public final int bitRate;
    public final int frameRate;
    public final Result callback;

    public EncoderStartTask(FaceScanEncoderPlugin recorder, int width, int height, java.io.File outputDir, int rotation, int bitRate, int frameRate, Result callback) {
        this.recorder = recorder;
        this.width = width;
        this.height = height;
        this.outputDir = outputDir;
        this.rotation = rotation;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.callback = callback;
    }

    @Override
    public void run() {
        Handler handler = recorder.mainHandler;
        java.io.File dir = this.outputDir;
        Result cb = this.callback;
        MediaCodec encoder = null;
        MediaMuxer mux = null;
        try {
            // Clears any previous session before new objects are stored on the recorder.
            recorder.release();
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // An interval of 1 asks for a key frame about every second, and the flexible YUV420
            // colour format lets FrameEncodeTask fill the encoder's input Image plane by plane.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            String out = new java.io.File(dir, "face_id_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
            mux = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Brings any rotation, negatives included, into 0..359: -90 gives ((-90 % 360) + 360)
            // % 360 = 270.
            mux.setOrientationHint(((rotation % 360) + 360) % 360);
            recorder.videoEncoder = encoder;
            recorder.muxer = mux;
            recorder.outputPath = out;
            recorder.frameWidth = width;
            recorder.frameHeight = height;
            // Track index -1, muxerStarted false and lastPtsUs -1 mark a session with no track
            // added and no frame queued, so any non-negative first timestamp is kept as it is.
            recorder.videoTrackIndex = -1;
            recorder.muxerStarted = false;
            recorder.writtenSamples = 0;
            recorder.lastPtsUs = -1L;
            recorder.startAudio();
            handler.post(new PiiModelTask(21, cb, out));
        } catch (Throwable t) {
            // The local encoder is stopped and released here only when the recorder holds no
            // encoder, and one already stored is left to recorder.release() below; each call has
            // its own try so that a failing stop still lets release run.
            if (recorder.videoEncoder == null) {
                if (encoder != null) {
                    try { encoder.stop(); } catch (Throwable ignored) {}
                }
                if (encoder != null) {
                    try { encoder.release(); } catch (Throwable ignored) {}
                }
            }
            // Likewise a muxer not yet handed to the recorder, such as one whose orientation hint
            // was refused.
            if (mux != null && recorder.muxer != mux) {
                try { mux.release(); } catch (Throwable ignored) {}
            }
            recorder.release();
            handler.post(new ErrorReplyTask(cb, t, 2));
        }
    }
}
