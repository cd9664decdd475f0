/*
 * Exposes a Flutter method channel that takes camera frames as separate Y, U and V planes and
 * either queues them for encoding into an MP4 with optional microphone AAC audio, or queues them
 * for face detection. Encoder requests (start, frame, stop) run in order on one single-thread
 * executor, and detection runs on a second one. Encoder output reaches writeSample, which buffers
 * samples under the shared lock until startMuxerIfReady has every track format it needs. Once
 * started, the muxer takes samples directly, after the buffered ones are flushed. release stops
 * audio, the video codec and the muxer, then resets all muxer state so a later start begins from
 * scratch.
 */
package app.facescan;

import kotlin.Triple;

import app.tasks.PiiModelTask;

import app.beauty.NamedThreadFactory;

import com.google.mlkit.vision.face.FaceDetector;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FaceScanEncoderPlugin implements FlutterPlugin, MethodCallHandler {
    public FaceDetector faceDetector;
    public Context context;
    public int frameHeight;
    public int frameWidth;
    public long lastPtsUs = -1L;
    public MethodChannel channel;
    public MediaCodec audioEncoder;
    public AudioRecord audioRecord;

    /**
     * Set by startAudio and cleared by stopAudio before it joins the audio thread; volatile so a
     * write made on one thread is seen by another.
     */
    public volatile boolean audioRunning;
    public Thread audioThread;
    public MediaCodec videoEncoder;
    public MediaMuxer muxer;
    public String outputPath;
    /**
     * Raw list of Triple(isVideo, copied ByteBuffer, copied BufferInfo), guarded by lock;
     * writeSample fills it while the muxer is not yet started, startMuxerIfReady flushes and
     * clears it, and release drops whatever is left.
     */
    public final ArrayList pendingSamples;
    /**
     * A single thread, so start, frame and stop tasks for the encoder run one at a time in the
     * order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(8));
    /**
     * -1 means no track has been added yet; writeSample and the pending flush skip samples whose
     * track index is negative.
     */
    public int videoTrackIndex = -1;
    /**
     * Guards the muxer, muxerStarted, both track indices and formats, audioEnabled and
     * pendingSamples, which the encoding thread and the audio thread both touch.
     */
    public final Object lock = new Object();
    public boolean muxerStarted;
    public int audioTrackIndex = -1;
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    public boolean audioEnabled;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts video samples handed to writeSample by drainEncoder, including those still buffered
     * in pendingSamples.
     */
    public int writtenSamples;
    /**
     * Detection gets its own thread, so detect requests never wait behind queued encoder work.
     */
    public final ExecutorService workExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(9));

    public FaceScanEncoderPlugin() {
        this.pendingSamples = new ArrayList();
    }

    /**
     * Copies one plane laid out with the given source strides into an Image plane, honouring the
     * destination's own row and pixel strides; width and height are in samples of this plane, so
     * chroma planes pass their reduced size.
     */
    public static void copyPlane(byte[] bytes, int srcRowStride, int srcPixelStride, Image.Plane plane, int width, int height) {
        ByteBuffer buf = plane.getBuffer();
        int dstRowStride = plane.getRowStride();
        int dstPixelStride = plane.getPixelStride();
        int capacity = buf.capacity();
        // Fast path: when both sides have pixel stride 1, each row is one bulk copy. Example:
        // srcRowStride 640, dstRowStride 704, width 640, so row 2 copies bytes 1280..1919 into the
        // buffer at 1408.
        if (srcPixelStride == 1 && dstPixelStride == 1) {
            // Both sides are tightly packed: copy whole rows
            for(int row = 0; row < height; ++row) {
                int srcOffset = row * srcRowStride;
                int dstOffset = row * dstRowStride;
                int srcRemain = bytes.length - srcOffset;
                int dstRemain = capacity - dstOffset;
                // Clamps the copy to what is left in both arrays; the first row with nothing left
                // on either side ends the loop instead of throwing.
                int copyCount = Math.min(width, Math.min(srcRemain, dstRemain));
                if (copyCount <= 0) break;
                // Relative put writes at the current position, so the position is moved to each
                // row start first.
                buf.position(dstOffset);
                buf.put(bytes, srcOffset, copyCount);
            }
        } else {
            // General path, sample by sample. Example: an interleaved chroma source with
            // srcPixelStride 2 reads column 3 from rowSrc + 6; out-of-range indices on either side
            // are skipped.
            for(int row = 0; row < height; ++row) {
                int rowSrc = row * srcRowStride;
                int rowDst = row * dstRowStride;

                for(int col = 0; col < width; ++col) {
                    int srcIdx = rowSrc + col * srcPixelStride;
                    int dstIdx = rowDst + col * dstPixelStride;
                    if (srcIdx < bytes.length && dstIdx < capacity) {
                        // Absolute put leaves the buffer position unchanged.
                        buf.put(dstIdx, bytes[srcIdx]);
                    }
                }
            }
        }
    }

    /**
     * Pulls encoded video output from the codec and passes it to writeSample. Non-blocking mode
     * returns at the first empty poll. Blocking mode waits up to 10 ms per poll. Either mode
     * returns at end of stream.
     */
    public final void drainEncoder(MediaCodec codec, boolean blocking) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int emptyLoops = 0;

        while(true) {
            int timeoutUs = blocking ? 10000 : 0;
            int idx = codec.dequeueOutputBuffer(info, timeoutUs);
            // Negative indices other than the two below are ignored and polling continues.
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // emptyLoops is never reset, so in blocking mode the 101st empty poll of the whole
                // call returns, whether or not buffers came in between: about one second of
                // waiting at most.
                if (blocking && ++emptyLoops <= 100) continue;
                return;
            }

            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format is stored as the video format, so this drain is meant for the video
                // codec; the lock is needed because the audio thread may start the muxer at the
                // same moment.
                synchronized (this.lock) {
                    this.videoFormat = codec.getOutputFormat();
                    this.startMuxerIfReady();
                }
            } else if (idx >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(idx);
                // Codec config data is not written as a sample
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-specific data is dropped as a sample; the muxer takes it from the
                    // output format passed to addTrack instead.
                    info.size = 0;
                }

                if (outputBuffer != null && info.size > 0) {
                    this.writeSample(true, outputBuffer, info);
                    // Counted only here, so writtenSamples reflects video output alone.
                    ++this.writtenSamples;
                }

                // Safe to return the buffer right after writeSample, which has either written the
                // data or copied it.
                codec.releaseOutputBuffer(idx, false);
                // End of stream
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Audio counterpart of drainEncoder: always non-blocking, and stores the output format as
     * audioFormat. Returns false as soon as no output is ready and true once the end-of-stream
     * buffer has been handled, so the caller can tell the two apart.
     */
    public final boolean drainUntilEnd(MediaCodec codec, MediaCodec.BufferInfo info) {
        while(true) {
            int idx = codec.dequeueOutputBuffer(info, 0L);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }

            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (this.lock) {
                    this.audioFormat = codec.getOutputFormat();
                    this.startMuxerIfReady();
                }
            } else if (idx >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(idx);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }

                if (outputBuffer != null && info.size > 0) {
                    this.writeSample(false, outputBuffer, info);
                }

                codec.releaseOutputBuffer(idx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    public final void release() {
        // Audio is torn down first, so its thread can no longer write samples while the muxer is
        // being closed.
        this.stopAudio();

        // Each teardown step has its own try so one failing call does not skip the remaining
        // cleanup.
        try {
            MediaCodec encoder = this.videoEncoder;
            if (encoder != null) {
                encoder.stop();
            }
        } catch (Throwable e) {
        }

        try {
            MediaCodec encoder = this.videoEncoder;
            if (encoder != null) {
                encoder.release();
            }
        } catch (Throwable e) {
        }

        synchronized (this.lock) {
            try {
                MediaMuxer m;
                // MediaMuxer.stop is only valid after start, hence the muxerStarted check; release
                // below is called either way.
                if (this.muxerStarted && (m = this.muxer) != null) {
                    m.stop();
                }
            } catch (Throwable e) {
            }

            try {
                MediaMuxer m = this.muxer;
                if (m != null) {
                    m.release();
                }
            } catch (Throwable e) {
            }

            // Resets every muxer field under the lock, so a later start sees no stale formats,
            // track indices or buffered samples from this session.
            this.videoEncoder = null;
            this.muxer = null;
            this.muxerStarted = false;
            this.videoTrackIndex = -1;
            this.audioTrackIndex = -1;
            this.videoFormat = null;
            this.audioFormat = null;
            this.audioEnabled = false;
            this.pendingSamples.clear();
        }

        this.outputPath = null;
        this.writtenSamples = 0;
    }

    /** True once the muxer has started and video samples went to it, so the MP4 holds a video. */
    public final boolean getFinishedOutput() {
        synchronized (this.lock) {
            return this.muxerStarted && this.writtenSamples > 0;
        }
    }

    public final void startAudio() {
        Context ctx = this.context;
        // Without the RECORD_AUDIO permission, audio is skipped and audioEnabled
        // stays false, so the muxer starts on video alone.
        if (ctx != null && ctx.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            // 44.1 kHz mono 16-bit PCM, encoded as AAC-LC at 64 kbps.
            int sampleRate = 44100;
            int channelCount = 1;
            int bitRate = 64000;
            // A non-positive result means the configuration is unsupported.
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer > 0) {
                AudioRecord recorder = null;
                MediaCodec encoder = null;

                try {
                    // The buffer is twice the minimum size.
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2);

                    // An AudioRecord that cannot get the microphone is built without an exception
                    // but left uninitialized; throwing here sends it through the cleanup below.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IllegalStateException("mic busy");
                    }

                    MediaFormat fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                    // max-input-size matches the recorder buffer so one read
                    // fits into one input buffer.
                    fmt.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    fmt.setInteger("bitrate", bitRate);
                    fmt.setInteger("max-input-size", minBuffer * 2);

                    encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    encoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // The encoder is started before recording begins, so input buffers exist by
                    // the first PCM read.
                    encoder.start();
                    recorder.startRecording();
                } catch (Throwable e) {
                    // Audio is optional: clean up and record video only
                    if (encoder != null) {
                        try {
                            encoder.release();
                        } catch (Throwable releaseError) {
                        }
                    }

                    if (recorder != null) {
                        try {
                            recorder.release();
                        } catch (Throwable releaseError) {
                        }
                    }
                    return;
                }

                // Fields are set only after both objects started, so the failure path leaves
                // nothing for stopAudio to clean.
                this.audioRecord = recorder;
                this.audioEncoder = encoder;

                synchronized (this.lock) {
                    // Written under lock because startMuxerIfReady reads it under lock to decide
                    // whether to wait for an audio format.
                    this.audioEnabled = true;
                }

                this.audioRunning = true;
                long startNanos = System.nanoTime();

                // The read buffer is minBuffer bytes, half the recorder's buffer; startNanos is
                // the moment audio began.
                Runnable audioRunnable = new AudioRecordLoop(this, encoder, recorder, new byte[minBuffer], startNanos, 0);

                Thread thread = new Thread(audioRunnable, "face-scan-audio");
                // A daemon thread does not keep the process alive if stopAudio is never reached.
                thread.setDaemon(true);
                thread.start();
                // Assigned last: stopAudio treats a non-null audioThread as the sign that audio is
                // running.
                this.audioThread = thread;
            }
        }
    }

    public final void stopAudio() {
        Thread t = this.audioThread;
        // Does nothing unless startAudio got as far as starting the thread.
        if (t != null) {
            this.audioRunning = false;

            try {
                // Waits at most two seconds; the recorder and encoder are stopped and released
                // afterwards even if the thread is still alive.
                t.join(2000L);
            } catch (Throwable e) {
            }

            try {
                AudioRecord recorder = this.audioRecord;
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (Throwable e) {
            }

            try {
                AudioRecord recorder = this.audioRecord;
                if (recorder != null) {
                    recorder.release();
                }
            } catch (Throwable e) {
            }

            try {
                MediaCodec encoder = this.audioEncoder;
                if (encoder != null) {
                    encoder.stop();
                }
            } catch (Throwable e) {
            }

            try {
                MediaCodec encoder = this.audioEncoder;
                if (encoder != null) {
                    encoder.release();
                }
            } catch (Throwable e) {
            }

            this.audioRecord = null;
            this.audioEncoder = null;
            this.audioThread = null;
        }
    }

    /**
     * Callers must hold lock; both drain methods and nothing else call it under it. Starts only
     * once a muxer exists, the video format is known, it is not yet started, and either audio is
     * off or its format has also arrived. Example: with audio on, a video format arriving first
     * returns here; the later audio format adds both tracks, starts the muxer and flushes.
     */
    public final void startMuxerIfReady() {
        MediaMuxer muxer = this.muxer;
        if (muxer != null) {
            MediaFormat videoFormat = this.videoFormat;
            if (videoFormat != null && !this.muxerStarted) {
                MediaFormat audioFormat = this.audioFormat;
                // With audio enabled, the muxer waits for the audio format too
                if (!this.audioEnabled || audioFormat != null) {
                    this.videoTrackIndex = muxer.addTrack(videoFormat);
                    // The audio track is added only when a format exists, so without audio
                    // audioTrackIndex stays -1.
                    if (audioFormat != null) {
                        this.audioTrackIndex = muxer.addTrack(audioFormat);
                    }

                    muxer.start();
                    this.muxerStarted = true;
                    Iterator i = this.pendingSamples.iterator();

                    while(i.hasNext()) {
                        Triple sample = (Triple)i.next();
                        boolean isVideo = (Boolean)sample.getFirst();
                        ByteBuffer buffer = (ByteBuffer)sample.getSecond();
                        MediaCodec.BufferInfo info = (MediaCodec.BufferInfo)sample.getThird();
                        int track = isVideo ? this.videoTrackIndex : this.audioTrackIndex;
                        // Buffered samples for a track that was never added are dropped during the
                        // flush.
                        if (track >= 0) {
                            muxer.writeSampleData(track, buffer, info);
                        }
                    }

                    // Cleared after the flush so a sample is never written twice.
                    this.pendingSamples.clear();
                }
            }
        }
    }

    public final void writeSample(boolean isVideo, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Narrows the buffer to exactly this sample before taking the lock, so both the direct
        // write and the copy see only its bytes.
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        synchronized (this.lock) {
            MediaMuxer m = this.muxer;
            // With no muxer the sample is neither written nor buffered.
            if (m != null) {
                if (this.muxerStarted) {
                    int track = isVideo ? this.videoTrackIndex : this.audioTrackIndex;
                    if (track >= 0) {
                        m.writeSampleData(track, buffer, info);
                    }
                } else {
                    // Keep a copy until the muxer has been started
                    ByteBuffer copy = ByteBuffer.allocate(info.size).put(buffer);
                    copy.flip();
                    MediaCodec.BufferInfo infoCopy = new MediaCodec.BufferInfo();
                    infoCopy.set(0, info.size, info.presentationTimeUs, info.flags);
                    this.pendingSamples.add(new Triple(Boolean.valueOf(isVideo), copy, infoCopy));
                }
            }
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context is kept for the microphone permission check and the cache
        // directory.
        this.context = binding.getApplicationContext();
        MethodChannel ch = new MethodChannel(binding.getBinaryMessenger(), "renvevex/face_scan");
        ch.setMethodCallHandler(this);
        this.channel = ch;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        MethodChannel ch = this.channel;
        if (ch != null) {
            // Unregistering first stops new calls from arriving while cleanup is queued.
            ch.setMethodCallHandler(null);
        }

        this.channel = null;
        // One cleanup task goes on each executor, so each runs after the work already queued on
        // that thread.
        this.workExecutor.execute(new CleanupTask(this, 0));
        this.executor.execute(new CleanupTask(this, 1));
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        if (method != null) {
            // Matches by hashCode then equals, as a string switch does; names that fit no case, or
            // fail equals, fall through to the detect check below.
            switch(method.hashCode()) {
                case -1741814182:
                    if (method.equals("startEncoder")) {
                        Integer widthArg = (Integer)call.argument("width");
                        // Missing width or height becomes 0 and is rejected below; fps defaults to
                        // 15 and bitrate to 1200000.
                        int width = widthArg != null ? widthArg : 0;
                        Integer heightArg = (Integer)call.argument("height");
                        int height = heightArg != null ? heightArg : 0;
                        Integer rotationArg = (Integer)call.argument("rotation");
                        int rotation = rotationArg != null ? rotationArg.intValue() : 0;
                        Integer fpsArg = (Integer)call.argument("fps");
                        int fps = fpsArg != null ? fpsArg.intValue() : 15;
                        Integer bitrateArg = (Integer)call.argument("bitrate");
                        int bitrate = bitrateArg != null ? bitrateArg.intValue() : 1200000;
                        Context ctx = this.context;
                        File cacheDir;
                        if (ctx != null) {
                            cacheDir = ctx.getCacheDir();
                        } else {
                            cacheDir = null;
                        }

                        if (width > 0 && height > 0 && cacheDir != null) {
                            // The result is answered later by the queued task, not here.
                            this.executor.execute(new EncoderStartTask(this, width, height, cacheDir, rotation, bitrate, fps, result));
                            return;
                        }

                        result.error("BAD_ARGS", "Missing frame size", null);
                        return;
                    }
                    break;
                case 1402826426:
                    if (method.equals("stopEncoder")) {
                        // Queued on the encoder executor, so it runs only after every frame
                        // submitted before it.
                        this.executor.execute(new PiiModelTask(22, this, result));
                        return;
                    }
                    break;
                case 1899682039:
                    if (method.equals("encodeFrame")) {
                        byte[] yBytes = (byte[])call.argument("y");
                        byte[] uBytes = (byte[])call.argument("u");
                        byte[] vBytes = (byte[])call.argument("v");
                        Integer intArg = (Integer)call.argument("yRowStride");
                        // Planes and strides are passed as they arrive; missing strides default to
                        // 0, 0 and 1.
                        int yRowStride = intArg != null ? intArg.intValue() : 0;
                        intArg = (Integer)call.argument("uvRowStride");
                        int uvRowStride = intArg != null ? intArg.intValue() : 0;
                        intArg = (Integer)call.argument("uvPixelStride");
                        int uvPixelStride = intArg != null ? intArg.intValue() : 1;
                        Number ptsArg = (Number)call.argument("ptsUs");
                        // Any Number is accepted because the Flutter codec delivers a Dart int as
                        // Integer or Long depending on its size.
                        long ptsUs = (ptsArg == null ? Integer.valueOf(0) : ptsArg).longValue();
                        this.executor.execute(new FrameEncodeTask(this, yBytes, uBytes, vBytes, ptsUs, yRowStride, uvRowStride, uvPixelStride, result));
                        return;
                    }
                    break;
            }
        }

        if (!"detect".equals(method)) {
            result.notImplemented();
            return;
        }

        byte[] yBytes = (byte[])call.argument("y");
        byte[] uBytes = (byte[])call.argument("u");
        byte[] vBytes = (byte[])call.argument("v");
        Integer widthArg = (Integer)call.argument("width");
        int width = widthArg != null ? widthArg : 0;
        Integer heightArg = (Integer)call.argument("height");
        int height = heightArg != null ? heightArg : 0;
        Integer intArg = (Integer)call.argument("yRowStride");
        // Defaults assume tightly packed planes: width 640 gives a Y row stride of 640, a chroma
        // row stride of 320 and pixel stride 1.
        int yRowStride = intArg != null ? intArg.intValue() : width;
        intArg = (Integer)call.argument("uvRowStride");
        int uvRowStride = intArg != null ? intArg.intValue() : width / 2;
        intArg = (Integer)call.argument("uvPixelStride");
        int uvPixelStride = intArg != null ? intArg.intValue() : 1;
        intArg = (Integer)call.argument("rotation");
        int rotation = intArg != null ? intArg.intValue() : 0;

        // All three planes and a positive size are required before the frame is queued for
        // detection.
        if (yBytes != null && uBytes != null && vBytes != null && width > 0 && height > 0) {
            this.workExecutor.execute(new FrameFaceDetectTask(this, yBytes, uBytes, vBytes, width, height, yRowStride, uvRowStride, uvPixelStride, rotation, result));
            return;
        }

        result.error("BAD_ARGS", "Missing frame data", null);
    }
}
