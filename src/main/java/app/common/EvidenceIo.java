package app.common;

import app.evidence.EvidenceDetection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the evidence buffer of a call into package parts: audio, frames, transcript, detections. */
public final class EvidenceIo {
    /** Stereo frames per millisecond at 16 kHz. */
    static final int FRAMES_PER_MS = 16;

    private EvidenceIo() {
    }

    /**
     * Interleaved stereo 16 kHz samples of [startMs, endMs) from the 2 s chunks "<chunkStartMs>.wav"
     * (44-byte header), silence where no chunk covers; null when no chunk falls in the window.
     */
    public static short[] extractAudio(long startMs, long endMs, File audioDir) {
        File[] files = audioDir.listFiles();
        if (files == null || endMs <= startMs) {
            return null;
        }
        Arrays.sort(files);
        short[] out = new short[(int) (endMs - startMs) * FRAMES_PER_MS * 2];
        boolean any = false;
        for (File f : files) {
            Long chunkStart = f.getName().endsWith(".wav") ? StringsKt.toLongOrNull(StringsKt.substringBefore(f.getName(), '.', f.getName())) : null;
            if (chunkStart == null) {
                continue;
            }
            byte[] bytes = FilesKt.readBytes(f);
            if (bytes.length <= 44) {
                continue;
            }
            ByteBuffer pcm = ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN);
            long at = (chunkStart - startMs) * FRAMES_PER_MS * 2;
            while (pcm.remaining() >= 2) {
                short s = pcm.getShort();
                if (at >= 0 && at < out.length) {
                    out[(int) at] = s;
                    any = true;
                }
                at++;
            }
        }
        return any ? out : null;
    }

    /**
     * The metadata of the frames taken in [startMs, endMs], oldest first: every flagged frame, and
     * of the others one a side every 5 s. A flagged frame without its own Latin text gets the text
     * that flagged it.
     */
    public static List<JSONObject> selectFrames(File framesDir, long startMs, long endMs, Set flaggedKeys, Map flaggedText) {
        ArrayList<JSONObject> out = new ArrayList<>();
        File[] files = framesDir.listFiles();
        if (files == null) {
            return out;
        }
        Arrays.sort(files);
        ArrayList<JSONObject> metas = new ArrayList<>();
        for (File f : files) {
            if (!f.getName().endsWith(".json")) {
                continue;
            }
            try {
                JSONObject meta = new JSONObject(FilesKt.readText(f, Charsets.UTF_8));
                long at = meta.optLong("atEpochMs");
                if (at >= startMs && at <= endMs) {
                    metas.add(meta);
                }
            } catch (Throwable ignored) {
                // a half-written or broken metadata file is left out
            }
        }
        metas.sort((a, b) -> Long.compare(a.optLong("atEpochMs"), b.optLong("atEpochMs")));
        HashMap<String, Long> lastBySide = new HashMap<>();
        for (JSONObject meta : metas) {
            long at = meta.optLong("atEpochMs");
            String side = meta.optString("side");
            Pair key = new Pair(at, side);
            if (flaggedKeys.contains(key)) {
                if (meta.optString("ocrLatin").length() == 0 && flaggedText.get(key) != null) {
                    try {
                        meta.put("ocrLatin", flaggedText.get(key));
                    } catch (Throwable ignored) {
                    }
                }
                out.add(meta);
                continue;
            }
            Long last = lastBySide.get(side);
            if (last == null || at - last >= 5000L) {
                lastBySide.put(side, at);
                out.add(meta);
            }
        }
        return out;
    }

    /**
     * The call's turns that overlap [fromMs, toMs], oldest first, from the "*.json" turn files of
     * its call_turns folder ({side, startMs, durationMs, text}, as the turn processor writes them); turns
     * without text are left out.
     */
    public static JSONArray readTranscript(long fromMs, long toMs, File turnsDir) {
        ArrayList<JSONObject> turns = new ArrayList<>();
        File[] files = turnsDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".json")) {
                    continue;
                }
                try {
                    JSONObject turn = new JSONObject(FilesKt.readText(f, Charsets.UTF_8));
                    long start = turn.optLong("startMs");
                    long end = turn.has("endMs") ? turn.optLong("endMs") : start + turn.optLong("durationMs");
                    String text = turn.optString("text");
                    if (text.length() > 0 && end >= fromMs && start <= toMs) {
                        turns.add(new JSONObject().put("side", turn.optString("side")).put("startMs", start).put("endMs", end).put("text", text));
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        turns.sort((a, b) -> Long.compare(a.optLong("startMs"), b.optLong("startMs")));
        return new JSONArray(turns);
    }

    public static JSONObject detectionToJson(EvidenceDetection detection) throws org.json.JSONException {
        JSONArray intents = new JSONArray();
        for (Object o : detection.intents) {
            Pair p = (Pair) o;
            intents.put(new JSONObject().put("label", p.getFirst()).put("score", ((Number) p.getSecond()).doubleValue()));
        }
        JSONArray values = new JSONArray();
        for (Object o : detection.values) {
            // (type, redacted value)
            Pair v = (Pair) o;
            values.put(new JSONObject().put("type", v.getFirst()).put("value", v.getSecond()));
        }
        return new JSONObject().put("atEpochMs", detection.atEpochMs).put("side", detection.side)
                .put("source", detection.source).put("intents", intents).put("values", values)
                .put("text", detection.text);
    }
}
