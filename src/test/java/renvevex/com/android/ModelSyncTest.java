/*
 * Serves a manifest with two items, pii-model and whisper-model, from a local test server, then
 * resets the PII detector's and the moderation registry's statics and launches the app. It waits
 * for startup to register the pii-model switcher, sends syncModels with the manifest URL over the
 * audio-turn channel, and polls until the registry's syncing flag drops. The checks that follow
 * expect state.json to record only the pii model at version 3, the detector to report a version
 * beginning pii-v3-, and the whisper model's name to land in a separate spec file.
 */
package renvevex.com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.download.ModerationRegistry;
import app.download.TestServer;
import app.pii.PiiDetector;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dart's app details refresh hands the moderation manifest URL to the audio-turn channel. */
@RunWith(RobolectricTestRunner.class)
public class ModelSyncTest {

    @Test
    public void syncModelsInstallsPayloadsAndHandsTheWhisperSpecOn() throws Exception {
        try (TestServer server = new TestServer()) {
            byte[] model = TestServer.piiModel("SHARE_CONTACT");
            byte[] whisper = new byte[1000];
            server.files.put("/m/pii.bin", model);
            server.files.put("/m/ggml-base.bin", whisper);
            // Each item's sha256 and size are computed from the very bytes served under its URL,
            // so the payloads match the manifest.
            server.files.put("/manifest.json", new JSONObject().put("release", "r9").put("items", new JSONObject()
                    .put("pii-model", new JSONObject().put("url", server.url("/m/pii.bin")).put("sha256", TestServer.sha256(model))
                            .put("size", model.length).put("version", "3"))
                    .put("whisper-model", new JSONObject().put("url", server.url("/m/ggml-base.bin")).put("sha256", TestServer.sha256(whisper))
                            .put("size", whisper.length).put("version", "1"))).toString().getBytes());
            // app statics outlive a test class: start the detector and the registry afresh
            PiiDetector.started = false;
            PiiDetector.model = null;
            ModerationRegistry.store = null;
            ModerationRegistry.switchers.clear();
            ModerationRegistry.syncing.set(false);
            DartHarness dart = new DartHarness();
            // Waits at most 500 steps of 10 ms, about 5 seconds, for the pii-model switcher to
            // appear; the loop gives up silently and leaves any failure to the assertions below.
            for (int i = 0; i < 500 && !ModerationRegistry.switchers.containsKey("pii-model"); i++) DartHarness.idle(10);

            assertEquals(true, dart.call("renvevex/audioturn", "syncModels", DartHarness.args("manifestUrl", server.url("/manifest.json"))));
            // The sync may run on after the call answers, so this waits up to 1000 steps of 10 ms,
            // about 10 seconds, for the syncing flag to clear; the next assertion checks that it
            // did.
            for (int i = 0; i < 1000 && ModerationRegistry.syncing.get(); i++) DartHarness.idle(10);

            assertFalse(ModerationRegistry.syncing.get());
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(files, "moderation/state.json").toPath())));
            assertEquals("3", state.getJSONObject("pii-model").getString("version"));
            // The whisper model is not tracked in the moderation state; its entry goes to
            // whisper_spec.json instead, where the name expected is the last path segment of its
            // URL.
            assertFalse(state.has("whisper-model"));
            assertTrue(PiiDetector.modelVersion.startsWith("pii-v3-"));
            JSONObject spec = new JSONObject(new String(Files.readAllBytes(new File(files, "whisper/whisper_spec.json").toPath())));
            assertEquals("ggml-base.bin", spec.getString("name"));
        }
    }
}
