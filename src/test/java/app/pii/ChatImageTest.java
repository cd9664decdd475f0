/*
 * Tests the chat-image check. processBitmap runs ML Kit on a bitmap loaded from a test PNG and
 * reports a class through a FrameCallback to a MethodChannel.Result. ScreenshotClassifier.classify
 * is also tested on a single text line. The answer arrives on the main looper, so the test idles
 * that looper in a loop until an answer is set or about 5 s pass.
 */
package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.audio.FrameCallback;

import com.google.mlkit.vision.common.InputImage;

import io.flutter.plugin.common.MethodChannel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat-image check: a screenshot that holds a QR code is classed "QR"; a battery percentage is no number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatImageTest {
    @Test
    public void anImageWithAQrCodeIsClassedQr() throws Exception {
        // what ML Kit's init provider does when the app starts
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        BufferedImage png = ImageIO.read(new File("src/test/resources/calls/qr-phone.png"));
        // Reads the packed ARGB ints row by row, with the scan width equal to the image width.
        // That is the layout Bitmap.createBitmap with an int array expects.
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(pixels, png.getWidth(), png.getHeight(), Bitmap.Config.ARGB_8888);

        // The sentinel lets the loop below tell "nothing yet" apart from a success whose value is
        // null.
        AtomicReference<Object> answer = new AtomicReference<>("no answer");
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answer.set(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                // An error is stored as text, so a failing run shows the message in the final
                // assertion instead of just timing out.
                answer.set("error " + message);
            }

            @Override
            public void notImplemented() {
            }
        };
        ImageChecker.processBitmap(bitmap, InputImage.fromBitmap(bitmap, 0), null, true, false,
                new FrameCallback(new Handler(Looper.getMainLooper()), result, 1), new ArrayList(), bitmap.getHeight());
        // At most 100 waits of 50 ms. Each idle runs what the FrameCallback's main-looper Handler
        // has posted, and that is where the result is delivered.
        for (int i = 0; i < 100 && "no answer".equals(answer.get()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("QR", answer.get());
    }

    @Test
    public void aBatteryPercentageIsNoNumber() {
        ArrayList lines = new ArrayList();
        // One line reading a battery level of 100%. A null class means the 100 is not taken as a
        // number.
        lines.add(new TextLine("Battery level 100%", 0.95f, 40, new ArrayList(), new ArrayList(), 0.05f, 0.6f, false));
        assertNull(ScreenshotClassifier.classify(new ArrayList(), lines, 640, new ArrayList()));
    }
}
