/*
 * Play and stop work is posted to one "call-tones" HandlerThread, so players are created, replaced
 * and released there in post order. The players map, keyed by track id, is also read by release(),
 * which may run on another thread. A play is answered only after its tone-thread work, through a
 * task posted to the main-thread handler.
 */
package app.tone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.beauty.ErrorReplyTask;
import app.beauty.ResultReplyTask;
import app.beauty.ThreadReleaseTask;
import app.beauty.ToneCompletionListener;
import app.beauty.ToneErrorListener;
import app.beauty.TonePreparedListener;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays call tones, one MediaPlayer per track id, on its own thread. Channel methods:
 * play {id, path, loop}, stop {id}, release.
 */
public final class ToneEngine implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final HandlerThread thread;
    public final Handler toneHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Map<Integer, MediaPlayer> players = new ConcurrentHashMap<>();

    public ToneEngine(Context context) {
        this.context = context.getApplicationContext();
        this.thread = new HandlerThread("call-tones");
        this.thread.start();
        this.toneHandler = new Handler(thread.getLooper());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Read once for every method; a missing id becomes 0 for play but makes stop a no-op.
        Number id = call.argument("id");
        switch (call.method) {
            case "play": {
                String path = call.argument("path");
                Boolean loop = call.argument("loop");
                // No reply here, because playTone answers the result after it runs; a missing loop
                // flag means no looping.
                toneHandler.post(() -> playTone(id != null ? id.intValue() : 0, path, loop != null && loop, result));
                return;
            }
            case "stop":
                if (id != null) toneHandler.post(() -> stopTone(id.intValue()));
                result.success(true);
                return;
            case "release":
                // Posted, so it runs after any play or stop already queued; the reply does not
                // wait for it.
                toneHandler.post(new ThreadReleaseTask(0, this));
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }

    /** Runs on the tone thread; replaces any tone playing under the same id. */
    private void playTone(int trackId, String path, boolean looping, MethodChannel.Result result) {
        // Frees any player already under this id, since the later put would otherwise drop it
        // unreleased.
        stopTone(trackId);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(path);
            player.setLooping(looping);
            player.setOnPreparedListener(new TonePreparedListener(trackId, this));
            player.setOnCompletionListener(new ToneCompletionListener(looping, this, trackId));
            player.setOnErrorListener(new ToneErrorListener(trackId, this));
            // Registered before prepareAsync, so a stop queued after this play finds and releases
            // the player even while it prepares.
            players.put(trackId, player);
            player.prepareAsync();
            mainHandler.post(new ResultReplyTask(result, true, 0));
        } catch (Throwable t) {
            // The failure may come before or after the put; stopTone removes the entry only in the
            // second case.
            stopTone(trackId);
            player.release();
            mainHandler.post(new ErrorReplyTask(result, t, 0));
        }
    }

    public void stopTone(int trackId) {
        MediaPlayer player = players.remove(trackId);
        if (player == null) return;
        try {
            // isPlaying and stop can throw IllegalStateException in some player states; ignoring
            // it lets release still run.
            if (player.isPlaying()) player.stop();
        } catch (Throwable ignored) {}
        player.release();
    }

    /** Stops every tone, then ends the tone thread. */
    public void release() {
        // The stops run on the calling thread, over a snapshot of the ids, not on the tone thread.
        for (Integer trackId : new ArrayList<>(players.keySet())) stopTone(trackId);
        toneHandler.post(new ThreadReleaseTask(1, this));
    }
}
