/*
 * Prepared listener that starts playback once preparation finishes. If start throws, the tone with
 * this id is stopped instead of being left prepared but silent.
 */
package app.beauty;

import android.media.MediaPlayer;
import android.util.Log;

import app.tone.ToneEngine;

/**
 * Starts a prepared tone; if starting fails the tone is stopped.
 */
public final class TonePreparedListener implements MediaPlayer.OnPreparedListener {

    public final int trackId;
    public final ToneEngine owner;

    public TonePreparedListener(int trackId, ToneEngine owner) {
        this.trackId = trackId;
        this.owner = owner;
    }

    @Override public final void onPrepared(MediaPlayer mp) {
        try { mp.start(); }
        catch (Throwable th) {
            Log.w("CallTonePlayer", "start failed id=" + trackId + ": " + th);
            owner.stopTone(trackId);
        }
    }

}
