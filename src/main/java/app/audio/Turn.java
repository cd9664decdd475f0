package app.audio;

/**
 * One speech turn cut by AudioChunker: 16 kHz mono PCM with its times in ms since the call's taps
 * started.
 */
public final class Turn {
    public final ConnectionMode mode;
    public final int model;
    public final long startOffset;
    public final long endMs;
    public final short[] pcm;
    public final int sampleCount;
    public final long voicedMs;
    public final String reason;

    public Turn(ConnectionMode mode, int model, long startOffset, long endMs, short[] pcm, long voicedMs, String reason) {
        this.mode = mode;
        this.model = model;
        this.startOffset = startOffset;
        this.endMs = endMs;
        this.pcm = pcm;
        this.sampleCount = pcm.length;
        this.voicedMs = voicedMs;
        this.reason = reason;
    }
}
