package app.facescan;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * The face scan's microphone loop (mode 0), on thread "face-scan-audio": while audioRunning, each
 * PCM read goes into the AAC encoder, stamped with the microseconds since startNanos, and the
 * encoder is drained into the muxer. When audioRunning clears, the end of stream is queued and the
 * encoder drained until it is seen, so the muxer gets the audio track's last samples.
 */
public final class AudioRecordLoop implements Runnable {
    public final FaceScanEncoderPlugin recorder;
    public final MediaCodec encoder;
    public final AudioRecord record;
    public final byte[] buffer;
    public final long startNanos;
    public final int mode;

    public AudioRecordLoop(FaceScanEncoderPlugin recorder, MediaCodec encoder, AudioRecord record, byte[] buffer, long startNanos, int mode) {
        this.recorder = recorder;
        this.encoder = encoder;
        this.record = record;
        this.buffer = buffer;
        this.startNanos = startNanos;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (recorder.audioRunning) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    int index = encoder.dequeueInputBuffer(10000L);
                    if (index >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(index);
                        input.clear();
                        int size = Math.min(read, input.remaining());
                        input.put(buffer, 0, size);
                        encoder.queueInputBuffer(index, 0, size, (System.nanoTime() - startNanos) / 1000L, 0);
                    }
                }
                recorder.drainUntilEnd(encoder, info);
            }
            int index = encoder.dequeueInputBuffer(10000L);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNanos) / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            // Bounded like the video drain: about 1 s of empty polls.
            for (int tries = 0; tries < 100 && !recorder.drainUntilEnd(encoder, info); tries++) {
                Thread.sleep(10L);
            }
        } catch (Throwable ignored) {
            // Audio is optional: a failing microphone or encoder ends the audio track only.
        }
    }
}
