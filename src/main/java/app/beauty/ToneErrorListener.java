/*
 * Error listener that logs the player's what and extra codes and stops the tone with this id.
 * Returning true marks the error as handled, so MediaPlayer does not go on to call its completion
 * listener.
 */
package app.beauty;

import android.media.MediaPlayer;
import android.util.Log;

import app.tone.ToneEngine;

/**
 * Logs a player error and stops the tone, marking the error as handled.
 */
public final class ToneErrorListener implements MediaPlayer.OnErrorListener {

    public final int trackId;
    public final ToneEngine owner;

    public ToneErrorListener(int trackId, ToneEngine owner) {
        this.trackId = trackId;
        this.owner = owner;
    }

    @Override public final boolean onError(MediaPlayer mp, int what, int extra) {
        int id = this.trackId;
        Log.w("CallTonePlayer", "MediaPlayer error id=" + id + " what=" + what + " extra=" + extra);
        owner.stopTone(id);
        return true;
    }

}
