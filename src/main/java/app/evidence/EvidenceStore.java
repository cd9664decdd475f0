/*
 * Writes per-call evidence to disk: camera frames become JPEG files with JSON sidecars in a frames
 * folder, and encodeWav turns PCM samples into WAV bytes. Every frame file goes through
 * writeAtomically, so its final name appears only after its bytes are written and synced. After
 * each saved frame, pruneOldFiles deletes frames stamped before a cutoff taken from the save time
 * and, if the static callStartTimes lookup gives one, from the call's start.
 */
package app.evidence;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;


import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;
import kotlin.jvm.functions.Function1;

public final class EvidenceStore {
    /**
     * Optional lookup from a call id to its start time in epoch milliseconds; when it is unset or
     * throws, pruning uses only the two-minute window.
     */
    public static volatile Function1 callStartTimes;
    public static volatile Function1 onRetired;
    public static final HashMap registry = new HashMap<>();
    public final String callId;
    public final File root;
    public final File framesDir;
    public final File audioDir;
    /**
     * Once set, saveFrame returns at once without writing anything.
     */
    public volatile boolean closed;

    /**
     * Creates the frames and audio subfolders under evidenceDir and ignores the mkdirs results,
     * which are also false when the folders already exist.
     */
    public EvidenceStore(File evidenceDir, String callId) {
        this.callId = callId;
        this.root = evidenceDir;
        File frames = new File(evidenceDir, "frames");
        frames.mkdirs();
        this.framesDir = frames;
        File audio = new File(evidenceDir, "audio");
        audio.mkdirs();
        this.audioDir = audio;
    }

    // 16 kHz, 2-channel, 16-bit PCM WAV with a 44-byte header
    public static byte[] encodeWav(short[] pcmShorts) {
        // Example: 1000 samples give 2000 data bytes, a 2044-byte buffer and a RIFF size field of
        // 2036, which is the file length minus the 8 bytes of the RIFF tag and size.
        int pcmBytes = pcmShorts.length * 2;
        ByteBuffer buffer = ByteBuffer.allocate(pcmBytes + 44).order(ByteOrder.LITTLE_ENDIAN);
        byte[] riff = "RIFF".getBytes(Charsets.UTF_8);
        byte[] wave = "WAVE".getBytes(Charsets.UTF_8);
        // The byte rate 64000 is 16000 samples per second times 2 channels times 2 bytes; samples
        // are written in array order, so stereo input must already be interleaved.
        ByteBuffer wav = buffer.put(riff).putInt(pcmBytes + 36).put(wave).put("fmt ".getBytes(Charsets.UTF_8)).putInt(16).putShort((short) 1).putShort((short) 2).putInt(16000).putInt(64000).putShort((short) 4).putShort((short) 16).put("data".getBytes(Charsets.UTF_8)).putInt(pcmBytes);
        for (short sample : pcmShorts) {
            wav.putShort(sample);
        }
        return wav.array();
    }

    // Writes to a synced temporary file, then renames it over the target
    public static void writeAtomically(File target, byte[] bytes) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream stream = new FileOutputStream(tmp);
        try {
            stream.write(bytes);
            stream.getFD().sync();
        } catch (Throwable th) {
            CloseableKt.closeFinally(stream, th);
            throw th;
        }
        stream.close();
        // If the rename fails, the temporary file is removed and the caller gets an
        // IllegalStateException naming the target.
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IllegalStateException("rename failed: " + target.getName());
        }
    }

    public final void pruneOldFiles(File directory, long atEpochMs) {
        Object result;
        try {
            Function1 lookup = callStartTimes;
            if (lookup != null) {
                result = (Long) lookup.invoke(this.callId);
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Long callStart = (Long) (!(result instanceof Result.Failure) ? result : null);
        // Keeps the last two minutes, or everything since the call started if that is earlier
        long maxAgeCutoff = atEpochMs - 120000;
        if (callStart != null) {
            maxAgeCutoff = Math.min(maxAgeCutoff, callStart.longValue());
        }
        // files is null when the directory is missing or cannot be read. In that case nothing
        // is pruned.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // The stamp is the text before the first underscore, or before the first dot when
                // there is none, so 1000_HOST.jpg and 1000.json both yield 1000; names that are
                // not a number are kept.
                String head = StringsKt.substringBefore(name, '_', name);
                Long stamp = StringsKt.toLongOrNull(StringsKt.substringBefore(head, '.', head));
                if (stamp != null && stamp.longValue() < maxAgeCutoff) {
                    file.delete();
                }
            }
        }
    }

    public final void saveFrame(Side side, long atEpochMs, byte[] nv21, int width, int height, int rotation, JSONObject metadata) {
        if (this.closed) {
            return;
        }
        Throwable failure;
        try {
            String baseName = atEpochMs + "_" + side.name();
            ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
            byte[] jpegBytes;
            try {
                // Format 17 is ImageFormat.NV21, and the whole frame is compressed at JPEG quality
                // 70.
                new YuvImage(nv21, 17, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 70, frameBytes);
                jpegBytes = frameBytes.toByteArray();
            } catch (Throwable th) {
                CloseableKt.closeFinally(frameBytes, th);
                throw th;
            }
            frameBytes.close();
            File jpegFile = new File(this.framesDir, baseName + ".jpg");
            writeAtomically(jpegFile, jpegBytes);
            // These keys are added to the caller's JSONObject and overwrite any entries with the
            // same names; the file key links the sidecar to its JPEG.
            metadata.put("side", side.name()).put("atEpochMs", atEpochMs).put("rotation", rotation).put("width", width).put("height", height).put("file", baseName + ".jpg");
            File jsonFile = new File(this.framesDir, baseName + ".json");
            String json = metadata.toString(2);
            byte[] jsonBytes = json.getBytes(Charsets.UTF_8);
            writeAtomically(jsonFile, jsonBytes);
            pruneOldFiles(this.framesDir, atEpochMs);
            return;
        } catch (Throwable th) {
            failure = th;
        }
        // Any failure, including one after the JPEG is written but before its sidecar, is logged
        // and not rethrown, so a frame can be left without its JSON.
        Log.w("EVIDENCE", "[EVIDENCE] frame save failed: " + failure.getMessage());
    }

}
