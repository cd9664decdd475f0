/*
 * Tests for EvidenceManager's incident queue. AddIncidentTask either merges a detection into an
 * incident of the same call or opens a new one. PruneTask turns incidents whose upload time has
 * passed into a folder under evidence_out. The last test first writes buffered audio, a frame with
 * its JSON sidecar and a transcript turn, then adds an OCR detection. It then waits past the
 * upload time, so the package holds all three.
 */
package app.evidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.beauty.TelecomCallAction;
import app.common.EvidenceBufferFilesKt;
import app.pii.ImageRotator;
import app.pii.PiiDetector;
import app.sessions.JoinSeparatorFormatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Detections become incidents (±25 s, 40 s span, 20 per call) and due incidents become packages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IncidentTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own temporary directory and
     * a manager whose queue starts empty.
     */
    final File files = Files.createTempDirectory("files").toFile();
    final EvidenceManager manager = new EvidenceManager(files, new TelecomCallAction("1.0", 2),
            new ImageRotator(2, PiiDetector.INSTANCE, PiiDetector.class, "rotateJpeg", "rotateJpeg([BI)[B", 0, 0, 1),
            new JoinSeparatorFormatter(21));

    /**
     * Declared only so that the field initialisers may throw the IOException of
     * createTempDirectory.
     */
    public IncidentTest() throws Exception {
    }

    static EvidenceDetection detection(long at, String source) {
        List<Pair<String, String>> values = new ArrayList<>();
        values.add(new Pair<>("PHONE", "****"));
        // The one value is already the masked form "****", and the packaging test expects to find
        // it unchanged in the manifest.
        return new EvidenceDetection(at, "USER", source, new ArrayList(), values, "number 98765 43210");
    }

    void add(String callId, long at) {
        new AddIncidentTask(manager, callId, detection(at, "STT")).invoke();
    }

    List<Incident> incidents() {
        // The assertions index into this list and rely on it keeping the order in which incidents
        // were opened, not the order of their times.
        return (List<Incident>) manager.incidentQueue.incidents;
    }

    @Test
    public void detectionsJoinWithin25sWhileTheSpanStaysUnder40s() {
        add("c1", 100_000);
        add("c1", 124_000);   // joins: 24 s after the end
        add("c1", 140_000);   // joins: span 40 s
        add("c1", 141_000);   // span would be 41 s: new incident
        add("c1", 110_000);   // joins the newest (141 s) incident: 31 s before its start is too far, new one
        add("c2", 141_500);   // another call never joins
        // Resulting incidents: 100 s to 140 s with three detections, 141 s alone, 110 s alone, and
        // c2 at 141.5 s.
        List<Incident> list = incidents();
        assertEquals(4, list.size());
        assertEquals(3, list.get(0).detections.size());
        assertEquals(100_000, list.get(0).detectedAt);
        assertEquals(140_000, list.get(0).detectedEnd);
        assertEquals(1, list.get(1).detections.size());
        assertEquals(110_000, list.get(2).detectedAt);
        assertEquals("c2", list.get(3).callId);
    }

    @Test
    public void aCallGetsAtMostTwentyIncidents() {
        for (int i = 0; i < 25; i++) {
            // Detections 60 s apart never come within 25 s of each other, so each one opens its
            // own incident until c1 reaches the cap.
            add("c1", 100_000L + i * 60_000L);
        }
        assertEquals(20, incidents().size());
        // The per-call count stops at the same cap of 20, and the last five detections leave no
        // incident.
        assertEquals(20, manager.incidentQueue.countsByCall.get("c1"));
    }

    @Test
    public void aDueIncidentIsPackagedWithAudioFramesAndManifest() throws Exception {
        // The detection lies 100 s in the past, so its window of 25 s on either side ends before
        // now and the files written below fall inside it.
        long at = System.currentTimeMillis() - 100_000L;
        // The id contains a slash, and the transcript turn below sits under call_turns/call_1. The
        // manager must therefore map "call/1" to that folder name, or the transcript assertion
        // fails.
        EvidenceStore store = EvidenceBufferFilesKt.openEvidenceStore(files, "call/1");
        // Two seconds of 16 kHz stereo: 2 * 16000 frames of 2 channels each. Setting chunk[0]
        // makes the samples nonzero, and the chunk starts 1 s before the detection.
        short[] chunk = new short[2 * 16000 * 2];
        chunk[0] = 1234;
        EvidenceStore.writeAtomically(new File(store.audioDir, (at - 1000) + ".wav"), EvidenceStore.encodeWav(chunk));
        EvidenceStore.writeAtomically(new File(store.framesDir, at + "_USER.jpg"), new byte[]{1, 2, 3});
        // The sidecar names its jpg through "file", and atEpochMs equals the detection time. The
        // packaged copy appears as frame_<name> and is marked flagged.
        JSONObject meta = new JSONObject().put("side", "USER").put("atEpochMs", at).put("rotation", 0).put("file", at + "_USER.jpg");
        EvidenceStore.writeAtomically(new File(store.framesDir, at + "_USER.json"), meta.toString().getBytes(StandardCharsets.UTF_8));

        File turns = new File(files, "call_turns/call_1");
        turns.mkdirs();
        // startMs is written as a string, so the transcript reader has to accept one there. The
        // turn starts 5 s before the detection, inside the window.
        JSONObject turn = new JSONObject().put("side", "USER").put("startMs", String.valueOf(at - 5000)).put("durationMs", 3000).put("text", "mera number likho");
        Files.write(new File(turns, (at - 5000) + "_USER.json").toPath(), turn.toString().getBytes(StandardCharsets.UTF_8));
        new AddIncidentTask(manager, "call/1", detection(at, "OCR")).invoke();
        Incident incident = incidents().get(0);
        // The upload time is set ahead of now, so the first prune leaves the incident queued.
        assertTrue(incident.uploadedAt > System.currentTimeMillis());
        new PruneTask(manager, 1).invoke();
        assertEquals(1, incidents().size());   // not due yet

        // Sleeping 3.1 s lets the upload time pass, so the incident is due at the next prune. The
        // delay the manager applies therefore has to stay below this.
        Thread.sleep(3100);
        new PruneTask(manager, 1).invoke();
        assertTrue(incidents().isEmpty());
        File dir = new File(new File(files, "evidence_out"), incident.incidentId);
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(dir, "manifest.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("call/1", manifest.getString("callId"));
        // The window start is the detection time minus 25 s.
        assertEquals(at - 25_000, manifest.getLong("windowStartMs"));
        assertEquals("****", manifest.getJSONArray("detections").getJSONObject(0).getJSONArray("values").getJSONObject(0).getString("value"));
        assertEquals("1.0", manifest.getString("appVersion"));
        assertEquals("mera number likho", manifest.getJSONArray("transcript").getJSONObject(0).getString("text"));
        assertTrue(manifest.getJSONArray("frames").getJSONObject(0).getBoolean("flagged"));
        assertTrue(new File(dir, "frame_" + at + "_USER.jpg").isFile());
        // Only 2 s of audio were buffered, starting at at - 1000, yet the length check expects the
        // whole 50 s window from at - 25 s to at + 25 s.
        assertNotNull(manifest.optJSONObject("audio"));
        // 50 s of 16 kHz stereo after the 44-byte header
        assertEquals(44 + 50 * 16000 * 2 * 2, new File(dir, "audio.wav").length());
        // No incidentId.tmp entry is left beside the finished folder.
        assertFalse(new File(new File(files, "evidence_out"), incident.incidentId + ".tmp").exists());
    }
}
