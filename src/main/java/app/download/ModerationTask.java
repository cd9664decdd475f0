/*
 * Runnable that, for kind 0, downloads the moderation manifest to a temporary file and parses it.
 * Items whose kind has a handler in ModerationRegistry go to that handler; the rest go to
 * ModerationStore.sync under the same release. Each payload that the sync run newly installs is
 * passed to its kind's registered switcher. Handler and switcher errors are logged per item and do
 * not stop the other items, while any other failure is logged as a warning. The temporary file is
 * deleted and ModerationRegistry.syncing is cleared whether the run succeeds or fails.
 */
package app.download;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import app.common.ManifestUtils;

import kotlin.Result;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kind field selects the job run by run(), and payload, target and flag are cast per kind.
 * Kind 0 syncs moderation payloads; any other kind does nothing.
 */
public final class ModerationTask implements Runnable {
    /**
     * Selects the job in run; only 0 has one, and the three-argument constructor sets it.
     */
    public final int kind;
    public final Object payload;
    public final boolean flag;
    public final Object target;

    public ModerationTask(int kind, Object payload, Object target, boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final void run() {
        String url = null;
        switch (kind) {
            case 0:
                String manifestUrl = (String) this.payload;
                ModerationStore store = (ModerationStore) this.target;
                boolean onWifi = this.flag;
                try {
                    // A fresh temporary file each run; the finally below deletes it even when
                    // parsing or sync throws.
                    File tempFile = File.createTempFile("manifest", ".json");
                    try {
                        Downloader downloader = Downloader.INSTANCE;
                        if (manifestUrl != null) {
                            // A null or blank URL falls back to the default manifest.
                            if (!StringsKt.isBlank(manifestUrl)) url = manifestUrl;
                            if (url == null) url = "https://storage.example/app-packaage/moderation/manifest.json";
                        } else url = "https://storage.example/app-packaage/moderation/manifest.json";
                        downloader.download(url, tempFile, 262144L);
                        Manifest manifest = ManifestUtils.parseManifest(FilesKt.readText(tempFile, Charsets.UTF_8));
                        // A null from parseManifest ends the run with a warning, and nothing is
                        // handled or installed.
                        if (manifest == null) {
                            Log.w("MODERATION", "[MOD] not a manifest, ignored");
                        } else {
                            HashMap handlers;
                            synchronized (ModerationRegistry.INSTANCE) {
                                // Copied under the registry lock so that handlers registered
                                // meanwhile cannot change the map being iterated.
                                handlers = new HashMap(ModerationRegistry.handlers);
                            }
                            // kinds with a handler are passed to it instead of being installed
                            Iterable values = manifest.items.values();
                            ArrayList handled = new ArrayList();
                            for (Object obj : values) {
                                if (handlers.containsKey(((RemoteItem) obj).kind)) {
                                    handled.add(obj);
                                }
                            }
                            Iterator it = handled.iterator();
                            while (it.hasNext()) {
                                RemoteItem remoteItem = (RemoteItem) it.next();
                                Object outcome;
                                try {
                                    ((Function2) MapsKt.getValue(handlers, remoteItem.kind)).invoke(remoteItem, manifest.release);
                                    outcome = Unit.INSTANCE;
                                } catch (Throwable ex) {
                                    outcome = ResultKt.createFailure(ex);
                                }
                                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                                if (error != null) {
                                    Log.e("MODERATION", "[MOD] " + remoteItem.kind + ": handler failed", error);
                                }
                            }
                            Map items = manifest.items;
                            // LinkedHashMap keeps the manifest's entry order, although sync sorts
                            // the items itself.
                            Map remaining = new LinkedHashMap();
                            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                                if (!handlers.containsKey((String) entry.getKey())) {
                                    remaining.put(entry.getKey(), entry.getValue());
                                }
                            }
                            String release = manifest.release;
                            // Only items without a handler reach sync; PayloadCheck(4) decides
                            // whether each downloaded file is usable.
                            for (InstalledItem installedItem : (List<InstalledItem>) store.sync(new Manifest(release, remaining), onWifi, new PayloadCheck(4))) {
                                Function1 switcher;
                                synchronized (ModerationRegistry.INSTANCE) {
                                    // Looked up per item under the lock; a kind with no switcher
                                    // is installed but not activated here, and register replays
                                    // its recorded payload later when a store is set.
                                    switcher = (Function1) ModerationRegistry.switchers.get(installedItem.kind);
                                }
                                if (switcher == null) continue;
                                Object outcome;
                                try {
                                    switcher.invoke(installedItem);
                                    outcome = Unit.INSTANCE;
                                } catch (Throwable ex) {
                                    outcome = ResultKt.createFailure(ex);
                                }
                                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                                if (error != null) {
                                    Log.e("MODERATION", "[MOD] " + installedItem.kind + ": switch failed", error);
                                }
                            }
                        }
                    } finally {
                        tempFile.delete();
                    }
                } catch (Throwable e) {
                    try {
                        Log.w("MODERATION", "[MOD] manifest sync failed (will retry on the next app details refresh): " + e.getMessage());
                    } finally {
                        ModerationRegistry.syncing.set(false);
                    }
                }
                // Also reached after the catch, so the flag ends false on every path.
                ModerationRegistry.syncing.set(false);
                break;
        }
    }

    /**
     * Builds a kind-0 task; a null or blank manifestUrl makes run use the default manifest URL.
     */
    public ModerationTask(String manifestUrl, ModerationStore store, boolean onWifi) {
        this.kind = 0;
        this.payload = manifestUrl;
        this.target = store;
        this.flag = onWifi;
    }
}
