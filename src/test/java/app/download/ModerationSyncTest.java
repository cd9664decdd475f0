/*
 * Runs ModerationStore.sync against a local HTTPS server that serves a PII model built by
 * TestServer, with manifests parsed from JSON or built directly. Each test resets the static
 * ModerationRegistry and PiiDetector state, then checks which items sync installs and what it
 * leaves on disk. A known digest is not downloaded again, and installed state survives a new store
 * and replays on register. Bad digests, wrong sizes, items needing a newer app or Wi-Fi, loader
 * refusals and kinds that leave the folder install nothing.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.common.ManifestUtils;
import app.pii.PiiDetector;
import app.sessions.JoinSeparatorFormatter;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The moderation payload sync (ModerationStore) against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ModerationSyncTest {
    private TestServer server;
    private ModerationStore store;
    private File filesDir;
    private final byte[] model = TestServer.piiModel("SHARE_CONTACT");

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        filesDir = context.getFilesDir();
        server = new TestServer();
        // The store's app version 2.1.0 is what the minAppVersion cases compare against.
        store = new ModerationStore(filesDir, "2.1.0", new JoinSeparatorFormatter(10));
        // The registry maps and the detector model are static, so they are cleared for each test.
        ModerationRegistry.switchers.clear();
        ModerationRegistry.loaders.clear();
        ModerationRegistry.handlers.clear();
        ModerationRegistry.store = store;
        PiiDetector.model = null;
        server.files.put("/m/pii.bin", model);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds one manifest entry as JSON with version "3". extra is appended verbatim, so it must
     * start with a comma.
     */
    private String entry(String path, String sha, long size, String extra) {
        return "{\"url\":\"" + server.url(path) + "\",\"sha256\":\"" + sha + "\",\"size\":" + size
                + ",\"version\":\"3\"" + extra + "}";
    }

    private List<InstalledItem> sync(String items, boolean onWifi) {
        Manifest manifest = ManifestUtils.parseManifest("{\"release\":\"r7\",\"items\":{" + items + "}}");
        return store.sync(manifest, onWifi, new PayloadCheck(4));
    }

    private String piiEntry(String extra) throws Exception {
        return "\"pii-model\":" + entry("/m/pii.bin", TestServer.sha256(model), model.length, extra);
    }

    @Test
    public void installedStateIsReadBackAndReplayedOnRegister() throws Exception {
        assertEquals(1, sync(piiEntry(""), true).size());
        // Blanking the version lets the later register call be seen setting it.
        PiiDetector.modelVersion = "";
        // the same digest again is not downloaded a second time
        int requests = server.requests.size();
        sync(piiEntry(""), true);
        assertEquals(requests, server.requests.size());

        // A fresh store reads the state back from disk, not from the first store's memory.
        Map state = new ModerationStore(filesDir, "2.1.0", new JoinSeparatorFormatter(10)).readState();
        InstalledItem item = (InstalledItem) state.get("pii-model");
        assertEquals("3", item.version);
        ModerationRegistry.register("pii-model", new JoinSeparatorFormatter(23), new JoinSeparatorFormatter(24));
        // Registering replays the installed item, and its version "3" shows up in the detector's
        // version string.
        assertTrue(PiiDetector.modelVersion.startsWith("pii-v3-"));

        // an entry whose file is gone is dropped
        assertTrue(item.file.delete());
        assertTrue(store.readState().isEmpty());
    }

    @Test
    public void badChecksumIsDiscardedAndBlocked() throws Exception {
        // The digest of one zero byte, which cannot match the served model.
        String wrong = TestServer.sha256(new byte[1]);
        assertTrue(sync("\"pii-model\":" + entry("/m/pii.bin", wrong, model.length, ""), true).isEmpty());
        assertEquals(0, new File(filesDir, "moderation/pii-model").list().length);
        // The block is keyed by kind and digest, so the second sync below sends no request.
        assertTrue(store.retryUntil.containsKey("pii-model|" + wrong));
        int requests = server.requests.size();
        assertTrue(sync("\"pii-model\":" + entry("/m/pii.bin", wrong, model.length, ""), true).isEmpty());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void sizeMismatchIsNotInstalled() throws Exception {
        // Declared sizes 10 bytes too large or 10 bytes too small are both rejected, and neither
        // leaves state behind.
        assertTrue(sync("\"pii-model\":" + entry("/m/pii.bin", TestServer.sha256(model), model.length + 10, ""), true).isEmpty());
        assertTrue(sync("\"pii-refusal\":" + entry("/m/pii.bin", TestServer.sha256(model), model.length - 10, ""), true).isEmpty());
        assertTrue(store.readState().isEmpty());
    }

    @Test
    public void tooNewAppVersionAndWifiOnlyOffWifiAreSkipped() throws Exception {
        // A minAppVersion of 2.10 is above the store's 2.1.0, so the item is skipped; the 2.1
        // below is accepted.
        assertTrue(sync(piiEntry(",\"minAppVersion\":\"2.10\""), true).isEmpty());
        assertTrue(sync(piiEntry(",\"wifiOnly\":true"), false).isEmpty());
        // Skipped items are dropped before any request is made.
        assertTrue(server.requests.isEmpty());
        assertEquals(1, sync(piiEntry(",\"wifiOnly\":true,\"minAppVersion\":\"2.1\""), true).size());
    }

    @Test
    public void payloadThatItsLoaderRefusesIsNotInstalled() throws Exception {
        ModerationRegistry.register("pii-refusal", new JoinSeparatorFormatter(25), new JoinSeparatorFormatter(26));
        assertTrue(sync("\"pii-refusal\":" + entry("/m/pii.bin", TestServer.sha256(model), model.length, ""), true).isEmpty());
        assertNull(store.readState().get("pii-refusal"));
    }

    @Test
    public void kindThatLeavesTheFolderIsRefused() throws Exception {
        Map items = new java.util.LinkedHashMap();
        // A kind of ".." is refused before any download.
        items.put("..", new RemoteItem("..", "1", server.url("/m/pii.bin"), TestServer.sha256(model), model.length, "0", false));
        assertTrue(store.sync(new Manifest("r", items), true, new PayloadCheck(4)).isEmpty());
        assertTrue(server.requests.isEmpty());
        // the manifest parser already drops such kinds and plain-http URLs
        Manifest parsed = ManifestUtils.parseManifest("{\"release\":\"r\",\"items\":{\"..\":" + entry("/m/pii.bin", TestServer.sha256(model), 5, "")
                + ",\"plain\":{\"url\":\"http://127.0.0.1/x\",\"sha256\":\"" + TestServer.sha256(model) + "\",\"size\":5}}}");
        assertTrue(parsed.items.isEmpty());
    }
}
