package renvevex.com.android;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity under Robolectric and plays the Dart side of the app's channels. */
final class DartHarness {
    static final Object NO_ANSWER = "no answer";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final DartExecutor messenger;
    /** Calls and events from the app to Dart, as "CHANNEL METHOD ARGS"; answered with success(null). */
    final List<String> fromApp = new ArrayList<>();

    DartHarness() {
        // Every media source "plays" for 3 s under Robolectric's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.setDartSide((channel, message, reply) -> {
            fromApp.add(channel + " " + message.method + " " + message.arguments);
            if (reply != null) reply.success(null);
        });
    }

    /** Sends a call as Dart does; the answer lands in the returned slot (count of answers at [1]). */
    Object[] send(String channel, String method, Object args) {
        final Object[] answer = {NO_ANSWER, 0};
        messenger.dispatchFromDart(channel, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; answer[1] = (int) answer[1] + 1; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; answer[1] = (int) answer[1] + 1; }
            public void notImplemented() { answer[0] = "notImplemented"; answer[1] = (int) answer[1] + 1; }
        });
        return answer;
    }

    /** Sends a call and waits (10 s at most); returns its value, "error CODE", "notImplemented" or NO_ANSWER. */
    Object call(String channel, String method, Object args) {
        Object[] answer = send(channel, method, args);
        for (int i = 0; i < 1000 && answer[0] == NO_ANSWER; i++) idle(10);
        return answer[0];
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Runs the main looper for ms of its clock, letting the app's own threads run meanwhile. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
