package app.evidence;

import app.audio.PackageReadyNotifier;
import app.beauty.NamedThreadFactory;
import app.beauty.TelecomCallAction;
import app.common.EvidenceBufferFilesKt;
import app.common.EvidenceIo;
import app.core.StringConcat;
import app.core.IncidentBuffer;
import app.ordering.DetectionSelector;
import app.pii.ImageRotator;
import app.queue.QueueCallback;
import app.sessions.JoinSeparatorFormatter;
import app.worker.TaskRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Iterator;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Builds local evidence packages (audio, frames, transcript and a JSON manifest) for incidents
 * under {@code filesDir/evidence_out} and deletes per-call buffers that are no longer needed.
 */
public final class EvidenceManager {
    public static final long PRE_MS = 25_000L;
    public static final long POST_MS = 25_000L;
    public static final long MAX_PACKAGE_BYTES = 200L * 1024 * 1024;
    public static volatile EvidenceManager instance;

    /** Upload trigger; called with the incident id once its package is ready. */
    public static volatile PackageReadyNotifier uploadTrigger;

    public static final Object sharedLock = new Object();

    public final File filesDir;
    public final TelecomCallAction manifestExtras;

    /** Rotates encoded frame bytes by a rotation in degrees. */
    public final ImageRotator rotator;
    public final JoinSeparatorFormatter logger;
    /** Clock returning the current time in epoch ms. */
    public final Function0 clock;
    public final IncidentBuffer incidentQueue;

    /** Call ids or buffer dir names whose buffers may still be on disk. */
    public final HashSet pendingDirs;
    public final ScheduledExecutorService executor;

    public EvidenceManager(File filesDir, TelecomCallAction manifestExtras, ImageRotator rotator, JoinSeparatorFormatter logger) {
        CurrentTimeMillis clock = CurrentTimeMillis.CLOCK;
        this.filesDir = filesDir;
        this.manifestExtras = manifestExtras;
        this.rotator = rotator;
        this.logger = logger;
        this.clock = clock;
        this.incidentQueue = new IncidentBuffer(new QueueCallback(3));
        this.pendingDirs = new HashSet();
        this.executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(7));
    }

    /** Writes an evidence package for each incident and triggers its upload once it is ready. */
    public final void packageIncidents(ArrayList incidents) {
        if (incidents.isEmpty()) return;
        Object result;
        try {
            // If the provider throws, the fallback value is used in place of its result.
            result = this.manifestExtras.invoke();
        } catch (Throwable t) {
            result = MapsKt.emptyMap();
        }
        // Extra string entries copied into every manifest.
        Map extras = (Map) result;

        int count = incidents.size();
        int index = 0;
        while (index < count) {
            Incident incident = (Incident) incidents.get(index);
            File filesDir = this.filesDir;
            // The clock is read per incident, so createdAt reflects when each package was built.
            long now = ((Number) this.clock.invoke()).longValue();
            ArrayList detections = incident.detections;
            String callId = incident.callId;
            index++;
            File outDir = new File(filesDir, "evidence_out");
            outDir.mkdirs();
            String incidentId = incident.incidentId;
            File packageDir = new File(outDir, incidentId);
            File readyDir = packageDir;
            // An existing manifest.json marks a finished package. It is not rebuilt, and readyDir
            // stays set so the upload trigger fires again for it.
            if (!new File(packageDir, "manifest.json").isFile()) {
                readyDir = null;
                Iterator walk = SequencesKt.filter(FilesKt.walk(outDir, FileWalkDirection.TOP_DOWN), new JoinSeparatorFormatter(4)).iterator();
                long totalBytes = 0L;
                while (walk.hasNext()) {
                    totalBytes = ((File) walk.next()).length() + totalBytes;
                }
                // The cap covers every file under evidence_out, including leftover .tmp folders.
                // 200 * 1024 * 1024 = 209,715,200 bytes. Over it, the incident gets no package and
                // no upload trigger.
                if (totalBytes > MAX_PACKAGE_BYTES) {
                    this.logger.invoke("[EVIDENCE] package " + incidentId + " skipped: unsent packages exceed 200 MB");
                } else {
                    // The package is built under "<incidentId>.tmp" with the manifest written
                    // last, then renamed. The manifest check above therefore only finds complete
                    // packages.
                    File tmpDir = new File(outDir, StringConcat.concat(incidentId, ".tmp"));
                    FilesKt.deleteRecursively(tmpDir);
                    tmpDir.mkdirs();
                    try {
                        long detectedAt = incident.detectedAt;
                        // Example: detectedAt 100,000 and detectedEnd 130,000 give a window of
                        // 75,000..155,000, which is 80 s of audio and frames.
                        long windowStart = detectedAt - PRE_MS;
                        long windowEnd = incident.detectedEnd + POST_MS;
                        File bufferDir = EvidenceBufferFilesKt.findBufferDir(filesDir, callId);
                        short[] samples;
                        if (bufferDir != null) {
                            samples = EvidenceIo.extractAudio(windowStart, windowEnd, new File(bufferDir, "audio"));
                        } else {
                            samples = null;
                        }
                        JSONObject audio;
                        if (samples != null) {
                            EvidenceStore.writeAtomically(new File(tmpDir, "audio.wav"), EvidenceStore.encodeWav(samples));
                            // These audio fields are fixed values and are not derived from the
                            // samples.
                            audio = new JSONObject().put("name", "audio.wav").put("sampleRate", 16000)
                                    .put("channels", 2).put("left", "HOST").put("right", "USER")
                                    .put("startMs", windowStart).put("durationMs", windowEnd - windowStart);
                        } else {
                            audio = null;
                        }

                        // Detections that came from on-screen text (OCR or QR).
                        ArrayList flagged = new ArrayList();
                        int detectionCount = detections.size();
                        for (int n = 0; n < detectionCount; n++) {
                            EvidenceDetection detection = (EvidenceDetection) detections.get(n);
                            if (StringsKt.startsWith(detection.source, "OCR", false) || Objects.equals(detection.source, "QR")) {
                                flagged.add(detection);
                            }
                        }
                        ArrayList pairs = new ArrayList(CollectionsKt.collectionSizeOrDefault(flagged, 10));
                        int flaggedCount = flagged.size();
                        for (int n = 0; n < flaggedCount; n++) {
                            EvidenceDetection detection = (EvidenceDetection) flagged.get(n);
                            pairs.add(new Pair(detection.atEpochMs, detection.side));
                        }
                        // These are (atEpochMs, side) keys, and duplicate pairs collapse. They
                        // select frames and also set each frame's "flagged" field.
                        Set flaggedKeys = CollectionsKt.toSet(pairs);
                        // Detections sharing a key keep their original order, so their text is
                        // joined with spaces into one entry per key.
                        LinkedHashMap grouped = new LinkedHashMap();
                        for (int n = 0; n < flaggedCount; n++) {
                            EvidenceDetection detection = (EvidenceDetection) flagged.get(n);
                            Pair key = new Pair(detection.atEpochMs, detection.side);
                            Object group = grouped.get(key);
                            if (group == null) {
                                group = new ArrayList();
                                grouped.put(key, group);
                            }
                            ((List) group).add(detection);
                        }
                        LinkedHashMap flaggedText = new LinkedHashMap(MapsKt.mapCapacity(grouped.size()));
                        for (Object o : grouped.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            flaggedText.put(entry.getKey(),
                                    CollectionsKt.joinToString((List) entry.getValue(), " ", "", "", -1, "...",
                                            new JoinSeparatorFormatter(5)));
                        }

                        JSONArray frames = new JSONArray();
                        List frameEntries;
                        if (bufferDir != null) {
                            frameEntries = EvidenceIo.selectFrames(new File(bufferDir, "frames"), windowStart, windowEnd, flaggedKeys, flaggedText);
                        } else {
                            frameEntries = null;
                        }
                        if (frameEntries == null) {
                            frameEntries = CollectionsKt.emptyList();
                        }
                        for (Object o : frameEntries) {
                            JSONObject frame = (JSONObject) o;
                            // A frame that is listed but missing on disk is skipped instead of
                            // failing the package.
                            File source = new File(new File(bufferDir, "frames"), frame.optString("file"));
                            if (!source.isFile()) {
                                continue;
                            }
                            long atEpochMs = frame.optLong("atEpochMs");
                            String side = frame.optString("side");
                            // Example name: frame_75000_USER.jpg. Two entries with the same time
                            // and side write the same file, and the later bytes win.
                            String name = "frame_" + atEpochMs + "_" + side + ".jpg";
                            byte[] bytes = FilesKt.readBytes(source);
                            // A failed rotation keeps the frame as captured.
                            try {
                                int rotation = frame.optInt("rotation", 0);
                                // Rotations of 0, 360 or -360 skip the rotator. Other values are
                                // passed unreduced, e.g. 450 rather than 90.
                                if (rotation % 360 != 0) {
                                    bytes = (byte[]) this.rotator.invoke(bytes, rotation);
                                }
                            } catch (Throwable ignored) {
                            }
                            EvidenceStore.writeAtomically(new File(tmpDir, name), bytes);
                            JSONObject frameJson = new JSONObject().put("name", name).put("side", side)
                                    .put("atEpochMs", atEpochMs)
                                    .put("flagged", flaggedKeys.contains(new Pair(atEpochMs, side)));
                            JSONArray qr = frame.optJSONArray("qr");
                            if (qr == null) {
                                qr = new JSONArray();
                            }
                            frames.put(frameJson.put("qr", qr)
                                    .put("ocrLatin", frame.optString("ocrLatin"))
                                    .put("ocrDevanagariInEnglishLetters", frame.optString("ocrDevanagariInEnglishLetters")));
                        }

                        File turnsDir = new File(filesDir, "call_turns");
                        // The transcript starts 40,000 ms before detection, 15 s earlier than the
                        // audio window. It ends at the same windowEnd.
                        JSONArray transcript = EvidenceIo.readTranscript(detectedAt - 40000L, windowEnd,
                                new File(turnsDir, EvidenceBufferFilesKt.sanitizeId(callId)));
                        JSONObject manifest = new JSONObject().put("version", 1).put("incidentId", incidentId)
                                .put("callId", callId)
                                .put("detectedAt", incident.detectedAt)
                                .put("windowStartMs", windowStart).put("windowEndMs", windowEnd)
                                .put("createdAt", now);
                        // The manifest lists all detections, not just the flagged ones.
                        Iterable sorted = CollectionsKt.sortedWith(detections, new DetectionSelector(5));
                        ArrayList detectionJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                        for (Object o : sorted) {
                            detectionJson.add(EvidenceIo.detectionToJson((EvidenceDetection) o));
                        }
                        manifest.put("detections", new JSONArray(detectionJson))
                                .put("transcript", transcript).put("frames", frames)
                                .put("audio", audio == null ? JSONObject.NULL : audio);
                        // Extra entries are put last, so a key such as "version" or "callId" in
                        // the map replaces the built-in value. A non-String key or value throws
                        // here and fails the whole package.
                        for (Object o : extras.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            manifest.put((String) entry.getKey(), (String) entry.getValue());
                        }
                        String json = manifest.toString(2);
                        byte[] jsonBytes = json.getBytes(Charsets.UTF_8);
                        EvidenceStore.writeAtomically(new File(tmpDir, "manifest.json"), jsonBytes);
                        FilesKt.deleteRecursively(packageDir);
                        // A failed rename becomes an exception so the catch below logs it and
                        // handles tmpDir like any other failure.
                        if (!tmpDir.renameTo(packageDir)) {
                            throw new IllegalStateException("rename failed");
                        }
                        readyDir = packageDir;
                    } catch (Throwable t) {
                        this.logger.invoke("[EVIDENCE] package " + incidentId + " failed: " + t.getMessage());
                        FilesKt.deleteRecursively(tmpDir);
                    }
                }
            }
            // The volatile trigger is read once into a local so a concurrent reset to null cannot
            // strike between check and call.
            if (readyDir != null) {
                try {
                    PackageReadyNotifier trigger = EvidenceManager.uploadTrigger;
                    if (trigger != null) {
                        trigger.onPackageReady(incident.incidentId);
                    }
                } catch (Throwable failure) {
                    // A trigger failure is logged and does not stop the remaining incidents.
                    this.logger.invoke("[EVIDENCE] upload trigger failed: " + failure.getMessage());
                }
            }
        }

    }

    /** Deletes the buffers of pending calls that no queued incident refers to any more. */
    public final void discardStale() {
        HashSet pending = this.pendingDirs;
        // Stale entries are collected first and removed afterwards, because removing from
        // pendingDirs while iterating it would throw ConcurrentModificationException.
        ArrayList stale = new ArrayList();
        // Entries may be raw call ids or sanitized dir names. An entry is kept if any queued
        // incident matches it in either form.
        outer:
        for (Object entry : pending) {
            String dir = (String) entry;
            ArrayList incidents = this.incidentQueue.incidents;
            int size = incidents.size();
            for (int n = 0; n < size; n++) {
                Incident incident = (Incident) incidents.get(n);
                if (Objects.equals(incident.callId, dir)) continue outer;
                if (EvidenceBufferFilesKt.sanitizeId(incident.callId).equals(dir)) continue outer;
            }
            stale.add(entry);
        }
        int staleCount = stale.size();
        for (int n = 0; n < staleCount; n++) {
            String staleDir = (String) stale.get(n);
            this.pendingDirs.remove(staleDir);

            File filesDir = this.filesDir;
            HashMap registry = EvidenceStore.registry;
            // Stopping matching entries and deleting their buffer dirs happen under the registry's
            // lock.
            synchronized (registry) {
                ArrayList matching = new ArrayList();
                for (Object key : registry.keySet()) {
                    String callKey = (String) key;
                    // Keys are compared after sanitizing, so every raw call id that maps to this
                    // buffer dir is stopped.
                    if (EvidenceBufferFilesKt.sanitizeId(callKey).equals(EvidenceBufferFilesKt.sanitizeId(staleDir))) {
                        matching.add(key);
                    }
                }
                int matchCount = matching.size();
                for (int m = 0; m < matchCount; m++) {
                    String callKey = (String) matching.get(m);
                    EvidenceStore removed = (EvidenceStore) EvidenceStore.registry.remove(callKey);
                    if (removed != null) {
                        removed.closed = true;
                    }
                }
                FilesKt.deleteRecursively(new File(new File(filesDir, "evidence_buffer"), EvidenceBufferFilesKt.sanitizeId(staleDir)));
                FilesKt.deleteRecursively(new File(EvidenceBufferFilesKt.getRetiredDirectory(filesDir), EvidenceBufferFilesKt.sanitizeId(staleDir)));
            }
            FilesKt.deleteRecursively(new File(new File(this.filesDir, "call_turns"), staleDir));
        }

    }

    /**
     * Runs on the calling thread and logs any throwable instead of propagating it.
     */
    public final void runSafely(String tag, Function0 block) {
        try {
            block.invoke();
        } catch (Throwable t) {
            this.logger.invoke("[EVIDENCE] " + tag + " failed: " + t.getMessage());
        }

    }

    /**
     * Tasks run one at a time in submission order on the single executor thread. After shutdown,
     * the rejected task is dropped without logging.
     */
    public final void runAsync(String tag, Function0 block) {
        try {
            this.executor.execute(new TaskRunnable(this, tag, block, 9));
        } catch (RejectedExecutionException ignored) {
        }

    }
}
