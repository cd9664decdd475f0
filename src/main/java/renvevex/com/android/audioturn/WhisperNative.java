package renvevex.com.android.audioturn;

import kotlin.text.Charsets;

import android.util.Log;

/**
 * Thin facade over the libpeppy_whisper.so JNI entry points.
 */
public final class WhisperNative {
    public static final WhisperNative INSTANCE = new WhisperNative();

    /**
     * Set only in the static initializer. When it is false the library is absent, and calling any
     * native method would throw UnsatisfiedLinkError.
     */
    private static final boolean available;

    private WhisperNative() {}

    /**
     * Loads the whisper JNI library. `available` reflects whether the native
     * library loaded.
     */
    static {
        boolean ok;
        // Throwable is caught because a missing or incompatible library raises an Error, not an
        // Exception.
        try {
            System.loadLibrary("peppy_whisper");
            ok = true;
        } catch (Throwable t) {
            Log.w("AUDIOTURN", "[STT] whisper native library unavailable: " + t.getMessage());
            ok = false;
        }
        available = ok;
    }

    public boolean getAvailable() { return available; }

    public static native long initContext(String modelPath);

    public static native void freeContext(long contextPtr);

    public static native String systemInfo();

    private static native byte[] transcribeBytes(
        long contextPtr,
        float[] audioData,
        String languages,
        int nThreads,
        int audioCtx,
        int maxTokens,
        String prompt
    );

    /** Transcribes PCM samples; the native result is decoded as UTF-8 text. */
    public String transcribe(
        long contextPtr,
        float[] pcm,
        String languages,
        int nThreads,
        int audioCtx,
        int maxTokens,
        String prompt
    ) {
        byte[] bytes = transcribeBytes(contextPtr, pcm, languages, nThreads, audioCtx, maxTokens, prompt);
        return new String(bytes, Charsets.UTF_8);
    }

}
