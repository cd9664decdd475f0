/*
 * Delayed retry for attaching face detection. It calls attachFace again with the same session,
 * track, generation and callback, and one fewer retry.
 */
package app.presence;

import io.flutter.plugin.common.MethodChannel;

public record AttachRetryTask(PresencePlugin owner, CallSession session, String trackId, int generation, MethodChannel.Result callback, int retries) implements Runnable {
    @Override
    public void run() {
        owner.attachFace(session, trackId, generation, callback, retries - 1);
    }
}
