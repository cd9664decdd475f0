/*
 * Starts a MediaPlayer as soon as it finishes preparing, so asynchronous preparation needs no
 * further call.
 */
package app.beauty;

import android.media.MediaPlayer;

public final class PlayOnPrepareListener implements MediaPlayer.OnPreparedListener {
    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer player) {
        player.start();
    }
}
