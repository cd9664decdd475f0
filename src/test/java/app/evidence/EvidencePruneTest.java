/*
 * Tests for EvidenceStore.pruneOldFiles, which deletes buffered frame and audio files by the
 * millisecond timestamp that starts each file name. The first test cuts at now minus two minutes.
 * The second sets the static callStartTimes lookup, so a known call start becomes the cut instead.
 * That lookup is static and shared by every store, so reset clears it after each test.
 */
package app.evidence;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rolling buffer keeps two minutes of frames and audio, or the whole call once its start is known. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EvidencePruneTest {
    @After
    public void reset() {
        EvidenceStore.callStartTimes = null;
    }

    /**
     * Sorted so the assertion does not depend on the order in which File.list returns entries.
     */
    static List<String> names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void filesOlderThanTwoMinutesAreDeletedByTheirTimestamp() throws Exception {
        File root = Files.createTempDirectory("buffer").toFile();
        EvidenceStore store = new EvidenceStore(root, "call-1");
        long now = 1_000_000L;
        for (String name : new String[]{"870000_USER.jpg", "870000_USER.json", "890000_HOST.jpg", "878000.wav", "990000.wav"}) {
            EvidenceStore.writeAtomically(new File(store.framesDir, name), new byte[]{1});
        }
        // Worked numbers: now is 1,000,000 and two minutes is 120,000, so the cut is 880,000. The
        // 870000 and 878000 files go and the 890000 and 990000 files stay, whatever their
        // extension or side suffix.
        store.pruneOldFiles(store.framesDir, now);
        assertEquals(List.of("890000_HOST.jpg", "990000.wav"), names(store.framesDir));
    }

    @Test
    public void aKnownCallStartKeepsEverythingSinceIt() throws Exception {
        File root = Files.createTempDirectory("buffer").toFile();
        EvidenceStore store = new EvidenceStore(root, "call-2");
        EvidenceStore.callStartTimes = callId -> "call-2".equals(callId) ? 500_000L : null;
        for (String name : new String[]{"400000.wav", "600000.wav"}) {
            EvidenceStore.writeAtomically(new File(store.audioDir, name), new byte[]{1});
        }
        // The lookup gives 500,000 for call-2, so the cut moves back from 880,000 to 500,000.
        // 400000.wav is deleted, and 600000.wav survives only because of the call start; the
        // two-minute cut alone would have removed it.
        store.pruneOldFiles(store.audioDir, 1_000_000L);
        assertEquals(List.of("600000.wav"), names(store.audioDir));
    }
}
