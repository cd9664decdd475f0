package app.presence;

/** The voice meter's totals at one moment; firstTalkMs is -1 before any talk. */
public final class VoiceSnapshot {
    public final int talkTurns;
    public final long talkMs;
    public final long firstTalkMs;

    public VoiceSnapshot(int talkTurns, long talkMs, long firstTalkMs) {
        this.talkTurns = talkTurns;
        this.talkMs = talkMs;
        this.firstTalkMs = firstTalkMs;
    }
}
