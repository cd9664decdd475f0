/*
 * Logs a preview playback error with its id. If the failing player is still the current one, it
 * also resets the PreviewPlayer and sends onPreviewEnded.
 */
package app.beauty;

import android.media.MediaPlayer;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class PreviewErrorListener implements MediaPlayer.OnErrorListener {
    public final PreviewPlayer previewPlayer;
    public final String id;

    public PreviewErrorListener(String id, PreviewPlayer previewPlayer) {
        this.id = id;
        this.previewPlayer = previewPlayer;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer player, int what, int extra) {
        Log.w("RingtoneBridge", "preview error id=" + this.id + " what=" + what + " extra=" + extra);
        if (previewPlayer.player == player) {
            previewPlayer.reset();
            MethodChannel channel = previewPlayer.channel;
            if (channel != null) {
                channel.invokeMethod("onPreviewEnded", null, null);
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // OnCompletionListener.
        return true;
    }
}
