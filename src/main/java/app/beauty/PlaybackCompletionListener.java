package app.beauty;

import android.media.MediaPlayer;

import java.util.HashMap;

/**
 * Kind 0 serves PreviewPlayer, and any other kind serves a Y8.m_2 player.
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
                    // Acts only if the finished player is still the current one, so a replaced
                    // player's completion cannot reset a newer preview.
                    if (previewPlayer.player == player) {
                        previewPlayer.reset();
                        b7.r_2 channel = (b7.r_2) previewPlayer.channel;
                        if (channel != null) {
                            channel.a("onPreviewEnded", null, null);
                        }
                    }
                    return;
                }
            default:
                {
                    Y8.m_2 wrappedPlayer = (Y8.m_2) this.owner;
                    // Except in LOOP mode, k() runs first. The completion event is sent in every
                    // mode.
                    if (wrappedPlayer.j != X8.e_2.LOOP) {
                        wrappedPlayer.k();
                    }
                    wrappedPlayer.b.J("audio.onComplete", new HashMap<>());
                    return;
                }
        }
    }
}
