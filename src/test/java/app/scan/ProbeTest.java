package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.pii.OcrLine;
import app.pii.PiiMask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renvevex.com.android.DartHarness;

/** The ML Kit probe channel: a track showing a QR code with a phone number (calls/qr-phone.png), or a number written in it (calls/text-phone.png), fills the call's evidence buffer with what was read. */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    final DartHarness dart = new DartHarness();
    final Context context = RuntimeEnvironment.getApplication();

    /** The first frame that the call's evidence buffer holds: what was read in it, or null after 10 s. */
    JSONObject firstFrame(String callId) throws Exception {
        File frames = new File(context.getFilesDir(), "evidence_buffer/" + callId + "/frames");
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            // ML Kit's tasks continue on the main thread
            shadowOf(Looper.getMainLooper()).idle();
            File[] json = frames.listFiles((dir, name) -> name.endsWith(".json"));
            if (json != null && json.length > 0) {
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(json[0].toPath()), StandardCharsets.UTF_8));
                assertTrue(new File(frames, meta.getString("file")).isFile());
                return meta;
            }
        }
        return null;
    }

    @Test
    public void attachReadsTheTracksFramesIntoTheEvidenceBuffer() throws Exception {
        assertEquals("r1", dart.call("FlutterWebRTC.Method", "openRemote", Map.of("trackId", "r1", "image", new File("src/test/resources/calls/qr-phone.png").getPath())));
        assertEquals(Boolean.FALSE, dart.call("renvevex/mlkit_probe", "attach", Map.of("trackId", "r1", "side", "USER", "callId", " ")));
        assertEquals(Boolean.TRUE, dart.call("renvevex/mlkit_probe", "attach", Map.of("trackId", "r1", "side", "USER", "callId", "call-7")));
        JSONObject meta = firstFrame("call-7");
        assertEquals(Boolean.TRUE, dart.call("renvevex/mlkit_probe", "detach", Map.of("trackId", "r1")));
        assertEquals("USER", meta.getString("side"));
        assertEquals("tel:+919876543210", meta.getJSONArray("qr").getString(0));
    }

    @Test
    public void theTextWrittenInATracksFramesIsRead() throws Exception {
        dart.call("FlutterWebRTC.Method", "openRemote", Map.of("trackId", "r2", "image", new File("src/test/resources/calls/text-phone.png").getPath()));
        dart.call("renvevex/mlkit_probe", "attach", Map.of("trackId", "r2", "side", "USER", "callId", "call-8"));
        JSONObject meta = firstFrame("call-8");
        dart.call("renvevex/mlkit_probe", "detach", Map.of("trackId", "r2"));
        assertEquals("Call me on\n98765 43210", meta.getString("ocrLatin"));
    }

    @Test
    public void aFramesLinesCarryItsImageScores() {
        // A flat grey 64 x 64 frame; the person mask fills the left half of each row, in clothes.
        byte[] nv21 = new byte[64 * 64 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        byte[] classes = new byte[65536];
        for (int i = 0; i < classes.length; i++) classes[i] = (byte) (i % 256 < 128 ? 4 : 0);
        TextLine line = new TextLine("98765 43210", 0.9f, 20, 28, 0, 64, List.of(), List.of());
        OcrLine scored = ProbeSession.ocrLines(List.of(line), new YuvFrame(0, 64, 64, nv21), 64, 64, new PiiMask(classes)).get(0);
        assertEquals(1f, scored.score, 0f);
        assertEquals(0f, scored.skin, 0f);
        assertEquals(0.5f, scored.clothes, 0f);
        // outside the person widened by 8 cells: columns 136 to 255
        assertEquals(120f / 256, scored.behind, 1e-6f);
        assertEquals(-1f, ProbeSession.ocrLines(List.of(line), new YuvFrame(0, 64, 64, nv21), 64, 64, null).get(0).behind, 0f);
    }
}
