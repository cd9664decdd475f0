/*
 * Keeps one verified payload per kind under a moderation directory and records which one is
 * current in state.json. sync walks the manifest items in a sorted order and reads the recorded
 * state for each kind. Where the sha256 already matches, it only refreshes the recorded version
 * and release; otherwise it calls downloadEntry. downloadEntry downloads to a .part file, checks
 * its size, its sha256 and the caller's PayloadCheck, renames it into place and calls writeState.
 * Each failure goes through blockFile, which deletes the file and stores a retry deadline in
 * retryUntil keyed by kind|sha256, and sync skips that key until the clock passes the deadline.
 */
package app.download;

import app.core.StringConcat;

import app.sessions.JoinSeparatorFormatter;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.common.ManifestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Installs downloaded payloads after checking their size and sha256 against the manifest.
 * How a payload is activated is registered per kind in ModerationRegistry.
 *
 * Layout:
 *   moderation/<kind>/<shortsha>-<name>   current payload
 *   moderation/state.json                 per kind: version, sha256, file, release
 */
public final class ModerationStore {
    public static final Regex SHA256_PATTERN = new Regex("[0-9a-f]{64}");
    public static final Regex NAME_PATTERN = new Regex("[a-z0-9][a-z0-9-]{0,40}");
    public final File moderationDir;
    public final Downloader downloader;
    public final String appVersion;
    public final Function0 clock;
    public final Function1 logger;
    public final File stateFile;
    /**
     * Set while a sync run is in progress on this store, so a second concurrent call to sync
     * returns an empty list instead of waiting.
     */
    public final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Maps kind|sha256 to the clock time before which sync will not try that payload again; a
     * successful install removes the key.
     */
    public final HashMap retryUntil = new HashMap();

    public ModerationStore(File filesDir, String appVersion, JoinSeparatorFormatter logger) {
        this.moderationDir = new File(filesDir, "moderation");
        this.downloader = Downloader.INSTANCE;
        this.appVersion = appVersion;
        // Delays added to this clock's value are taken as milliseconds, per the sync comment:
        // 3600000 is an hour and 300000 is five minutes.
        this.clock = CurrentTimeFunction.INSTANCE;
        this.logger = logger;
        this.stateFile = new File(moderationDir, "state.json");
    }

    /**
     * Deletes a failed file and sets the retry deadline: with the clock at 1000 and a duration of
     * 300000, sync skips the key until the clock reads 301000.
     */
    public final void blockFile(String key, File file, String message, long duration) {
        file.delete();
        long until = ((Number) this.clock.invoke()).longValue() + duration;
        this.retryUntil.put(key, until);
        this.logger.invoke("[MOD] " + message);
    }

    /**
     * Returns the new InstalledItem, or null after any failure; every null return first stores a
     * retryUntil deadline, through blockFile or the path check, so the caller need not log or
     * schedule a retry itself.
     */
    public final InstalledItem downloadEntry(RemoteItem entry, String release, InstalledItem current, PayloadCheck check) {
        String kind = entry.kind;
        long expectedSize = entry.size;
        String version = entry.version;
        String sha256 = entry.sha256;
        // Same key format that sync builds to look up retryUntil, so the two must stay in step.
        String retryKey = StringConcat.concat3(kind, "|", sha256);
        File destDir = new File(this.moderationDir, kind);
        String url = entry.url;
        String lastSegment = StringsKt.substringAfterLast(url, '/', url);
        String baseName = StringsKt.substringBefore(lastSegment, '?', lastSegment);
        if (baseName.length() == 0) {
            baseName = "file";
        }
        // Prefixing the first 12 hex characters of the sha256 gives a new payload a different name
        // from the current one, which stays untouched until the rename below.
        File target = new File(destDir, StringConcat.concat3(StringsKt.take(sha256, 12), "-", baseName));
        File part = new File(destDir, StringConcat.concat(target.getName(), ".part"));
        // Rejects a kind or name that would not resolve directly under its expected directory,
        // such as a kind containing .. or a path separator, and blocks the key for an hour without
        // writing anything.
        if (!isDirectChild(this.moderationDir, destDir) || !isDirectChild(destDir, target) || !isDirectChild(destDir, part)) {
            long until = ((Number) this.clock.invoke()).longValue() + 3600000L;
            this.retryUntil.put(retryKey, until);
            this.logger.invoke("[MOD] " + kind + " " + version + ": invalid kind or file name, not used");
            return null;
        }
        destDir.mkdirs();
        try {
            String name = current != null ? current.file.getName() : null;
            // With no recorded payload the keep set is empty, and the whole kind directory,
            // including leftover .part files, is emptied.
            Set keep = name != null ? SetsKt.setOf(name) : EmptySet.INSTANCE;
            File[] existing = destDir.listFiles();
            if (existing != null) {
                // everything in the kind's directory except the current payload goes
                ArrayList stale = new ArrayList();
                int length = existing.length;
                int i = 0;
                while (i < length) {
                    File element = existing[i];
                    i++;
                    if (!keep.contains(element.getName())) {
                        stale.add(element);
                    }
                }
                Iterator it = stale.iterator();
                while (it.hasNext()) {
                    File file = (File) it.next();
                    FilesKt.deleteRecursively(file);
                }
            }
            // Requires the payload size plus a 50 MB margin: a 20000000-byte payload needs at
            // least 70000000 bytes free.
            if (destDir.getUsableSpace() < expectedSize + 50000000) {
                String message = kind + " " + version + ": not enough free space (" + (destDir.getUsableSpace() / 1000000) + " MB)";
                blockFile(retryKey, part, message, 3600000L);
                return null;
            }
            this.downloader.download(url, part, expectedSize);
            if (part.length() != expectedSize) {
                String message = kind + " " + version + ": size " + part.length() + " != " + expectedSize;
                blockFile(retryKey, part, message, 3600000L);
                return null;
            }
            // The computed checksum is compared exactly with the manifest string, so both must use
            // the same letter case.
            String checksum = ManifestUtils.checksum(part);
            if (!Intrinsics.areEqual(checksum, sha256)) {
                String message = kind + " " + version + ": checksum mismatch (" + checksum + "), not used";
                blockFile(retryKey, part, message, 3600000L);
                return null;
            }
            boolean usable = false;
            try {
                // A check that throws leaves usable false, so the part is deleted and blocked for
                // an hour just like a false result.
                usable = ((Boolean) check.invoke(entry, part)).booleanValue();
            } catch (Throwable ex) {
                this.logger.invoke("[MOD] " + kind + " " + version + ": check failed (" + ex.getMessage() + ")");
            }
            if (!usable) {
                String message = kind + " " + version + ": not usable by this app, not used";
                blockFile(retryKey, part, message, 3600000L);
                return null;
            }
            // Any existing file with the target name is removed first, because File.renameTo can
            // fail when the destination exists.
            target.delete();
            if (part.renameTo(target)) {
                InstalledItem installedItem = new InstalledItem(entry.kind, version, sha256, target, release);
                // If writeState fails, the renamed target is on disk but not recorded, so it is
                // deleted and the key blocked for five minutes.
                if (writeState(installedItem)) {
                    this.retryUntil.remove(retryKey);
                    this.logger.invoke("[MOD] " + kind + " " + version + " (" + StringsKt.take(sha256, 8) + ") installed, release " + release);
                    return installedItem;
                }
                String message = kind + " " + version + ": could not record it as current";
                blockFile(retryKey, target, message, 300000L);
                return null;
            }
            String message = kind + " " + version + ": could not move the file into place";
            blockFile(retryKey, part, message, 300000L);
            return null;
        } catch (Throwable th) {
            // Any throw, whether from the downloader, the cleanup or the file checks, deletes the
            // part and blocks the key for five minutes.
            blockFile(retryKey, part, kind + " " + version + ": download failed (" + th.getMessage() + "), retry in 5 min", 300000L);
            return null;
        }
    }

    /**
     * Maps each kind recorded in the state file to its current payload; empty if the file
     * cannot be read.
     */
    public final Map readState() {
        Map map;
        try {
            // Each top-level key is a kind; keys for which ActionFunction yields null are dropped
            // and the remaining pairs form the map.
            JSONObject state = new JSONObject(FilesKt.readText(this.stateFile, Charsets.UTF_8));
            Iterator keys = state.keys();
            map = MapsKt.toMap(SequencesKt.mapNotNull(SequencesKt.asSequence(keys), new ActionFunction(0, state, this)));
        } catch (Exception e) {
            map = MapsKt.emptyMap();
        }
        return map;
    }

    /**
     * Records the payload as current for its kind: writes a temporary file and renames it over
     * the state file.
     */
    public final synchronized boolean writeState(InstalledItem installedItem) {
        JSONObject state;
        try {
            try {
                // An unreadable state file starts a fresh object, so the next write records only
                // this kind.
                state = new JSONObject(FilesKt.readText(this.stateFile, Charsets.UTF_8));
            } catch (Exception e) {
                state = new JSONObject();
            }
            // Only the file name is stored, not the path, and the kind's previous entry is
            // replaced whole.
            state.put(installedItem.kind, new JSONObject().put("version", installedItem.version).put("sha256", installedItem.sha256).put("file", installedItem.file.getName()).put("release", installedItem.release));
            File file = new File(this.moderationDir, "state.json.tmp");
            String text = state.toString();
            FilesKt.writeText(file, text, Charsets.UTF_8);
            // Writing state.json.tmp and then renaming it means readers see the old or the new
            // complete file rather than a partly written one.
            if (file.renameTo(this.stateFile)) {
                return true;
            }
            file.delete();
            return false;
        } catch (Throwable th) {
            // rethrow passes a checked exception, such as an IOException from writeText, to the
            // caller unchanged.
            throw rethrow(th);
        }
    }

    /**
     * Brings the installed set in line with the manifest: downloads what is missing or has another
     * sha256, skips payloads that need a newer app or are wifi-only while not on wifi, and only
     * updates the recorded version and release when the content is unchanged.
     *
     * A payload that cannot be fetched now is retried in 5 minutes.
     * A payload that arrived but has the wrong size or checksum, or is not usable by this app,
     * is blocked for an hour.
     */
    public final List sync(Manifest manifest, boolean isOnWifi, PayloadCheck check) {
        String release = manifest.release;
        // A run already in progress makes this call return an empty list at once.
        if (!syncing.compareAndSet(false, true)) return EmptyList.INSTANCE;
        ArrayList result = new ArrayList();
        try {
            this.moderationDir.mkdirs();
            // Items are handled one at a time in the order given by ItemComparator, with no
            // parallel downloads.
            Iterator it = ((List) CollectionsKt.sortedWith(manifest.items.values(), new ItemComparator(1))).iterator();
            while (it.hasNext()) {
                RemoteItem entry = (RemoteItem) it.next();
                String kind = entry.kind;
                String version = entry.version;
                String minAppVersion = entry.minAppVersion;
                String sha256 = entry.sha256;
                // State is reread for every item so that writes made for earlier items are seen.
                InstalledItem installedItem = (InstalledItem) readState().get(kind);
                // Same sha256 means the content is already installed: nothing is downloaded and
                // only a changed version or release is rewritten with the existing file.
                if (installedItem != null && installedItem.sha256.equals(sha256)) {
                    if (!installedItem.version.equals(version) || !installedItem.release.equals(release)) {
                        String installedKind = installedItem.kind;
                        File file = installedItem.file;
                        writeState(new InstalledItem(installedKind, version, sha256, file, release));
                    }
                } else {
                    // Skipping an incompatible item sets no retry deadline, so the message is
                    // logged again on each run.
                    if (!ManifestUtils.isCompatible(appVersion, minAppVersion)) {
                        this.logger.invoke("[MOD] " + kind + " " + version + ": needs app " + minAppVersion + " (this is " + appVersion + "), skipped");
                    } else if (!entry.wifiOnly || isOnWifi) {
                        String retryKey = kind + "|" + sha256;
                        Long until = (Long) this.retryUntil.get(retryKey);
                        // At or after the deadline the key is tried again; an expired entry stays
                        // in retryUntil until a success removes it or a failure overwrites it.
                        if (until == null || ((Number) this.clock.invoke()).longValue() >= until.longValue()) {
                            // installedItem, which may hold an older sha256, is passed so that its
                            // file survives the directory cleanup.
                            InstalledItem installed = downloadEntry(entry, release, installedItem, check);
                            if (installed != null) {
                                // Only fresh installs are returned; the version-only updates above
                                // are not, so callers are handed new content only.
                                result.add(installed);
                            }
                        }
                    }
                }
            }
            syncing.set(false);
            return result;
        } catch (Throwable th) {
            // Cleared on the throwing path too, so a failed run does not block later calls.
            syncing.set(false);
            throw th;
        }
    }

    private static boolean isDirectChild(File parent, File child) {
        try {
            // Canonical paths resolve .. and symbolic links, so the comparison uses the real
            // locations.
            File canonicalParent = child.getCanonicalFile().getParentFile();
            return canonicalParent != null && canonicalParent.equals(parent.getCanonicalFile());
        } catch (java.io.IOException e) {
            // A path that cannot be resolved counts as not being a direct child.
            return false;
        }
    }

    /**
     * The unchecked generic cast lets any Throwable be thrown without a throws clause; the return
     * type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
