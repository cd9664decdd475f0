package R8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renvevex.com.android.ChannelHarness.args;

import android.app.Application;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import renvevex.com.android.ChannelHarness;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceScanEncoderPluginTest {
    private static final String CHANNEL = "renvevex/face_scan";
    private final ChannelHarness dart = new ChannelHarness();
    private final FaceScanEncoderPlugin plugin = new FaceScanEncoderPlugin();

    @Before
    public void attach() {
        // What ML Kit's init provider does when the app starts.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        plugin.onAttachedToEngine(dart.binding);
    }

    private static Map<String, Object> frame(long ptsUs) {
        return args("y", new byte[64 * 48], "u", new byte[32 * 24], "v", new byte[32 * 24],
                "yRowStride", 64, "uvRowStride", 32, "uvPixelStride", 1, "ptsUs", ptsUs);
    }

    @Test
    public void recordsIntoAnMp4UnderTheCacheAndStops() {
        String path = (String) dart.call(CHANNEL, "startEncoder", args("width", 64, "height", 48));
        File file = new File(path);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), file.getParentFile());
        assertTrue(file.getName().matches("face_id_\\d+\\.mp4"));
        assertTrue(file.exists());
        // Robolectric's MediaCodec hands out no input Image, so the frame is not queued (mode 2).
        assertEquals(false, dart.call(CHANNEL, "encodeFrame", frame(0)));
        // Nothing reached the muxer: the answer is null, and the session is released.
        assertNull(dart.call(CHANNEL, "stopEncoder", null));
        assertNull(plugin.videoEncoder);
        assertNull(plugin.outputPath);
        // Detection runs to the detector, whose model is not on this device.
        assertEquals("error FAILED", dart.call(CHANNEL, "detect", args("y", new byte[64 * 48], "u", new byte[32 * 24],
                "v", new byte[32 * 24], "width", 64, "height", 48)));
    }

    @Test
    public void badArgumentsAreRefused() {
        assertEquals("error BAD_ARGS", dart.call(CHANNEL, "startEncoder", args("width", 64)));
        assertEquals("error BAD_ARGS", dart.call(CHANNEL, "detect", args("y", new byte[4], "width", 2, "height", 2)));
        assertEquals("notImplemented", dart.call(CHANNEL, "zoom", null));
        // Without a started encoder a frame is not encoded.
        assertEquals(false, dart.call(CHANNEL, "encodeFrame", frame(0)));
    }

    @Test
    public void presentationTimesOnlyGrow() {
        dart.call(CHANNEL, "startEncoder", args("width", 64, "height", 48));
        dart.call(CHANNEL, "encodeFrame", frame(1000));
        assertEquals(1000L, plugin.lastPtsUs);
        dart.call(CHANNEL, "encodeFrame", frame(500));
        assertEquals(1001L, plugin.lastPtsUs);
        dart.call(CHANNEL, "encodeFrame", frame(1001));
        assertEquals(1002L, plugin.lastPtsUs);
        dart.call(CHANNEL, "encodeFrame", frame(5000));
        assertEquals(5000L, plugin.lastPtsUs);
    }
}
