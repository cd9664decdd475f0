/*
 * Serves transcription requests through a Messenger whose handler runs on a background
 * HandlerThread. Each request names a model path and a WAV file. The model's native context is
 * created on first use and cached by path, then the WAV's 16-bit samples are converted to floats
 * and passed to WhisperNative. Results and errors return in a Bundle. Destroying the service posts
 * a final task before the thread quits.
 */
package renvevex.com.android.audioturn;

import kotlin.text.StringsKt;
import kotlin.io.FilesKt;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;
import android.os.SystemClock;

import app.audio.MessageDispatcher;
import app.core.DispatchRunnable;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Collection;
import java.util.HashMap;

/**
 * Loads whisper models and transcribes WAV files on a background handler
 * thread, served through a Messenger. Loaded contexts are cached per model path.
 */
public final class WhisperService extends Service {

    /**
     * Maps model path strings to boxed Long native pointers. An entry is added only after
     * initContext returns a non-zero pointer.
     */
    public final HashMap contexts = new HashMap();
    public HandlerThread thread;
    public Messenger messenger;

    /**
     * Frees each cached pointer and then empties the map, so a later request for the same path
     * loads the model again.
     */
    public final void freeAllContexts() {
        Collection values = contexts.values();
        for (Object ctx : values) {
            WhisperNative.freeContext(((Number) ctx).longValue());
        }
        contexts.clear();
    }

    /**
     * On failure the reply holds only "error". The first use of a model also adds loadMs and
     * systemInfo, and on success "raw" holds the transcript.
     */
    public final Bundle transcribeRequest(Bundle req) {
        Bundle reply = new Bundle();
        if (!WhisperNative.INSTANCE.getAvailable()) {
            reply.putString("error", "native library unavailable");
            return reply;
        }
        String model = req.getString("model");
        String modelPath = model == null ? "" : model;
        Object ctx = contexts.get(modelPath);
        long contextPtr;
        if (ctx == null) {
            long loadStart = SystemClock.elapsedRealtime();
            long newCtx = WhisperNative.initContext(modelPath);
            // A zero pointer means loading failed. Nothing is cached, so the next request retries
            // the load.
            if (newCtx == 0L) {
                reply.putString("error", "model failed to load: " + new File(modelPath).getName());
                return reply;
            }
            contexts.put(modelPath, Long.valueOf(newCtx));
            contextPtr = newCtx;
            reply.putLong("loadMs", SystemClock.elapsedRealtime() - loadStart);
            reply.putString("systemInfo", StringsKt.trim(WhisperNative.systemInfo()).toString());
        } else {
            contextPtr = ((Number) ctx).longValue();
        }

        String wavPath = req.getString("wav");
        byte[] raw = FilesKt.readBytes(new File(wavPath == null ? "" : wavPath));
        // Parse 16-bit PCM WAV (44-byte header) -> float32 in [-1, 1).
        int numSamples = (raw.length - 44) / 2;
        ShortBuffer samples = ByteBuffer.wrap(raw, 44, numSamples * 2)
            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        float[] pcmf32 = new float[numSamples];
        // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
        for (int i = 0; i < numSamples; i++) pcmf32[i] = samples.get(i) / 32768.0f;

        String languages = req.getString("languages");
        String transcript = WhisperNative.INSTANCE.transcribe(
            contextPtr, pcmf32, languages == null ? "" : languages,
            req.getInt("threads"), req.getInt("audioCtx"), req.getInt("maxTokens"), ""
        );
        reply.putString("raw", transcript);
        return reply;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread handlerThread = new HandlerThread("whisper-service", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.thread = handlerThread;
        Looper looper = this.thread.getLooper();
        // Every message sent to the messenger is handled on this background looper, never on the
        // main thread.
        Handler handler = new Handler(looper, new MessageDispatcher(this, 1));
        this.messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Posts a final task to the worker thread, then lets the thread quit once
     * its queued work is done.
     */
    @Override
    public void onDestroy() {
        // The task is queued after any pending requests. quitSafely still runs everything already
        // queued, including this task, before the looper ends.
        Looper looper = this.thread.getLooper();
        new Handler(looper).post(new DispatchRunnable(this, 23));
        this.thread.quitSafely();
        super.onDestroy();
    }
}
