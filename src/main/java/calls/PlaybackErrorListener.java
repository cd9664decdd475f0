/*
 * Logs the error codes and uri of a failed ring, and only for a custom sound posts a PiiModelTask
 * of kind 3, holding the failed player, to the service's handler.
 */
package calls;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import app.tasks.PiiModelTask;

import renvevex.com.android.IncomingCallRingerService;

/** A ring that fails to play: a custom sound falls back once to the default one. */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final Uri uri;
    public final boolean resolvingCustom;
    public final IncomingCallRingerService service;

    public PlaybackErrorListener(Uri uri, boolean resolvingCustom, IncomingCallRingerService service) {
        this.uri = uri;
        this.resolvingCustom = resolvingCustom;
        this.service = service;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.w(IncomingCallRingerService.TAG, "ring error what=" + what + " extra=" + extra + " uri=" + uri);
        if (resolvingCustom) service.handler.post(new PiiModelTask(3, service, player));
        // True marks the error handled, so MediaPlayer does not go on to call its completion
        // listener.
        return true;
    }
}
