/*
 * Streams raw audio bytes into the write end of a pipe on its own thread, pacing the writes so the
 * recognizer on the read end receives them over time, and records fed or feed-error in the shared
 * trace when done. SpeechService.recognize starts it with mode 0, and any other mode paces at half
 * that speed.
 */
package app.audio;

import kotlin.io.CloseableKt;
import kotlin.ResultKt;


import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;

public final class AudioFeeder implements Runnable {
    public final int mode;
    public final ParcelFileDescriptor pipe;
    public final byte[] audio;
    public final StringBuffer trace;
    /**
     * Elapsed-realtime base for the trace offsets, shared with the listener so all events line up
     * on one clock.
     */
    public final long startTime;

    public AudioFeeder(ParcelFileDescriptor pipe, Object service, byte[] audio, StringBuffer trace, long startTime, int mode) {
        this.mode = mode;
        this.pipe = pipe;
        this.audio = audio;
        this.trace = trace;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        // Writes the audio in 3200-byte chunks, then eight chunks of silence, and always closes the pipe.
        switch (mode) {
            case 0:
                try {
                    FileOutputStream out = new FileOutputStream(pipe.getFileDescriptor());
                    try {
                        int offset = 0;
                        while (offset < audio.length) {
                            // The last chunk may be short: 10000 bytes go out as 3200, 3200, 3200
                            // and 400.
                            int len = Math.min(3200, audio.length - offset);
                            out.write(audio, offset, len);
                            offset += len;
                            // At the 16 kHz 16-bit mono format the recognizer is given, 3200 bytes
                            // are 100 ms of sound, so a 50 ms sleep feeds about twice real time.
                            Thread.sleep(50);
                        }
                        // Eight zeroed chunks add 800 ms of trailing silence, so the stream ends
                        // in a pause rather than right after the last words.
                        byte[] silence = new byte[3200];
                        int i = 8;
                        while (i > 0) {
                            out.write(silence);
                            i--;
                            Thread.sleep(50);
                        }
                    } catch (Throwable e) {
                        // Closes the stream while keeping e as the primary failure, then rethrows
                        // so the outer catch records feed-error.
                        CloseableKt.closeFinally(out, e);
                        throw e;
                    }
                    out.close();
                    SpeechService.appendTrace(trace, startTime, "fed");
                } catch (Throwable e) {
                    SpeechService.appendTrace(trace, startTime, "feed-error");
                } finally {
                    // Closing the write end gives the reader end of input; a failure here is
                    // ignored.
                    try {
                        pipe.close();
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
                return;
            default:
                try {
                    FileOutputStream out = new FileOutputStream(pipe.getFileDescriptor());
                    try {
                        int offset = 0;
                        while (offset < audio.length) {
                            int len = Math.min(3200, audio.length - offset);
                            out.write(audio, offset, len);
                            offset += len;
                            // Sleeping 100 ms per 3200-byte chunk matches real time for 16 kHz
                            // 16-bit mono audio.
                            Thread.sleep(100);
                        }
                        byte[] silence = new byte[3200];
                        int i = 8;
                        while (i > 0) {
                            out.write(silence);
                            i--;
                            Thread.sleep(100);
                        }
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(out, e);
                        throw e;
                    }
                    out.close();
                    SpeechService.appendTrace(trace, startTime, "fed");
                } catch (Throwable e) {
                    SpeechService.appendTrace(trace, startTime, "feed-error");
                } finally {
                    try {
                        pipe.close();
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
                return;
        }
    }
}
