/*
 * Runs WhisperModelManager against a local HTTPS server whose spec file gives the model's name,
 * URL, size and SHA-256. It checks three download outcomes: a verified install that removes other
 * model files, a resume from an existing part file, and a discarded mismatch that leaves a later
 * request free to start over. The ready callback counts down a latch, so each test waits on that
 * latch rather than on the background download itself.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.download.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The whisper model download (WhisperModelManager through DispatchRunnable 22) from a local server. */
@RunWith(RobolectricTestRunner.class)
public class WhisperDownloadTest {
    private TestServer server;
    private File modelDir;
    /**
     * Filled from a fixed seed, so its digest is the same on every run.
     */
    private final byte[] model = new byte[300_000];
    private final CountDownLatch ready = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        modelDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "whisper");
        modelDir.mkdirs();
        new java.util.Random(7).nextBytes(model);
        Files.write(new File(modelDir, "whisper_spec.json").toPath(), new JSONObject().put("name", "ggml-tiny.bin")
                .put("url", server.url("/ggml-tiny.bin")).put("size", model.length).put("sha256", TestServer.sha256(model))
                .toString().getBytes());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private WhisperModelManager manager() {
        // The second callback is the completion hook; counting ready down is how the tests see the
        // model become usable.
        return new WhisperModelManager(modelDir, () -> false, () -> {
            ready.countDown();
            return Unit.INSTANCE;
        });
    }

    @Test
    public void downloadIsVerifiedAndReplacesOtherModels() throws Exception {
        Files.write(new File(modelDir, "ggml-old.bin").toPath(), new byte[10]);
        server.files.put("/ggml-tiny.bin", model);
        WhisperModelManager manager = manager();
        assertFalse(manager.isModelReady());

        manager.requestDownload();

        assertTrue(ready.await(20, TimeUnit.SECONDS));
        assertTrue(manager.isModelReady());
        assertEquals(TestServer.sha256(model), new String(Files.readAllBytes(new File(modelDir, "ggml-tiny.bin.sha256").toPath())));
        assertFalse(new File(modelDir, "ggml-old.bin").exists());
    }

    @Test
    public void partialDownloadIsResumed() throws Exception {
        // A 1000-byte head of the model. The only request is expected to ask for bytes=1000-, and
        // the final file must equal the whole model, so the served tail is appended to this head.
        Files.write(new File(modelDir, "ggml-tiny.bin.part").toPath(), Arrays.copyOf(model, 1000));
        server.files.put("/ggml-tiny.bin", model);

        manager().requestDownload();

        assertTrue(ready.await(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("/ggml-tiny.bin bytes=1000-"), server.requests);
        assertTrue(Arrays.equals(model, Files.readAllBytes(new File(modelDir, "ggml-tiny.bin").toPath())));
    }

    @Test
    public void badChecksumIsDiscardedAndALaterRequestStartsAgain() throws Exception {
        byte[] wrong = model.clone();
        wrong[5]++;
        server.files.put("/ggml-tiny.bin", wrong);
        WhisperModelManager manager = manager();

        manager.requestDownload();
        // Polls at most 200 times at 50 ms, about 10 s, for the failed attempt to clear the
        // downloading flag.
        for (int i = 0; i < 200 && manager.downloading.get(); i++) Thread.sleep(50);

        assertFalse(manager.downloading.get());
        assertFalse(new File(modelDir, "ggml-tiny.bin.part").exists());
        // The latch still standing at 1 shows the bad file never reported ready.
        assertEquals(1, ready.getCount());
        server.files.put("/ggml-tiny.bin", model);
        manager.requestDownload();
        assertTrue(ready.await(20, TimeUnit.SECONDS));
    }
}
