package app.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The JDK's HTTPS server on 127.0.0.1 with a key made for the run, trusted by this process's
 * HttpsURLConnection. Serves the bytes put under a path, honours "Range: bytes=N-" with 206, and
 * records each request as "path range".
 */
public final class TestServer implements AutoCloseable {
    /**
     * These are concurrent collections because the handler runs on the server's thread while tests
     * read and write them.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private static SSLContext ssl;

    public TestServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // A request without a Range header is recorded with "null" after the path.
        requests.add(path + " " + range);
        byte[] body = files.get(path);
        int status = 200;
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Only open-ended ranges are honoured: "bytes=1000-" gives from = 1000 and a 206 with the
        // rest of the file. Any other Range gets the whole file with a 200.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            body = java.util.Arrays.copyOfRange(body, from, body.length);
            status = 206;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized SSLContext ssl() throws Exception {
        // Cached and synchronized, so keytool runs once per process even if servers start in
        // parallel.
        if (ssl == null) {
            File store = File.createTempFile("test-server", ".p12");
            // Only the unused temp name is kept; keytool creates the keystore at that path itself.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "testpass", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1").redirectErrorStream(true).start();
            // Drains the merged output so keytool cannot stall on a full pipe before waitFor.
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "testpass".toCharArray());
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "testpass".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // b & 255 keeps negative bytes from formatting as ffffffxx, so each byte becomes exactly
        // two lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b & 255));
        return sb.toString();
    }

    /** A PIIM model file as PiiModel reads it (little-endian): version 1, 65536 buckets, 1 dimension, 1 hidden unit. */
    public static byte[] piiModel(String... labels) {
        // The header is 4 magic bytes, five ints and a float, 28 in all, and each label adds 2
        // length bytes plus its characters. With one 13-character label the size is 28 + 262144 +
        // 65536 + 8 + 8 + 15 = 327739, and every byte past the labels stays zero.
        int size = 28 + 65536 * 4 + 65536 + 4 + 4 + labels.length * 8;
        for (String label : labels) size += 2 + label.length();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("PIIM".getBytes()).putInt(1).putInt(65536).putInt(1).putInt(1).putInt(labels.length).putFloat(0);
        for (String label : labels) b.putShort((short) label.length()).put(label.getBytes());
        return b.array();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
