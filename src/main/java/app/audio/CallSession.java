package app.audio;

import android.util.Log;

import app.storage.SessionStorage;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;

import java.util.concurrent.ExecutorService;

/**
 * One call's audio: the host tap on the host executor, the user tap on the user executor, and
 * the writer (evidence chunks, turn files) on the closing executor.
 */
public final class CallSession {
    public final String id;
    public final ExecutorService hostExecutor;
    public final ExecutorService userExecutor;
    public final ExecutorService closingExecutor;
    public final AudioChunkWriter writer;
    public final SessionStorage storage;
    public AudioProcessingController controller;
    public AudioTapProcessor hostTap;
    public AudioTapProcessor userTap;
    /** True while the taps are attached to the audio processing controller. */
    public volatile boolean active;

    public CallSession(String id, ExecutorService hostExecutor, ExecutorService userExecutor,
                       ExecutorService closingExecutor, AudioChunkWriter writer, SessionStorage storage) {
        this.id = id;
        this.hostExecutor = hostExecutor;
        this.userExecutor = userExecutor;
        this.closingExecutor = closingExecutor;
        this.writer = writer;
        this.storage = storage;
    }

    public final void attach(AudioProcessingController controller) {
        this.controller = controller;
        controller.capturePostProcessing.addProcessor(hostTap);
        controller.renderPreProcessing.addProcessor(userTap);
        active = true;
    }

    /** Takes both taps off the controller; frames still queued are dropped by the closed taps. */
    public final void stop() {
        active = false;
        hostTap.closed = true;
        userTap.closed = true;
        try {
            controller.capturePostProcessing.removeProcessor(hostTap);
            controller.renderPreProcessing.removeProcessor(userTap);
        } catch (Throwable e) {
            Log.w("AUDIOTURN", "[AUDIOTURN] " + id + ": removeProcessor failed", e);
        }
    }
}
