/*
 * Completion listener that, for kind 0, resets the owning PreviewPlayer and sends onPreviewEnded
 * on its channel.
 */
package app.beauty;

import android.media.MediaPlayer;

import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 0 serves PreviewPlayer.
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object owner;

    public PlaybackCompletionListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer player) {
        switch (this.kind) {
            case 0:
                {
                    PreviewPlayer previewPlayer = (PreviewPlayer) this.owner;
                    // Completion of a player the PreviewPlayer no longer holds is ignored, so a
                    // callback from a replaced player cannot reset the current preview. Nothing is
                    // sent when the channel is null.
                    if (previewPlayer.player == player) {
                        previewPlayer.reset();
                        MethodChannel channel = previewPlayer.channel;
                        if (channel != null) {
                            channel.invokeMethod("onPreviewEnded", null, null);
                        }
                    }
                    return;
                }
        }
    }
}
