/*
 * Hands a stopped voice meter's totals to a presence CallSession. complete posts to
 * PresencePlugin's handler, so the session fields change on that handler's thread. There it adds
 * talk turns and talk time to the prior totals and keeps the first talk time only while none is
 * set, then passes PresencePlugin.snapshotOf(session) to the callback.
 */
package app.audio;

import app.presence.CallSession;
import app.presence.PresencePlugin;
import app.presence.VoiceSnapshot;

import kotlin.jvm.functions.Function1;

/** Kind 1: folds a stopped voice meter's totals into its presence session, then answers on the main thread. */
public final class TurnDispatcher {
    public final PresencePlugin plugin;
    public final CallSession session;
    public final Function1 callback;
    public final int kind;

    public TurnDispatcher(PresencePlugin plugin, CallSession session, Function1 callback, int kind) {
        this.plugin = plugin;
        this.session = session;
        this.callback = callback;
        this.kind = kind;
    }

    public final void complete(VoiceSnapshot voice) {
        plugin.handler.post(() -> {
            session.priorTalkTurns += voice.talkTurns;
            session.priorTalkMs += voice.talkMs;
            // A negative firstTalkMs means unset: a value of -1 takes the voice meter's time,
            // while an earlier 1200 stays.
            if (session.firstTalkMs < 0) session.firstTalkMs = voice.firstTalkMs;
            callback.invoke(PresencePlugin.snapshotOf(session));
        });
    }
}
