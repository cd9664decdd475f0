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

    public final EvidenceStore writer;

    /**
     * In-progress chunks
     */
    public final TreeMap<Long, short[]> pendingChunks = new TreeMap<>();

    public long lastQueued = -1L;
    public long lastWritten = -1L;

    public AudioChunkWriter(
            EvidenceStore store,
            long baseTimeMs
    ) {
        this.writer = store;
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

    public void writeChunk(long index) {
        // The chunk is removed before saving, so a failed save or a closed store loses it for
        // good. A null result means the index was never queued or was already written.
        short[] data = pendingChunks.remove(index);
        if (data == null) return;
        // lastWritten only ever grows.
        lastWritten = Math.max(lastWritten, index);
        EvidenceStore store = writer;
        // each chunk index covers 2000 ms after the base time
        long chunkTimeMs = index * 2000L + baseTimeMs;
        if (store.closed) return;
        try {
            EvidenceStore.writeFile(new File(store.audioDir, chunkTimeMs + ".wav"), EvidenceStore.encodeWav(data));
            store.registerChunk(store.audioDir, chunkTimeMs);
        } catch (Throwable e) {
            Log.w("EVIDENCE", "[EVIDENCE] audio chunk save failed: " + e.getMessage());
        }
    }

}
