/*
 * Delayed retry that calls startVoice again with the same generation and one fewer retry.
 */
package app.presence;

public record VoiceRetryTask(PresencePlugin owner, CallSession session, int generation, int retries) implements Runnable {
    @Override
    public void run() {
        owner.startVoice(session, generation, retries - 1);
    }
}
