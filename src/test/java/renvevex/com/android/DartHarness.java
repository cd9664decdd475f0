package renvevex.com.android;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

import renvevex.com.android.audioturn.WhisperService;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app under Robolectric as Android starts it (the manifest's Application, then its launcher
 * activity, MainActivity, through its lifecycle) and plays the Dart side of the engine's messenger.
 */
public class DartHarness {
    public static final Object NO_ANSWER = "no answer";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor messenger;
    /** Calls and events from the app to Dart, as "CHANNEL METHOD ARGS"; answered with success(null). */
    public final List<String> fromApp = new CopyOnWriteArrayList<>();

    public DartHarness() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's switches for the device: Telecom accepts the calls the app reports, every media
        // source "plays" for 3 s, and the ABI is arm64-v8a, which GPUPixel's native code needs
        // (Robolectric's default is armeabi-v7a).
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // Android creates the manifest's content providers at start, which Robolectric leaves to the
        // caller: what ML Kit's init provider does (its context outlives a test, as a process's would).
        MlKitContext.initializeIfNeeded(app);
        // Robolectric's switch for bindService: the whisper service (process ":stt") answers the app's binding.
        WhisperService whisper = Robolectric.setupService(WhisperService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhisperService.class), whisper.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.setDartSide((channel, message, reply) -> {
            receive(channel, message);
            if (reply != null) reply.success(null);
        });
    }

    /** What Dart does with a call or event from the app: records it in fromApp. */
    public void receive(String channel, MethodCall message) {
        fromApp.add(channel + " " + message.method + " " + message.arguments);
    }

    /** The plugin of that class that the app added to its engine. */
    public <T extends FlutterPlugin> T plugin(Class<T> type) {
        return type.cast(activity.getFlutterEngine().getPlugins().get(type));
    }

    /** Sends a call as Dart does: the channel's handler runs it on the main thread and answers result. */
    public void send(String channel, String method, Object args, MethodChannel.Result result) {
        messenger.dispatchFromDart(channel, new MethodCall(method, args), result);
    }

    /** Sends a call; the answer lands in the returned slot (NO_ANSWER till then), the count of answers at [1]. */
    public Object[] send(String channel, String method, Object args) {
        final Object[] answer = {NO_ANSWER, 0};
        send(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; answer[1] = (int) answer[1] + 1; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; answer[1] = (int) answer[1] + 1; }
            public void notImplemented() { answer[0] = "notImplemented"; answer[1] = (int) answer[1] + 1; }
        });
        return answer;
    }

    /** Sends a call and waits for it: its value, "error CODE" or "notImplemented"; fails after 10 s. */
    public Object call(String channel, String method, Object args) {
        Object[] answer = send(channel, method, args);
        if (!idleUntil(10_000, () -> answer[0] != NO_ANSWER)) throw new AssertionError(channel + " " + method + ": no answer");
        return answer[0];
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Runs the main looper for ms of its clock, letting the app's own threads run meanwhile. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper 10 ms at a time, real time passing for the app's threads, until done or ms ran out. */
    public static boolean idleUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle(10);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
