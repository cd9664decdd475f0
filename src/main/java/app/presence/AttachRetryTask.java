package app.presence;

import app.beauty.ResultCallback;

public record AttachRetryTask(PresencePlugin owner, CallSession session, String callId, int generation, ResultCallback callback, int retries) implements Runnable {
    @Override
    public void run() {
        // Each retry passes one fewer, and attachFace stops posting retries at zero.
        owner.attachFace(session, callId, generation, callback, retries - 1);
    }
}
