/*
 * Drives MainActivity's media channels as Dart would, through a DartHarness made fresh before each
 * test. Each test sends channel calls and advances the main looper's clock with DartHarness.idle
 * so that players, timers and background work can finish. It then checks the answer and the state
 * left behind: activity fields, files, preferences, system-service shadows and the app's messages
 * recorded in fromApp. Source durations come from ShadowMediaPlayer's info provider, which is 3000
 * ms by default and which some tests replace.
 */
package renvevex.com.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import app.tone.ToneEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvevex.com.android.DartHarness.args;

/** MainActivity's call media helpers: ringtone bridge, call tones, warning vibration, audio-device events. */
@RunWith(RobolectricTestRunner.class)
public class CallMediaTest {
    private DartHarness dart;

    @Before
    public void launch() {
        dart = new DartHarness();
    }

    @Test
    public void previewPlaysTheSoundAndTellsDartWhenItEnds() {
        // Every source lasts 3000 ms here, so after 100 ms the player has started, and 3000 ms
        // later it has completed.
        assertEquals(true, dart.call("renvevex/ringtone", "preview", args("sound", "default")));
        // Kept before idling because completion sets previewPlayer.player back to null.
        MediaPlayer player = dart.activity.previewPlayer.player;
        DartHarness.idle(100);
        assertTrue(player.isPlaying());
        DartHarness.idle(3_000);
        assertNull(dart.activity.previewPlayer.player);
        assertTrue(dart.fromApp.contains("renvevex/ringtone onPreviewEnded null"));
    }

    @Test
    public void pickedRingtoneIsImportedAndSelected() throws IOException {
        // The whole 2048-byte file is copied into files/ringtones/custom_ringtone, the answer
        // names the picked file, and the "selected" preference becomes "custom".
        Object answer = pick(Activity.RESULT_OK, file("tone.mp3", 2048));
        assertEquals(Map.of("ok", true, "name", "tone.mp3"), answer);
        assertEquals(2048, new File(dart.activity.getFilesDir(), "ringtones/custom_ringtone").length());
        assertEquals("custom", dart.activity.getSharedPreferences("peppy_ringtone", Context.MODE_PRIVATE).getString("selected", null));
    }

    @Test
    public void importRefusesLargeShortUnplayableUnreadableAndCancelledPicks() throws IOException {
        // 15 * 1024 * 1024 + 1 = 15728641 bytes, one over 15 MiB; the source still lasts 3000 ms,
        // so size alone refuses it.
        assertEquals("too_large", reason(pick(Activity.RESULT_OK, file("big.mp3", 15 * 1024 * 1024 + 1))));
        // A 900 ms source is too_short, while the 3000 ms default passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(900, 0));
        assertEquals("too_short", reason(pick(Activity.RESULT_OK, file("blip.mp3", 100))));
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals("unplayable", reason(pick(Activity.RESULT_OK, file("noise.bin", 100))));
        // A file URI whose file does not exist answers failed.
        assertEquals("failed", reason(pick(Activity.RESULT_OK, Uri.fromFile(new File("/nowhere/gone.mp3")))));
        assertEquals("cancelled", reason(pick(Activity.RESULT_CANCELED, null)));
        assertFalse(new File(dart.activity.getFilesDir(), "ringtones/custom_ringtone").exists());
    }

    @Test
    public void oneShotToneStopsWhenItEndsWhileALoopingToneGoesOn() {
        assertEquals(true, dart.call("renvevex/call_tones", "play", args("id", 1, "path", "/tones/busy.ogg", "loop", false)));
        assertEquals(true, dart.call("renvevex/call_tones", "play", args("id", 2, "path", "/tones/ringback.ogg", "loop", true)));
        ToneEngine engine = dart.activity.toneEngine;
        // Completion is fired on both players, but only the one-shot player leaves the players
        // map.
        shadowOf(engine.players.get(1)).invokeCompletionListener();
        shadowOf(engine.players.get(2)).invokeCompletionListener();
        assertNull(engine.players.get(1));
        assertNotNull(engine.players.get(2));
        assertEquals(true, dart.call("renvevex/call_tones", "stop", args("id", 2)));
        // The removal after stop waits on the engine thread's looper, so that looper is run before
        // the map is checked.
        shadowOf(engine.thread.getLooper()).idle();
        assertTrue(engine.players.isEmpty());
    }

    @Test
    public void toneThatCannotPlayAnswersToneError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals("error tone_error", dart.call("renvevex/call_tones", "play", args("id", 3, "path", "/tones/missing.ogg", "loop", false)));
        assertTrue(dart.activity.toneEngine.players.isEmpty());
    }

    @Test
    public void timedVibrationAnswersOnceWithItsStartTimeAndAnEarlyStopAnswersZero() {
        Vibrator vibrator = dart.activity.getSystemService(Vibrator.class);
        // Uses send rather than call because start answers only when the vibration ends; timed[1]
        // counts the answers.
        Object[] timed = dart.send("renvevex/vibration", "start", args("pattern", Arrays.asList(0, 200, 100), "durationMs", 1000));
        DartHarness.idle(500);
        assertEquals(0, timed[1]);
        assertTrue(shadowOf(vibrator).isVibrating());
        // At 1100 ms the 1000 ms run is over: there is one answer with a positive start time, and
        // the vibrator is off.
        DartHarness.idle(600);
        assertEquals(1, timed[1]);
        assertTrue((Long) timed[0] > 0);
        assertFalse(shadowOf(vibrator).isVibrating());
        // A stop after the run has already answered adds no second answer.
        assertEquals(true, dart.call("renvevex/vibration", "stop", null));
        assertEquals(1, timed[1]);

        Object[] stopped = dart.send("renvevex/vibration", "start", args("pattern", Arrays.asList(0, 200), "durationMs", 5000));
        DartHarness.idle(10);
        // When stopped 10 ms into a 5000 ms run, start answers 0 at once.
        assertEquals(true, dart.call("renvevex/vibration", "stop", null));
        assertEquals(0L, stopped[0]);
        // Past the 5000 ms the count is still 1, so the timer does not answer again.
        DartHarness.idle(6000);
        assertEquals(1, stopped[1]);
        assertEquals(false, dart.call("renvevex/vibration", "isInCall", null));
    }

    @Test
    public void communicationDeviceChangesAreSentWhileDartListens() {
        AudioManager audio = dart.activity.getSystemService(AudioManager.class);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        dart.call("renvevex/audio_device_events", "listen", null);
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(headset);
        DartHarness.idle(10);
        assertTrue(dart.fromApp.contains("renvevex/audio_device_events event " + AudioDeviceInfo.TYPE_BLUETOOTH_SCO));
        // After cancel the same change must send nothing, so fromApp is cleared first to show it.
        dart.call("renvevex/audio_device_events", "cancel", null);
        dart.fromApp.clear();
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(headset);
        DartHarness.idle(10);
        assertTrue(dart.fromApp.isEmpty());
    }

    /** Dart asks for a custom ringtone; the picker (request 21065) returns resultCode and the file. */
    private Object pick(int resultCode, Uri picked) {
        // pickCustom answers only after the picker returns, so it is sent without waiting.
        Object[] answer = dart.send("renvevex/ringtone", "pickCustom", null);
        DartHarness.idle(10);
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(21065, request.requestCode);
        assertSame(DartHarness.NO_ANSWER, answer[0]);
        // Delivers the picker result directly; without a URI, no data Intent is passed.
        dart.activity.onActivityResult(request.requestCode, resultCode, picked != null ? new Intent().setData(picked) : null);
        // The import may finish off the main thread, so the looper runs in 10 ms steps, up to 100
        // times, until an answer lands; if none does, NO_ANSWER is returned.
        for (int i = 0; i < 100 && answer[0] == DartHarness.NO_ANSWER; i++) DartHarness.idle(10);
        return answer[0];
    }

    private static Object reason(Object answer) {
        assertEquals(false, ((Map<?, ?>) answer).get("ok"));
        return ((Map<?, ?>) answer).get("reason");
    }

    private Uri file(String name, int size) throws IOException {
        // Writes size bytes with no audio in them, so whether the file plays is decided by
        // ShadowMediaPlayer's info provider.
        File f = new File(dart.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return Uri.fromFile(f);
    }
}
