package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The whisper crash guard: a request that gets no reply is a strike, and three switch whisper off. */
@RunWith(RobolectricTestRunner.class)
public class WhisperClientTest {
    @Test
    public void threeLostRequestsSwitchWhisperOffUntilTheAppIsUpdated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File state = new File(context.getFilesDir(), "whisper_state");
        WhisperClient client = new WhisperClient(context, new StrikeTracker(state, 7));
        // bound, but the service never answers: each request runs out and counts a strike
        client.bound = true;
        client.serviceMessenger = new android.os.Messenger(new android.os.Handler(android.os.Looper.getMainLooper()));
        client.connected.countDown();
        for (int i = 0; i < 2; i++) assertNull(client.request(new Bundle(), 50));
        assertTrue(client.strikes.enabled);
        assertNull(client.request(new Bundle(), 50));
        assertFalse(client.strikes.enabled);
        assertFalse(new File(state, "whisper_running").exists());

        assertFalse(new StrikeTracker(state, 7).enabled);
        assertTrue(new StrikeTracker(state, 8).enabled);
    }
}
