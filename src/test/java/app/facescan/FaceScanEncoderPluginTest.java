/*
 * Tests FaceScanEncoderPlugin through DartHarness, which calls its method channel as Dart would
 * and gives back the result, "error CODE" or "notImplemented". startEncoder creates an mp4 in the
 * cache directory and has to come before encodeFrame. stopEncoder releases the session and clears
 * the plugin's encoder and output path. detect looks for a face in Y, U and V planes, and
 * encodeFrame keeps presentation times strictly growing.
 */
package app.facescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renvevex.com.android.DartHarness.args;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renvevex.com.android.DartHarness;

@RunWith(RobolectricTestRunner.class)
public class FaceScanEncoderPluginTest {
    private static final String CHANNEL = "renvevex/face_scan";
    private final DartHarness dart = new DartHarness();
    /**
     * This is the instance that CHANNEL calls reach; the tests read its fields to see the state
     * those calls leave behind.
     */
    private final FaceScanEncoderPlugin plugin = dart.plugin(FaceScanEncoderPlugin.class);

    /**
     * A 64 x 48 frame in 4:2:0 layout: a full-size Y plane and quarter-size U and V planes. Each
     * row stride equals the plane's width, and a pixel stride of 1 means the chroma planes are not
     * interleaved.
     */
    private static Map<String, Object> frame(long ptsUs) {
        return args("y", new byte[64 * 48], "u", new byte[32 * 24], "v", new byte[32 * 24],
                "yRowStride", 64, "uvRowStride", 32, "uvPixelStride", 1, "ptsUs", ptsUs);
    }

    @Test
    public void recordsIntoAnMp4UnderTheCacheAndStops() {
        String path = (String) dart.call(CHANNEL, "startEncoder", args("width", 64, "height", 48));
        File file = new File(path);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), file.getParentFile());
        // The file name is face_id_ followed by digits and the .mp4 extension.
        assertTrue(file.getName().matches("face_id_\\d+\\.mp4"));
        assertTrue(file.exists());
        // Robolectric's MediaCodec hands out no input Image, so the frame is not queued (mode 2).
        assertEquals(false, dart.call(CHANNEL, "encodeFrame", frame(0)));
        // Nothing reached the muxer: the answer is null, and the session is released.
        assertNull(dart.call(CHANNEL, "stopEncoder", null));
        assertNull(plugin.videoEncoder);
        assertNull(plugin.outputPath);
        // A blank frame holds no face.
        assertNull(dart.call(CHANNEL, "detect", args("y", new byte[64 * 48], "u", new byte[32 * 24],
                "v", new byte[32 * 24], "width", 64, "height", 48)));
    }

    @Test
    public void detectFindsTheFaceInAPhoto() throws Exception {
        BufferedImage photo = ImageIO.read(new File("src/test/resources/calls/grace-hopper.jpg"));
        int w = photo.getWidth(), h = photo.getHeight();
        // the green channel stands in for the luma, the chroma planes are neutral
        byte[] y = new byte[w * h];
        // The green channel is bits 8 to 15 of the packed ARGB int, and the byte cast keeps just
        // those bits. Index i is read row by row, so x is i % w and y is i / w.
        for (int i = 0; i < y.length; i++) y[i] = (byte) (photo.getRGB(i % w, i / w) >> 8);
        byte[] chroma = new byte[w * h / 4];
        // A value of 128 is the zero point of each chroma plane, so the image carries no colour.
        Arrays.fill(chroma, (byte) 128);
        Map<?, ?> face = (Map<?, ?>) dart.call(CHANNEL, "detect", args("y", y, "u", chroma, "v", chroma, "width", w, "height", h));
        assertEquals(1, face.get("faces"));
        // the face is in the middle of the photo's upper half
        assertEquals(0.5, (Double) face.get("cx"), 0.1);
        // cx and cy are fractions of the image width and height.
        assertEquals(0.35, (Double) face.get("cy"), 0.1);
    }

    @Test
    public void badArgumentsAreRefused() {
        // A missing height, or missing u and v planes, gives BAD_ARGS, and an unknown method gives
        // notImplemented.
        assertEquals("error BAD_ARGS", dart.call(CHANNEL, "startEncoder", args("width", 64)));
        assertEquals("error BAD_ARGS", dart.call(CHANNEL, "detect", args("y", new byte[4], "width", 2, "height", 2)));
        assertEquals("notImplemented", dart.call(CHANNEL, "zoom", null));
        // Without a started encoder a frame is not encoded.
        assertEquals(false, dart.call(CHANNEL, "encodeFrame", frame(0)));
    }

    @Test
    public void presentationTimesOnlyGrow() {
        // Although Robolectric queues no frame, lastPtsUs still moves on each call, so the
        // timestamp is settled before the queueing attempt.
        dart.call(CHANNEL, "startEncoder", args("width", 64, "height", 48));
        dart.call(CHANNEL, "encodeFrame", frame(1000));
        assertEquals(1000L, plugin.lastPtsUs);
        // 500 lies behind the last value of 1000, so it is raised to 1001. Then 1001 equals the
        // last value and becomes 1002, while 5000 is ahead and kept as it is.
        dart.call(CHANNEL, "encodeFrame", frame(500));
        assertEquals(1001L, plugin.lastPtsUs);
        dart.call(CHANNEL, "encodeFrame", frame(1001));
        assertEquals(1002L, plugin.lastPtsUs);
        dart.call(CHANNEL, "encodeFrame", frame(5000));
        assertEquals(5000L, plugin.lastPtsUs);
    }
}
