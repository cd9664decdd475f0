/*
 * Exercises BeautyFilterPlugin through a Dart channel harness that also hosts the WebRTC plugin. A
 * camera track is opened before each test, and attach creates a GpuPixelBeauty processor keyed by
 * track id. Frames are pushed straight into that processor, and frame-copy consumers on this track
 * and on a second one check what they receive. Later calls update the settings and detach the
 * processor, and separate tests cover an unsupported ABI and a plugin whose engine is gone.
 */
package app.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static renvevex.com.android.DartHarness.args;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import framecopy.FrameConsumer;
import framecopy.FrameCopies;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import renvevex.com.android.DartHarness;

@RunWith(RobolectricTestRunner.class)
public class BeautyFilterPluginTest {
    private static final String CHANNEL = "renvevex/beauty";
    private final DartHarness dart = new DartHarness();
    private final FlutterWebRTCPlugin webrtc = dart.plugin(FlutterWebRTCPlugin.class);
    private final BeautyFilterPlugin plugin = dart.plugin(BeautyFilterPlugin.class);

    @Before
    public void openCamera() {
        // fps 1: the test hands the processor its own frames.
        dart.call("FlutterWebRTC.Method", "openCamera", args("trackId", "cam", "fps", 1));
    }

    @After
    public void closeTracks() {
        dart.controller.pause().stop().destroy();
    }

    @Test
    public void filtersTheLocalTrackAndFansOutUnfilteredCopies() {
        assertEquals(true, dart.call(CHANNEL, "isSupported", null));
        assertEquals(true, dart.call(CHANNEL, "attach", args("trackId", "cam", "smooth", 0.6, "whiten", 0.2)));
        // attach stored the processor under the track id, with the given settings held as floats.
        GpuPixelBeauty beauty = plugin.processors.get("cam");
        assertEquals(0.6f, beauty.settings.smooth, 0f);
        List<VideoFrame.I420Buffer> copies = new CopyOnWriteArrayList<>();
        FrameCopies.attach(webrtc, "cam", consumer(copies));
        // Another local track's copies come from its own frames only, beauty on "cam" or not.
        dart.call("FlutterWebRTC.Method", "openCamera", args("trackId", "cam2", "width", 400, "height", 400, "fps", 1));
        List<VideoFrame.I420Buffer> otherCopies = new CopyOnWriteArrayList<>();
        FrameCopies.attach(webrtc, "cam2", consumer(otherCopies));
        // A 32x24 mid-grey frame: Y is 120, and U and V are 128.
        JavaI420Buffer grey = JavaI420Buffer.allocate(32, 24);
        fill(grey.getDataY(), 120);
        fill(grey.getDataU(), 128);
        fill(grey.getDataV(), 128);
        VideoFrame in = new VideoFrame(grey, 90, 1_000L);
        // A frame whose filtering is still on the GL thread passes through; a later one takes its result.
        VideoFrame out = in;
        // Bounded at 50 calls, so a processor that never yields a filtered frame fails the test
        // instead of hanging it.
        for (int i = 0; i < 50 && out == in; i++) out = beauty.onFrame(in);
        assertNotSame(in, out);
        assertEquals(32, out.getBuffer().getWidth());
        assertEquals(90, out.getRotation());
        // The consumer asks for 16, and the copy of the 32x24 frame comes out 16x12, which keeps
        // the 4:3 shape.
        assertEquals(16, copies.get(0).getWidth());
        assertEquals(12, copies.get(0).getHeight());
        // cam2 was opened at 400x400, so its own copies are 16 high; a copy of the 32x24 cam frame
        // would be 12 high.
        for (VideoFrame.I420Buffer copy : otherCopies) assertEquals(16, copy.getHeight());
        // A frame fed straight to cam2's track must still reach cam2's consumer after cam's filter
        // has run.
        otherCopies.clear();
        ((LocalVideoTrack) webrtc.getLocalTrack("cam2")).onFrame(new VideoFrame(JavaI420Buffer.allocate(20, 20), 0, 0L));
        assertTrue(!otherCopies.isEmpty());

        // update carries no trackId and is expected to reach the attached processor.
        assertEquals(true, dart.call(CHANNEL, "update", args("smooth", 0.1, "faceSlim", 0.5)));
        assertEquals(0.5f, beauty.settings.faceSlim, 0f);
        assertEquals(true, dart.call(CHANNEL, "detach", args("trackId", "cam")));
        assertTrue(plugin.processors.isEmpty());
        assertTrue(beauty.disposed);
    }

    @Test
    public void refusesWhereGpuPixelCannotRun() {
        // An armeabi-v7a device: GPUPixel ships arm64-v8a code only.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        assertEquals(false, dart.call(CHANNEL, "isSupported", null));
        assertEquals(false, dart.call(CHANNEL, "attach", args("trackId", "cam", "smooth", 0.5)));
        // An empty track id is refused as well, and neither attach leaves a processor behind.
        assertEquals(false, dart.call(CHANNEL, "attach", args("trackId", "")));
        assertTrue(plugin.processors.isEmpty());
    }

    @Test
    public void answersFalseWhileDetachedFromTheEngine() {
        dart.activity.getFlutterEngine().destroy();
        // A one-element array, so the anonymous Result can store the answer.
        Object[] answer = {null};
        plugin.onMethodCall(new MethodCall("isSupported", null), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        });
        assertEquals(false, answer[0]);
    }

    private static FrameConsumer consumer(List<VideoFrame.I420Buffer> copies) {
        return new FrameConsumer() {
            // Every copy request asks for 16, which the assertions above read as the copy width.
            public int want(long nowMs) { return 16; }
            public void onCopy(VideoFrame.I420Buffer copy, int rotation, long ts) { copies.add(copy); }
            public void onDropped() { }
        };
    }

    private static void fill(ByteBuffer plane, int value) {
        // Writes by absolute index, so the plane's position stays at zero for the buffer's
        // readers.
        for (int i = 0; i < plane.capacity(); i++) plane.put(i, (byte) value);
    }
}
