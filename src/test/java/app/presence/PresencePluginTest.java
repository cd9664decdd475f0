/*
 * Tests PresencePlugin through DartHarness. start opens a measuring CallSession for a trimmed call
 * id, and attachCamera feeds it a WebRTC track opened through the harness. stop returns face and
 * voice totals and ends the session, after which snapshot and stop both answer null. Starting
 * again with the same id keeps the session, while a different id ends it and opens a new one.
 */
package app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renvevex.com.android.DartHarness.args;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvevex.com.android.DartHarness;

@RunWith(RobolectricTestRunner.class)
public class PresencePluginTest {
    private static final String CHANNEL = "renvevex/presence";
    private final DartHarness dart = new DartHarness();
    private final PresencePlugin plugin = dart.plugin(PresencePlugin.class);

    @After
    public void closeTracks() {
        dart.controller.pause().stop().destroy();
    }

    @Test
    public void measuresFaceChecksAndTalkOfACall() {
        // The camera shows a portrait; its microphone plays a steady tone: one turn of talk.
        dart.call("FlutterWebRTC.Method", "openCamera", args("trackId", "cam", "fps", 15, "image", "src/test/resources/calls/grace-hopper.jpg"));
        // The call id is trimmed: " call-1 " is stored as "call-1", as the snapshot shows.
        assertEquals(true, dart.call(CHANNEL, "start", args("callId", " call-1 ")));
        assertEquals(true, dart.call(CHANNEL, "attachCamera", args("trackId", "cam")));
        // Idles for up to 8000 ms until at least one face check has run, before reading any
        // totals.
        assertTrue(DartHarness.idleUntil(8000, () -> plugin.session.totals.checkedCount.get() > 0));
        Map<?, ?> snapshot = (Map<?, ?>) dart.call(CHANNEL, "snapshot", null);
        assertEquals("call-1", snapshot.get("callId"));
        Map<?, ?> summary = (Map<?, ?>) dart.call(CHANNEL, "stop", null);
        assertEquals("call-1", summary.get("callId"));
        Map<?, ?> face = (Map<?, ?>) summary.get("face");
        Map<?, ?> voice = (Map<?, ?>) summary.get("voice");
        // Each face check found the one face.
        assertTrue((Integer) face.get("checked") >= 1);
        assertEquals(face.get("checked"), face.get("withFace"));
        assertEquals(1, face.get("maxFaces"));
        assertEquals(true, voice.get("measured"));
        assertEquals(1, voice.get("talkTurns"));
        // The tone plays from the start of the call, so talk begins at second 0 and stays a single
        // turn.
        assertEquals(0, voice.get("firstTalkAtSec"));
        assertNull(dart.call(CHANNEL, "snapshot", null));
        assertNull(dart.call(CHANNEL, "stop", null));
    }

    @Test
    public void refusesWithoutACallOrAMeasuringSession() {
        // An id that is blank after trimming is refused, and attaching without a session is
        // refused. Detaching a track that was never attached still answers true.
        assertEquals(false, dart.call(CHANNEL, "start", args("callId", "  ")));
        assertEquals(false, dart.call(CHANNEL, "attachCamera", args("trackId", "cam")));
        assertEquals(true, dart.call(CHANNEL, "detachCamera", args("trackId", "cam")));
        assertEquals("notImplemented", dart.call(CHANNEL, "pause", null));
    }

    @Test
    public void aNewCallEndsTheOldOneAndStartsFromZero() {
        dart.call(CHANNEL, "start", args("callId", "a"));
        CallSession first = plugin.session;
        dart.call(CHANNEL, "start", args("callId", "a"));
        // Starting the same call id again keeps the session object, whose generation is still 1.
        assertTrue(plugin.session == first && first.generation == 1);
        dart.call(CHANNEL, "start", args("callId", "b"));
        // A different id stops the old session measuring and replaces it with one for "b".
        assertTrue(!first.measuring && plugin.session != first && plugin.session.callId.equals("b"));
    }
}
