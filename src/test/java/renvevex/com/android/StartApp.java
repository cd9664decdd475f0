package renvevex.com.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;

import org.robolectric.RuntimeEnvironment;

import com.google.mlkit.common.internal.MlKitInitProvider;

import renvevex.com.android.audioturn.WhisperService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.download.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: {@code mvn -q test -Dtest=StartApp -Dcalls=FILE}. Launches the app under
 * Robolectric (the manifest's Application, then its launcher activity) and plays the Dart side: each
 * line of FILE, {@code CHANNEL METHOD [JSON-ARGS]}, is sent through the engine's messenger, and its
 * answer is printed. Calls and events from the app to Dart are printed as they come and answered
 * with success(null). {@code # ...} is a comment; {@code wait MS} waits; {@code serve DIR} serves DIR's
 * files over HTTPS on 127.0.0.1, with {@code {server}} in them and in later lines read as its address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Robolectric's switches for the device: Telecom accepts the calls the app reports, and every
        // media source "plays" for 3 s.
        shadowOf((TelecomManager) app.getSystemService(android.content.Context.TELECOM_SERVICE))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The device is arm64-v8a, which GPUPixel's native code needs (Robolectric's default is armeabi-v7a).
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // Android creates the manifest's content providers at start, ML Kit's init provider among them;
        // Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
        // Robolectric's switch for bindService: the whisper service (process ":stt") answers the app's binding.
        WhisperService whisper = Robolectric.setupService(WhisperService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, WhisperService.class), whisper.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        System.out.println("started " + app.getClass().getSimpleName() + " and " + main.getSimpleName());
        DartExecutor messenger = ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor();
        messenger.setDartSide((channel, message, reply) -> {
            System.out.println("<- " + channel + " " + message.method + " " + json(message.arguments));
            if (reply != null) reply.success(null);
        });
        String file = System.getProperty("calls");
        List<String> lines = file == null ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        TestServer server = null;
        for (String raw : lines) {
            String line = server == null ? raw.trim() : raw.trim().replace("{server}", server.url(""));
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("wait")) {
                idle(Long.parseLong(parts[1]), () -> false);
                continue;
            }
            if (parts[0].equals("serve")) {
                server = new TestServer();
                Path dir = Paths.get(parts[1]);
                for (Path f : Files.walk(dir).filter(Files::isRegularFile).toArray(Path[]::new)) {
                    byte[] body = Files.readAllBytes(f);
                    if (f.toString().endsWith(".json")) body = new String(body).replace("{server}", server.url("")).getBytes();
                    server.files.put("/" + dir.relativize(f), body);
                }
                System.out.println("serving " + dir + " at " + server.url("/"));
                continue;
            }
            Object args = parts.length > 2 ? fromJson(new JSONArray("[" + parts[2] + "]").get(0)) : null;
            final String[] answer = {null};
            messenger.dispatchFromDart(parts[0], new MethodCall(parts[1], args), new MethodChannel.Result() {
                public void success(Object result) { answer[0] = "success " + json(result); }
                public void error(String code, String message, Object details) { answer[0] = "error " + code + " " + message; }
                public void notImplemented() { answer[0] = "notImplemented"; }
            });
            idle(10_000, () -> answer[0] != null);
            System.out.println(parts[0] + " " + parts[1] + " -> " + (answer[0] != null ? answer[0] : "no answer"));
        }
        controller.pause().stop().destroy();
        if (server != null) {
            System.out.println("the server was asked for " + server.requests);
            server.close();
        }
    }

    /** Runs the main looper, with real time passing for the app's own threads, until done or ms ran out. */
    private static void idle(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JSON values as Dart's standard codec hands them: maps, lists, int, long, double, String, bool. */
    static Object fromJson(Object v) throws Exception {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) return ((Long) v).intValue();
        return v;
    }

    static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }
}
