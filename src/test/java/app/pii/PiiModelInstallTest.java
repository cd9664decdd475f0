package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.download.TestServer;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PiiModelStore.install from a local server. */
@RunWith(RobolectricTestRunner.class)
public class PiiModelInstallTest {
    private TestServer server;
    private PiiModelStore store;
    private final byte[] model = TestServer.piiModel("SHARE_CONTACT", "MOVE_OTHER_APP");

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        store = new PiiModelStore(RuntimeEnvironment.getApplication().getFilesDir(), (Function1) message -> Unit.INSTANCE);
        server.files.put("/pii.bin", model);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void installVerifiesAndPointsCurrentAtTheModel() throws Exception {
        String sha = TestServer.sha256(model);
        InstalledModelInfo info = store.install(4, server.url("/pii.bin"), sha.toUpperCase());

        assertEquals("pii_intent-v4-" + sha.substring(0, 8) + ".bin", info.file.getName());
        JSONObject current = new JSONObject(new String(java.nio.file.Files.readAllBytes(store.currentFile.toPath())));
        assertEquals(info.file.getName(), current.getString("file"));
        assertEquals(2, new PiiModel(java.nio.file.Files.readAllBytes(store.readCurrent().file.toPath())).labels.size());
        // already current: nothing is fetched
        assertNull(store.install(4, server.url("/pii.bin"), sha));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void fileWithAnotherLayoutIsRejectedAndCooledDown() throws Exception {
        byte[] bad = java.util.Arrays.copyOf(model, model.length + 4);
        server.files.put("/bad.bin", bad);
        assertNull(store.install(5, server.url("/bad.bin"), TestServer.sha256(bad)));
        assertNull(store.readCurrent());
        assertTrue(new File(store.modelDir, "pii_intent-v5-" + TestServer.sha256(bad).substring(0, 8) + ".bin.part").length() == 0);
        assertNull(store.install(5, server.url("/bad.bin"), TestServer.sha256(bad)));
        assertEquals(1, server.requests.size());
    }
}
