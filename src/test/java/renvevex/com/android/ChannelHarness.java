package renvevex.com.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Plays the Dart side of an engine's messenger in tests: calls channels and records what comes back. */
public final class ChannelHarness {
    public final DartExecutor messenger = new DartExecutor();
    public final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    /** Messages from the app to Dart, each {channel, MethodCall}. */
    public final List<Object[]> received = new CopyOnWriteArrayList<>();

    public ChannelHarness() {
        messenger.setDartSide((channel, message, reply) -> {
            received.add(new Object[] {channel, message});
            if (reply != null) reply.success(null);
        });
    }

    /** The call's answer: the success value, "error CODE" or "notImplemented"; fails after 10 s. */
    public Object call(String channel, String method, Object args) {
        Object[] answer = {null};
        boolean[] done = {false};
        messenger.dispatchFromDart(channel, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; done[0] = true; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; done[0] = true; }
            public void notImplemented() { answer[0] = "notImplemented"; done[0] = true; }
        });
        if (!idleUntil(10_000, () -> done[0])) throw new AssertionError(channel + " " + method + ": no answer");
        return answer[0];
    }

    /** Runs the main looper, real time passing for the app's threads, until done or ms ran out. */
    public static boolean idleUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
