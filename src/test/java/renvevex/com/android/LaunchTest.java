/*
 * Launches the app under Robolectric and checks what startup wires up: the application class, the
 * native call bridge's handler, the native call plugin on the activity's engine, and the launcher
 * activity's keyguard flags. It also checks that the Telecom channel is set while the activity
 * runs, that the pip and ringer channels answer, and that the Telecom channel is cleared once the
 * activity is torn down.
 */
package renvevex.com.android;

import android.content.pm.ActivityInfo;

import app.beauty.CallRingerBridge;
import app.beauty.TelecomRingManager;
import app.common.NativeCallBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renvevex.bridge.NativeCallPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void appStartsWithItsBridgePluginsAndChannels() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenvevexApplication);
        // This runs before any activity exists, so the handler must already be set by the time
        // Robolectric has created the application.
        assertSame(CallRingerBridge.INSTANCE, NativeCallBridge.handler);

        DartHarness dart = new DartHarness();
        assertNotNull(dart.activity.getFlutterEngine().getPlugins().get(NativeCallPlugin.class));
        // A plain launch doesn't show over the keyguard: only the call actions ask for that.
        assertEquals(0, dart.activity.getPackageManager().getActivityInfo(dart.activity.getComponentName(), 0).flags
                & (ActivityInfo.FLAG_SHOW_WHEN_LOCKED | ActivityInfo.FLAG_TURN_SCREEN_ON));
        // The UI engine's Telecom channel carries the Telecom callbacks.
        assertNotNull(TelecomRingManager.channel);
        assertEquals(true, dart.call("renvevex/pip", "isSupported", null));
        // An unknown method on the ringer channel is expected to come back as the string
        // notImplemented rather than an error.
        assertEquals("notImplemented", dart.call("renvevex/incoming_call_ringer", "noSuchMethod", null));

        // Tearing the activity down through pause, stop and destroy, in lifecycle order, must
        // leave the Telecom channel null.
        dart.controller.pause().stop().destroy();
        assertNull(TelecomRingManager.channel);
    }
}
