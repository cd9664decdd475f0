package app.storage;

import android.util.Log;

import app.audio.Turn;
import app.evidence.EvidenceStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A call's turn folder, {@code <files>/call_turns/<callId>/}: each turn is
 * {@code <startEpochMs>_<HOST|USER>.wav}, 16 kHz mono 16-bit PCM behind a 44-byte header.
 */
public final class SessionStorage {
    public final File directory;
    public final long startEpochMs;

    public SessionStorage(File directory, long startEpochMs) {
        this.directory = directory;
        this.startEpochMs = startEpochMs;
    }

    /** Writes the turn and returns its file, or null when the write failed. */
    public final File storeTurn(Turn turn) {
        try {
            directory.mkdirs();
            File file = new File(directory, (startEpochMs + turn.startOffset) + "_" + turn.mode.label + ".wav");
            EvidenceStore.writeAtomically(file, encodeMonoWav(turn.pcm));
            return file;
        } catch (Throwable e) {
            Log.w("AUDIOTURN", "[AUDIOTURN] turn save failed: " + e.getMessage());
            return null;
        }
    }

    public static byte[] encodeMonoWav(short[] pcm) {
        int bytes = pcm.length * 2;
        ByteBuffer buffer = ByteBuffer.allocate(bytes + 44).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(bytes + 36).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        for (short s : pcm) buffer.putShort(s);
        return buffer.array();
    }
}
