/*
 * Completion listener that stops the tone with the given id once playback finishes, unless it is
 * looping.
 */
package app.beauty;

import android.media.MediaPlayer;

import app.tone.ToneEngine;

/**
 * Stops a non-looping tone once playback completes.
 */
public final class ToneCompletionListener implements MediaPlayer.OnCompletionListener {

    public final boolean looping;
    public final ToneEngine owner;
    public final int trackId;

    public ToneCompletionListener(boolean looping, ToneEngine owner, int trackId) {
        this.looping = looping;
        this.owner = owner;
        this.trackId = trackId;
    }

    @Override public final void onCompletion(MediaPlayer mp) {
        if (!looping) owner.stopTone(trackId);
    }

}
