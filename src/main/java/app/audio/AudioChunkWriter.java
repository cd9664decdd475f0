package app.audio;

import android.util.Log;

import app.evidence.EvidenceStore;

import java.io.File;
import java.util.TreeMap;

/**
 * Keeps pending audio chunks by index and saves them as WAV files
 * through the evidence store.
 */
public final class AudioChunkWriter {

    public final long baseTimeMs;

    public final EvidenceStore store;

    /**
     * In-progress chunks
     */
    public final TreeMap<Long, short[]> pendingChunks = new TreeMap<>();

    public long lastQueued = -1L;
    public long lastWritten = -1L;

    /** Set when the next call takes the writer over while this call still drains. */
    public final Handoff handoff = new Handoff();

    public static final class Handoff {
        public volatile boolean takenOver;
    }

    public AudioChunkWriter(
            EvidenceStore store,
            long baseTimeMs
    ) {
        this.store = store;
        this.baseTimeMs = baseTimeMs;
    }

    /**
     * Writes pending chunks in ascending index order until none are left.
     */
    public synchronized void flush() {
        while (!pendingChunks.isEmpty()) {
            long index = pendingChunks.firstKey();
            writeChunk(index);
        }
    }

    /**
     * Puts one side's 16 kHz frame, stamped in ms since the call's taps started, into the stereo
     * chunks (host left, user right), and writes the chunks that both sides have moved past.
     */
    public synchronized void queue(ConnectionMode mode, short[] frame, long tMs) {
        long first = tMs * 16L;
        for (int i = 0; i < frame.length; i++) {
            long index = (first + i) / 32000L;
            short[] chunk = pendingChunks.get(index);
            if (chunk == null) {
                // a chunk already written is not written again
                if (index <= lastWritten) continue;
                chunk = new short[64000];
                pendingChunks.put(index, chunk);
            }
            chunk[(int) ((first + i) % 32000L) * 2 + (mode == ConnectionMode.LOCAL ? 0 : 1)] = frame[i];
            lastQueued = Math.max(lastQueued, index);
        }
        while (!pendingChunks.isEmpty() && pendingChunks.firstKey() < lastQueued - 1) {
            writeChunk(pendingChunks.firstKey());
        }
    }

    public void writeChunk(long index) {
        // The chunk is removed before saving, so a failed save or a closed store loses it for
        // good. A null result means the index was never queued or was already written.
        short[] data = pendingChunks.remove(index);
        if (data == null) return;
        // lastWritten only ever grows.
        lastWritten = Math.max(lastWritten, index);
        // each chunk index covers 2000 ms after the base time
        long chunkTimeMs = index * 2000L + baseTimeMs;
        if (store.closed) return;
        try {
            EvidenceStore.writeAtomically(new File(store.audioDir, chunkTimeMs + ".wav"), EvidenceStore.encodeWav(data));
            store.pruneOldFiles(store.audioDir, chunkTimeMs);
        } catch (Throwable e) {
            Log.w("EVIDENCE", "[EVIDENCE] audio chunk save failed: " + e.getMessage());
        }
    }

}
