/*
 * Installs a downloaded PII model file under modelDir and records it in current.json. install
 * validates its arguments and skips the work when the same version and checksum are already
 * current or still in cooldown. Otherwise it downloads to a .part file, checks free space, size,
 * SHA-256 and the binary layout, renames the file into place and swaps the pointer file. Each
 * failure goes through markFailed, which deletes the file at hand, sets the shared cooldown and
 * logs. The installing flag lets only one install run at a time, and deleteOldFiles removes every
 * other file in the directory.
 */
package app.pii;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * The installed PII model. It lives under models/pii/, and the installed one is
 * selected by a small local file (current.json) next to it.
 */
public final class PiiModelStore {

    /**
     * matches must cover the whole string, so only exactly 64 lower-case hex digits pass. install
     * trims and lower-cases the checksum first, so an upper-case value is still accepted.
     */
    public static final Regex SHA256_PATTERN = new Regex("[0-9a-f]{64}");
    /**
     * If usable space in modelDir is below 70,000,000 bytes, the install fails before any download
     * and gets a one-hour cooldown.
     */
    private static final long MIN_FREE_BYTES = 70_000_000L;
    /**
     * download throws once the running byte count passes 20,000,000, leaving a partial file for
     * the caller to delete.
     */
    private static final long MAX_MODEL_BYTES = 20_000_000L;

    public final File modelDir;
    public final File currentFile;

    /**
     * Receives each failure message, which markFailed prefixes with "[PII] ".
     */
    public final Function1 logger;
    /**
     * Returns milliseconds as a boxed number. install compares it with the cooldown's retry time,
     * and markFailed adds the backoff to it.
     */
    public final Function0 clock;
    /** True while an install is running. */
    public final AtomicBoolean installing = new AtomicBoolean(false);

    /** Key ("version|sha256") of the last failed install, and the clock time
     *  before which that same model is not tried again. */
    public volatile Pair cooldown;

    /**
     * The clock is always ClockFunction.CLOCK, so cooldown times come from
     * System.currentTimeMillis.
     */
    public PiiModelStore(File filesDir, Function1 logger) {
        this.logger = logger;
        this.clock = ClockFunction.CLOCK;
        modelDir = new File(filesDir, "models/pii");
        currentFile = new File(modelDir, "current.json");
    }

    /**
     * Streams url into target in 64 KiB chunks. An HTTP status other than 200 throws before the
     * body is read, while non-HTTP connections skip that check. Connecting and reading each wait
     * at most 20 seconds. On any exception, whatever was already written stays in target.
     */
    public static void download(File target, String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
                int responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode != 200) {
                    throw new IllegalStateException("HTTP " + responseCode);
                }
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                long total = 0L;
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    total += read;
                    // The check runs after counting a chunk but before writing it, so at most
                    // 20,000,000 bytes ever reach the file.
                    if (total > MAX_MODEL_BYTES) {
                        throw new IllegalStateException("file larger than 20 MB");
                    }
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            // The connection is closed whether the copy finished or threw.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Lower-case hex SHA-256 of the file's content. */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        // Hashes the file in 64 KiB chunks, so the whole file is never held in memory.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        // joinToString with limit -1 never truncates, so all 32 digest bytes are joined with no
        // separator, prefix or suffix.
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", new ResultMapper(0));
    }

    /** Download the requested model, verify its checksum and layout, and
        atomically point current.json at it, unless it is already current.
        Returns the newly installed model, or null when nothing was installed.
        Uses the network, so it must run off the main thread; while one install
        runs, other calls return null at once. */
    public final InstalledModelInfo install(int version, String url, String sha256Hex) {
        // Normalizes the checksum before validating it, so a value with surrounding spaces or
        // capitals compares equal to the stored lower-case form.
        sha256Hex = StringsKt.trim((CharSequence) sha256Hex).toString().toLowerCase(Locale.ROOT);
        if (version <= 0 || StringsKt.isBlank(url) || !SHA256_PATTERN.matches(sha256Hex)) {
            return null;
        }
        var current = readCurrent();
        if (current != null && current.version == version && current.sha256.equals(sha256Hex)) {
            // The cleanup runs only when no install is running. deleteOldFiles removes everything
            // except the pointer and the kept name, and that would include another thread's .part
            // download.
            if (!installing.get()) {
                deleteOldFiles(current.file.getName()); // the model is already in place; only clean up
            }
            return null;
        }
        // Cooldown is keyed by version and checksum. For example, a failure recorded at clock
        // 1,000,000 with a 300,000 ms backoff holds the same key back until 1,300,000.
        var key = version + "|" + sha256Hex;
        // In cooldown for this exact version: wait out the timer; another version is tried at once
        var cached = cooldown;
        if (cached != null && Objects.equals((String) cached.getFirst(), key)
                && ((Number) clock.invoke()).longValue() < ((Number) cached.getSecond()).longValue()) {
            return null;
        }
        // This claims the flag. The finally block releases it on every path after this point.
        if (!installing.compareAndSet(false, true)) {
            return null; // another thread is already installing
        }
        // For example, version 3 gives "pii_intent-v3-", then the first 8 checksum characters,
        // then ".bin". The download goes to the same name plus ".part".
        var fileName = "pii_intent-v" + version + "-" + StringsKt.take(sha256Hex, 8) + ".bin";
        var target = new File(modelDir, fileName);
        var part = new File(modelDir, target.getName() + ".part");
        try {
            modelDir.mkdirs();
            // Clears leftovers before the free-space check, so they count as free space. These
            // include a .part from a crashed run and any model other than the current one.
            deleteOldFiles(current != null ? current.file.getName() : null);
            if (modelDir.getUsableSpace() < MIN_FREE_BYTES) {
                markFailed(key, part, "model v" + version + ": not enough free space (" + modelDir.getUsableSpace() / 1_000_000 + " MB)", 3_600_000);
                return null;
            }
            // Exceptions thrown here, including a non-200 status or the size cap, reach the outer
            // catch, which sets a 5-minute cooldown and deletes the .part file.
            download(part, url);
            var actual = sha256Hex(part);
            // A mismatch deletes the download and blocks this key for one hour (3,600,000 ms).
            if (!Objects.equals(actual, sha256Hex)) {
                markFailed(key, part, "model v" + version + ": checksum mismatch (" + actual + "), not installed", 3_600_000);
                return null;
            }
            // Walk the whole file layout before it is moved into place; any
            // mismatch leaves the model uninstalled.
            try {
                // Reads the whole file, which is at most 20,000,000 bytes, in little-endian order.
                // A file too short for any field throws BufferUnderflowException, and the catch
                // treats that as unusable.
                var probe = ByteBuffer.wrap(FilesKt.readBytes(part)).order(ByteOrder.LITTLE_ENDIAN);
                var magic = new byte[4];
                probe.get(magic);
                if (!new String(magic, Charsets.US_ASCII).equals("PIIM")) {
                    throw new IllegalArgumentException("not a PII model file");
                }
                var fileVersion = probe.getInt();
                if (fileVersion != 1 && fileVersion != 2) {
                    throw new IllegalArgumentException("unsupported PII model version " + fileVersion);
                }
                var features = probe.getInt();
                var dims = probe.getInt();
                var hiddenDims = probe.getInt();
                var labels = probe.getInt();
                // The header is 28 bytes: the magic, five ints, then one float that is read only
                // to step past it.
                probe.getFloat();
                if (features != 65536) {
                    throw new IllegalArgumentException("model buckets " + features + " != features 65536");
                }
                // Each label name is a short length followed by that many UTF-8 bytes.
                var labelNames = new ArrayList<String>(labels);
                for (var n = 0; n < labels; n++) {
                    var nameBytes = new byte[probe.getShort()];
                    probe.get(nameBytes);
                    labelNames.add(new String(nameBytes, Charsets.UTF_8));
                }
                var scale = new float[features];
                // asFloatBuffer is a view that starts at the current position and keeps the
                // little-endian order, but it does not move probe. The next line therefore
                // advances probe past the 65,536 floats (262,144 bytes) by hand.
                probe.asFloatBuffer().get(scale);
                ((Buffer) probe).position(features * 4 + probe.position());
                // This block is features * dims bytes; for example, dims 64 needs 4,194,304 bytes.
                // The four counts that follow come from the header: with dims 64, hiddenDims 32
                // and labels 5 they are 2,048, 32, 160 and 5.
                probe.get(new byte[features * dims]);
                PiiModel.readFloats(dims * hiddenDims, probe);
                PiiModel.readFloats(hiddenDims, probe);
                PiiModel.readFloats(hiddenDims * labels, probe);
                PiiModel.readFloats(labels, probe);
                // Trailing bytes also fail the check, so the header must account for the whole
                // file.
                if (probe.hasRemaining()) {
                    throw new IllegalArgumentException("PII model file has " + probe.remaining() + " extra bytes");
                }
            } catch (Throwable t) {
                // Every layout failure, including an underflow from a truncated file, gets the
                // one-hour cooldown.
                markFailed(key, part, "model v" + version + ": not usable by this app (" + t.getMessage() + "), not installed", 3_600_000);
                return null;
            }
            // Removes any leftover file of the same name so it cannot make renameTo fail.
            target.delete();
            if (!part.renameTo(target)) {
                // A failed move gets the shorter 5-minute cooldown (300,000 ms).
                markFailed(key, part, "model v" + version + ": could not move the file into place", 300_000);
                return null;
            }
            // The switch-over is the rename of the pointer file
            var tmpPointer = new File(modelDir, "current.json.tmp");
            // The record is written to a temporary file and then renamed over current.json, so
            // readCurrent sees either the old record or the complete new one.
            var payload = new JSONObject()
                .put("version", version)
                .put("file", target.getName())
                .put("sha256", sha256Hex)
                .toString();
            FilesKt.writeText(tmpPointer, payload, Charsets.UTF_8);
            if (!tmpPointer.renameTo(currentFile)) {
                tmpPointer.delete();
                // Passes target as the file to delete, so the moved model is removed and the
                // previous record stays current.
                markFailed(key, target, "model v" + version + ": could not record it as current", 300_000);
                return null;
            }
            // Success clears any cooldown. deleteOldFiles then removes the previous model and
            // anything else not named target.
            cooldown = null;
            deleteOldFiles(target.getName());
            var result = new InstalledModelInfo(version, target, sha256Hex);
            installing.set(false);
            return result;
        } catch (Throwable t) {
            // Any other exception, from the download, file I/O or the pointer write, deletes the
            // .part file and sets a 5-minute cooldown.
            markFailed(key, part, "model v" + version + ": download failed (" + t.getMessage() + "), retry in 5 min", 300_000);
            return null;
        } finally {
            // Runs on every return after the compareAndSet, including the early returns inside the
            // try.
            installing.set(false);
        }
    }

    /**
     * Deletes the file first, then records the cooldown, then logs. The new Pair replaces any
     * earlier cooldown, so only the latest failed key is held back. For example, clock 1,000,000
     * with backoffMs 3,600,000 gives retryAt 4,600,000.
     */
    public final void markFailed(String key, File part, String message, long backoffMs) {
        part.delete();
        Long retryAt = ((Number) clock.invoke()).longValue() + backoffMs;
        cooldown = new Pair(key, retryAt);
        logger.invoke("[PII] " + message);
    }

    /** The committed model as recorded in current.json, or null when the
        record is missing or unreadable or its model file does not exist. */
    public final InstalledModelInfo readCurrent() {
        // Any exception falls through to null. That includes a missing pointer file, bad JSON, or
        // a missing "file" or "version" field.
        try {
            var json = new JSONObject(FilesKt.readText(currentFile, Charsets.UTF_8));
            var file = new File(modelDir, json.getString("file"));
            // A record whose model file is gone also yields null, so the next install downloads
            // the model again.
            if (file.isFile()) {
                return new InstalledModelInfo(json.getInt("version"), file, json.optString("sha256"));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** Delete every file in modelDir except the pointer and [keepName]. Downloads
        left over from a crashed run go here too. */
    public final void deleteOldFiles(String keepName) {
        // listFiles returns null when modelDir does not exist or cannot be listed, and then
        // nothing is deleted.
        var files = modelDir.listFiles();
        if (files == null) return;
        // Stale files are collected first and deleted afterwards, and deleteRecursively also
        // clears subdirectories. A null keepName keeps only the pointer file.
        var stale = new ArrayList<File>();
        for (var file : files) {
            if (!file.getName().equals(currentFile.getName()) && !file.getName().equals(keepName)) {
                stale.add(file);
            }
        }
        for (var file : stale) {
            FilesKt.deleteRecursively(file);
        }
    }

}
