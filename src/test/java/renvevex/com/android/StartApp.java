package renvevex.com.android;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.download.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command: {@code mvn -q test -Dtest=StartApp -Dcalls=FILE}. Launches the app with DartHarness
 * (the manifest's Application, then its launcher activity) and plays the Dart side: each line of FILE,
 * {@code CHANNEL METHOD [JSON-ARGS]}, is sent through the engine's messenger, and its
 * answer is printed. Calls and events from the app to Dart are printed as they come and answered
 * with success(null). {@code # ...} is a comment; {@code wait MS} waits; {@code serve DIR} serves DIR's
 * files over HTTPS on 127.0.0.1, with {@code {server}} in them and in later lines read as its address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        DartHarness dart = new DartHarness() {
            @Override
            public void receive(String channel, MethodCall message) {
                System.out.println("<- " + channel + " " + message.method + " " + json(message.arguments));
            }
        };
        System.out.println("started " + dart.activity.getApplication().getClass().getSimpleName() + " and " + dart.activity.getClass().getSimpleName());
        String file = System.getProperty("calls");
        List<String> lines = file == null ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        TestServer server = null;
        for (String raw : lines) {
            String line = server == null ? raw.trim() : raw.trim().replace("{server}", server.url(""));
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("wait")) {
                DartHarness.idleUntil(Long.parseLong(parts[1]), () -> false);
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
            dart.send(parts[0], parts[1], args, new MethodChannel.Result() {
                public void success(Object result) { answer[0] = "success " + json(result); }
                public void error(String code, String message, Object details) { answer[0] = "error " + code + " " + message; }
                public void notImplemented() { answer[0] = "notImplemented"; }
            });
            DartHarness.idleUntil(10_000, () -> answer[0] != null);
            System.out.println(parts[0] + " " + parts[1] + " -> " + (answer[0] != null ? answer[0] : "no answer"));
        }
        dart.controller.pause().stop().destroy();
        if (server != null) {
            System.out.println("the server was asked for " + server.requests);
            server.close();
        }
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
