/*
 * Checks MainActivity's device-facing channels against Robolectric shadows set up in each test.
 * These cover power and codec state for capabilities, the package manager's resolvable activities
 * for settings screens, the activity manager's exit records, picture-in-picture broadcasts and
 * callbacks, a shadow speech recognizer, and the preferences behind a foreground-task service.
 * Each test calls a channel through a fresh DartHarness. It asserts the answer along with the
 * started activities, fields, preferences or fromApp messages that the call produced.
 */
package renvevex.com.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvevex.com.android.DartHarness.args;

/** MainActivity's device channels: capabilities, full-screen intents, settings, PiP, speech, service stop. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelsTest {
    private DartHarness dart;

    @Before
    public void launch() {
        dart = new DartHarness();
    }

    @Test
    public void capabilitiesAnswerTheDeviceThermalLevelAndHardwareH264() {
        // A critical status set here is what thermalLevel answers as level 3 below.
        shadowOf(dart.activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // One hardware-accelerated encoder that advertises the AVC MIME type and takes flexible
        // YUV420 input is enough for h264Hw to answer true.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.hw.avc.encoder")
                .setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());

        Map<?, ?> caps = (Map<?, ?>) dart.call("renvevex/device_caps", "deviceCaps", null);
        assertEquals(35, caps.get("sdk"));
        assertEquals(android.os.Build.MODEL, caps.get("model"));
        assertEquals(3, dart.call("renvevex/device_caps", "thermalLevel", null));
        assertEquals(true, dart.call("renvevex/device_caps", "h264Hw", null));
    }

    @Test
    public void fullScreenIntentSettingsOpenThePerAppScreen() {
        // Robolectric's NotificationManager has not granted full-screen intents.
        assertEquals(false, dart.call("renvevex/full_screen_intent", "canUseFullScreenIntent", null));
        // Opening the settings starts the per-app full-screen intent screen, addressed by a
        // package: URI built from the app's own package name.
        assertEquals(true, dart.call("renvevex/full_screen_intent", "openFullScreenIntentSettings", null));
        Intent opened = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", opened.getAction());
        assertEquals("package:renvevex.com.android", opened.getDataString());
    }

    @Test
    public void autoStartTriesTheOemScreenThenTheOemManagerThenAppDetails() {
        // With no OEM package installed, only the app details tier is left, so it is answered as
        // app_details and that screen is started.
        assertEquals("app_details", dart.call("renvevex/device_settings", "openAutoStartSettingsTier", null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());

        // A system manager package whose activity has a MAIN/LAUNCHER filter now resolves, so the
        // tier rises to oem_manager and an activity of that package is started.
        ComponentName manager = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.MainActivity");
        shadowOf(dart.activity.getPackageManager()).addActivityIfNotPresent(manager);
        shadowOf(dart.activity.getPackageManager()).addIntentFilterForActivity(manager, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        assertEquals("oem_manager", dart.call("renvevex/device_settings", "openAutoStartSettingsTier", null));
        assertEquals("com.huawei.systemmanager", shadowOf(dart.activity).getNextStartedActivity().getComponent().getPackageName());

        // An exact auto-start screen with a MAIN/DEFAULT filter ranks above the manager:
        // openAutoStartSettings starts that very component, and hasAutoStartSettings answers true.
        ComponentName screen = new ComponentName("com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
        shadowOf(dart.activity.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(dart.activity.getPackageManager()).addIntentFilterForActivity(screen, filter(Intent.ACTION_MAIN, Intent.CATEGORY_DEFAULT));
        assertEquals(true, dart.call("renvevex/device_settings", "openAutoStartSettings", null));
        assertEquals(screen, shadowOf(dart.activity).getNextStartedActivity().getComponent());
        assertEquals(true, dart.call("renvevex/device_settings", "hasAutoStartSettings", null));
    }

    @Test
    public void appExitsAreReportedOnceAcknowledgedAndTheWatermarkOnlyMovesForward() {
        ShadowActivityManager am = shadowOf(dart.activity.getSystemService(ActivityManager.class));
        // Three low-memory exits of the main process at 1000, 2000 and 3000, plus a crash of the
        // ":stt" process at 4000.
        for (long ts : new long[] {1000, 2000, 3000}) {
            am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName("renvevex.com.android").setTimestamp(ts).setReason(ApplicationExitInfo.REASON_LOW_MEMORY).build());
        }
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("renvevex.com.android:stt").setTimestamp(4000).setReason(ApplicationExitInfo.REASON_CRASH).build());
        // The acknowledged watermark moves to 2000; the later ack of 1500 still answers true but
        // leaves it at 2000.
        assertEquals(true, dart.call("renvevex/device_settings", "ackAppExits", args("upToTs", 2000)));
        assertEquals(true, dart.call("renvevex/device_settings", "ackAppExits", args("upToTs", 1500)));

        // Only 3000 is new. The exits at 1000 and 2000 are at or below the watermark, and the
        // crash at 4000 belongs to the ":stt" process, so the list holds one entry with its
        // timestamp as a long.
        List<?> exits = (List<?>) dart.call("renvevex/device_settings", "getNewAppExits", null);
        assertEquals(1, exits.size());
        assertEquals(3000L, ((Map<?, ?>) exits.get(0)).get("timestamp"));
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY, ((Map<?, ?>) exits.get(0)).get("reason"));
    }

    @Test
    public void pipActionButtonsReachDartAsMuteSpeakerAndEndCall() {
        // Each button is a package-scoped broadcast named PIP_ACTION_ plus the action, and Dart
        // gets the action in lower case.
        for (String action : new String[] {"MUTE", "SPEAKER", "END_CALL"}) {
            dart.activity.sendBroadcast(new Intent("renvevex.com.android.PIP_ACTION_" + action).setPackage("renvevex.com.android"));
        }
        // Broadcasts are delivered on the main looper, so it is run before the sent messages are
        // copied, which keep the order in which they were sent.
        DartHarness.idle(10);
        List<String> sent = new ArrayList<>(dart.fromApp);
        assertEquals(Arrays.asList("renvevex/pip onPipAction mute", "renvevex/pip onPipAction speaker",
                "renvevex/pip onPipAction end_call"), sent);
    }

    @Test
    public void pipModeChangeIsSentOnceAndActionsFollowDart() {
        // The mode change is a direct callback, and fromApp holding exactly one entry shows that
        // it is sent once.
        dart.activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(Arrays.asList("renvevex/pip onPipModeChanged true"), dart.fromApp);
        // updateActions stores Dart's mute and speaker states on the activity, which the PiP
        // actions then follow.
        assertEquals(true, dart.call("renvevex/pip", "updateActions", args("micMuted", true, "speakerOn", false)));
        assertTrue(dart.activity.isMicMuted);
        assertFalse(dart.activity.speakerDefault);
        assertEquals(true, dart.call("renvevex/pip", "enterPip", null));
        assertEquals(true, dart.call("renvevex/pip", "isInPip", null));
    }

    @Test
    public void speechResultsAndErrorsStreamToDart() {
        // Registers a service for the android.speech.RecognitionService action, so that the
        // package manager can resolve a recognizer when start runs.
        ComponentName service = new ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService");
        shadowOf(dart.activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(dart.activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter("android.speech.RecognitionService"));
        // The events channel is listened to before start, so every result below reaches fromApp.
        dart.call("renvevex/speech_events", "listen", null);
        assertEquals(true, dart.call("renvevex/speech", "start", args("locale", "en-IN")));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("en-IN", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        Bundle results = new Bundle();
        // The sent text has its surrounding spaces trimmed. Partials are sent with isFinal false
        // and results with isFinal true, and a partial that comes after the final result is still
        // sent.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(" call me later ")));
        shadowOf(recognizer).triggerOnPartialResults(results);
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(recognizer).triggerOnPartialResults(results);
        // ERROR_NO_MATCH, whose value is 7, is sent as the string speech_error_ followed by that
        // code.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        DartHarness.idle(10);
        assertEquals(Arrays.asList("renvevex/speech_events event {text=call me later, isFinal=false}",
                "renvevex/speech_events event {text=call me later, isFinal=true}",
                "renvevex/speech_events event {text=call me later, isFinal=false}",
                "renvevex/speech_events event {error=speech_error_7}"), dart.fromApp);
    }

    @Test
    public void stopServiceDirectClearsTheForegroundTaskState() {
        Context app = dart.activity.getApplicationContext();
        // Fills the plugin's notification options so that the stop can be seen clearing them.
        app.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.NOTIFICATION_OPTIONS", Context.MODE_PRIVATE)
                .edit().putString("title", "On a call").commit();
        // stopServiceDirect answers false here, yet it still empties the notification options and
        // records the plugin's api_stop action as the service status.
        assertEquals(false, dart.call("renvevex/foreground_service", "stopServiceDirect", null));
        assertTrue(app.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.NOTIFICATION_OPTIONS", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("com.pravera.flutter_foreground_task.action.api_stop",
                app.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS", Context.MODE_PRIVATE)
                        .getString("foregroundServiceAction", null));
    }

    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        return filter;
    }
}
