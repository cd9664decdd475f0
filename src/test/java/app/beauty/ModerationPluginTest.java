/*
 * Exercises ModerationPlugin's frame sampling. The harness records every event sent on the
 * moderation frames channel. Tests either attach the plugin to a camera track through the method
 * channel or drive a FrameSampler directly. Assertions cover the downsized plane sizes and
 * strides, the sampling interval, the rounding to even sizes, and the retries before an unknown
 * track is refused.
 */
package app.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static renvevex.com.android.DartHarness.args;

import app.sessions.SwitchLambda;

import io.flutter.plugin.common.MethodCall;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import renvevex.com.android.DartHarness;

@RunWith(RobolectricTestRunner.class)
public class ModerationPluginTest {
    private static final String CHANNEL = "renvevex/moderation";
    private static final String FRAMES = "renvevex/moderation_frames";
    /** The frames sampled onto the event channel. */
    private final List<Map<?, ?>> frames = new CopyOnWriteArrayList<>();
    /**
     * Only event messages on the frames channel are collected; any other traffic the harness
     * receives is ignored.
     */
    private final DartHarness dart = new DartHarness() {
        @Override
        public void receive(String channel, MethodCall message) {
            if (channel.equals(FRAMES) && message.method.equals("event")) frames.add((Map<?, ?>) message.arguments);
        }
    };
    private final ModerationPlugin plugin = dart.plugin(ModerationPlugin.class);

    @Before
    public void listen() {
        // Subscribes to the event channel first, so samples have a listener.
        dart.call(FRAMES, "listen", null);
    }

    @After
    public void closeTracks() {
        dart.controller.pause().stop().destroy();
    }

    private static VideoFrame frame(int width, int height) {
        return new VideoFrame(JavaI420Buffer.allocate(width, height), 0, 0L);
    }

    @Test
    public void samplesTheCameraTrackDownsizedOntoTheEventChannel() {
        assertEquals("cam", dart.call("FlutterWebRTC.Method", "openCamera", args("trackId", "cam", "width", 640, "height", 480, "fps", 30)));
        assertEquals(true, dart.call(CHANNEL, "attach", args("trackId", "cam", "intervalMs", 100)));
        assertTrue(DartHarness.idleUntil(5000, () -> !frames.isEmpty()));
        Map<?, ?> sample = frames.get(0);
        // A 640x480 frame is halved to 320x240. The Y stride equals the width, and the chroma
        // planes are 160 wide and 120 high.
        assertEquals(320, sample.get("width"));
        assertEquals(240, sample.get("height"));
        assertEquals(320, sample.get("yStride"));
        assertEquals(160, sample.get("uStride"));
        byte[] y = (byte[]) sample.get("yBuffer");
        assertEquals(320 * 240, y.length);
        assertEquals(160 * 120, ((byte[]) sample.get("vBuffer")).length);
        // The test pattern's colour bars, from white on the left to black on the right.
        assertEquals(235, y[0] & 0xff);
        assertEquals(16, y[319] & 0xff);
        assertEquals(true, dart.call(CHANNEL, "detach", args("trackId", "cam")));
        assertEquals("notImplemented", dart.call(CHANNEL, "pause", null));
    }

    @Test
    public void samplesAtMostOncePerInterval() {
        FrameSampler sampler = new FrameSampler(60_000L, new SwitchLambda(plugin, 3));
        VideoFrame frame = frame(64, 48);
        // The sampler passes each frame through unchanged. Of two frames inside the 60 s interval,
        // only the first is sampled.
        assertSame(frame, sampler.onFrame(frame));
        assertSame(frame, sampler.onFrame(frame));
        DartHarness.idleUntil(200, () -> false);
        assertEquals(1, frames.size());
        // Moving the last sample a whole interval back makes the next frame due.
        sampler.lastSampleMillis -= 60_000L;
        sampler.onFrame(frame);
        DartHarness.idleUntil(200, () -> false);
        assertEquals(2, frames.size());
    }

    @Test
    public void downsamplesToEvenSizesAtMost320Wide() {
        // An interval of 0 makes every frame due, so only the size rules decide what is sent.
        FrameSampler sampler = new FrameSampler(0L, new SwitchLambda(plugin, 3));
        JavaI420Buffer wide = JavaI420Buffer.allocate(1281, 721);
        ByteBuffer y = wide.getDataY();
        // A ramp along row 0 makes each sampled value identify its source column.
        for (int i = 0; i < 1281; i++) y.put(i, (byte) (i * 200 / 1281));
        sampler.onFrame(new VideoFrame(wide, 0, 0L));
        // 200x101 is already under 320 wide, and its height rounds down to the even 100.
        sampler.onFrame(frame(200, 101));
        // A height of 1 rounds down to 0, so this frame yields no sample and only two are sent.
        sampler.onFrame(frame(320, 1));
        DartHarness.idleUntil(200, () -> false);
        List<Map<?, ?>> sent = frames;
        assertEquals(2, sent.size());
        assertEquals(320, sent.get(0).get("width"));
        // 1281x721 scales to a height of 721 * 320 / 1281 = 180.1, rounded down to 180.
        assertEquals(180, sent.get(0).get("height"));
        // Nearest neighbour: output column 160 is source column 160 * 1281 / 320 = 640.
        assertEquals(640 * 200 / 1281, ((byte[]) sent.get(0).get("yBuffer"))[160]);
        assertEquals(200, sent.get(1).get("width"));
        assertEquals(100, sent.get(1).get("height"));
    }

    @Test
    public void anUnknownTrackIsRetriedThenRefused() {
        long start = System.currentTimeMillis();
        assertEquals(false, dart.call(CHANNEL, "attach", args("trackId", "nope")));
        // The refusal takes at least 8 waits of 150 ms, 1200 ms in all.
        assertTrue(System.currentTimeMillis() - start >= 8 * 150);
        assertEquals(false, dart.call(CHANNEL, "attach", args("trackId", " ")));
    }
}
