package app.download;

import B7.o_2;

import C7.w_2;

import N7.k_2;

import P7.l_2;
import P7.p_2;

import app.common.Failures;
import app.common.ManifestUtils;

import V3.K_2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.internal.measurement.b0;
import com.google.android.gms.internal.measurement.o0_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t.n0_2;
import t.t0;

import u1.q;

/**
 * The kind field selects the job run by run(), and payload, target and flag are cast per kind.
 * Kind 0 syncs moderation payloads, 1 sets analytics collection, 2 is the camera request, and any
 * other value configures the notification delegate.
 */
public final class ModerationTask implements Runnable {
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
        int which = this.kind;
        int trusted = 0;
        String url = null;
        switch (which) {
            case 0:
                String manifestUrl = (String) this.payload;
                ModerationStore moderationStore = (ModerationStore) this.target;
                boolean onWifi = this.flag;
                try {
                    // The temp file is deleted in the finally block whether parsing, handlers or
                    // sync fail.
                    File tempFile = File.createTempFile("manifest", ".json");
                    try {
                        Downloader downloader = Downloader.INSTANCE;
                        if (manifestUrl != null) {
                            // A null URL, or one for which X7.j_2.x returns true, falls back to
                            // the default manifest.
                            if (!X7.j_2.x(manifestUrl)) url = manifestUrl;
                            if (url == null) url = "https://storage.example/app-packaage/moderation/manifest.json";
                        } else url = "https://storage.example/app-packaage/moderation/manifest.json";
                        // The manifest is fetched with 262144 (256 KiB) as its expected size.
                        downloader.download(url, tempFile, 262144L);
                        X7.h_2 pattern = ModerationStore.SHA256_PATTERN;
                        Manifest manifest = ManifestUtils.parseManifest(k_2.d(tempFile));
                        if (manifest == null) {
                            Log.w("MODERATION", "[MOD] not a manifest, ignored");
                        } else {
                            HashMap copyHandlers;
                            // Snapshot taken under the lock register() uses, so the loops below
                            // see one fixed set of handlers.
                            synchronized (ModerationRegistry.INSTANCE) {
                                copyHandlers = new HashMap(ModerationRegistry.handlers);
                            }
                            // kinds with a handler are passed to it instead of being installed
                            Iterable values = manifest.items.values();
                            ArrayList handled = new ArrayList();
                            for (Object obj : values) {
                                if (copyHandlers.containsKey(((RemoteItem) obj).kind)) {
                                    handled.add(obj);
                                }
                            }
                            Iterator it = handled.iterator();
                            while (it.hasNext()) {
                                RemoteItem remoteItem = (RemoteItem) it.next();
                                Object outcome;
                                try {
                                    ((p_2) w_2.b(copyHandlers, remoteItem.kind)).invoke(remoteItem, manifest.release);
                                    outcome = o_2.a;
                                } catch (Throwable ex) {
                                    outcome = Failures.createFailure(ex);
                                }
                                Throwable error = B7.i.a(outcome);
                                if (error != null) {
                                    Log.e("MODERATION", "[MOD] " + remoteItem.kind + ": handler failed", error);
                                }
                            }
                            Map items = manifest.items;
                            // Handled kinds are left out so sync never downloads them, and
                            // LinkedHashMap keeps the manifest's order.
                            Map remaining = new LinkedHashMap();
                            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                                if (!copyHandlers.containsKey((String) entry.getKey())) {
                                    remaining.put(entry.getKey(), entry.getValue());
                                }
                            }
                            String release = manifest.release;
                            // Only payloads newly installed by this run reach a switcher.
                            for (InstalledItem installedItem : (List<InstalledItem>) moderationStore.sync(new Manifest(release, remaining), onWifi, new G7.b_2(4))) {
                                l_2 switcher;
                                synchronized (ModerationRegistry.INSTANCE) {
                                    switcher = (l_2) ModerationRegistry.switchers.get(installedItem.kind);
                                }
                                // A kind without a switcher stays installed and recorded but is
                                // not activated now.
                                if (switcher == null) continue;
                                Object outcome;
                                try {
                                    switcher.a(installedItem);
                                    outcome = o_2.a;
                                } catch (Throwable ex) {
                                    outcome = Failures.createFailure(ex);
                                }
                                Throwable error = B7.i.a(outcome);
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
                        // The registry flag is cleared on failure as well, so the next refresh can
                        // start a sync.
                        ModerationRegistry.syncing.set(false);
                    }
                }
                ModerationRegistry.syncing.set(false);
                break;
            case 1:
                h7.i analyticsPlugin = (h7.i) this.payload;
                boolean collectionEnabled = this.flag;
                h4.i completionSource = (h4.i) this.target;
                try {
                    FirebaseAnalytics firebaseAnalytics = analyticsPlugin.a;
                    if (firebaseAnalytics == null) {
                        Q7.j_2.j("analytics");
                        // Whatever is thrown when analytics is unset is caught below and handed to
                        // completionSource.
                        throw null;
                    }
                    o0_2 measurement = firebaseAnalytics.a;
                    measurement.getClass();
                    measurement.a(new b0(measurement, Boolean.valueOf(collectionEnabled)));
                    // completionSource is always settled, with null on success or the exception.
                    completionSource.b(null);
                    break;
                } catch (Exception e) {
                    completionSource.a(e);
                    break;
                }
            case 2:
                t0 control = (t0) this.payload;
                boolean requested = this.flag;
                j0.i completer = (j0.i) this.target;
                // The previous listener is removed before a new one replaces it in control.w.
                control.a.B(control.w);
                // The requested value is stored even when the camera is inactive.
                control.v = requested;
                if (!control.d) {
                    completer.d(new A.o_2("Camera is not active."));
                    break;
                } else {
                    long sequenceId = control.a.F();
                    n0_2 listener = control.w = new n0_2(control, sequenceId, completer);
                    control.a.r(listener);
                    break;
                }
            default:
                Context context = (Context) this.payload;
                boolean enableDelegate = this.flag;
                h4.i delegateSource = (h4.i) this.target;
                try {
                    // The delegate is changed only when the caller has the app's own uid. Any
                    // other caller is logged and nothing is changed.
                    if (Binder.getCallingUid() == context.getApplicationInfo().uid) trusted = 1;
                    if (trusted == 0) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                    } else {
                        SharedPreferences.Editor edit = K_2.a(context).edit();
                        edit.putBoolean("proxy_notification_initialized", true);
                        edit.apply();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                        if (enableDelegate) {
                            q.k(notificationManager);
                        } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                            q.q(notificationManager);
                        }
                    }
                } finally {
                    // delegateSource is completed with null in every case, including refusal and
                    // exceptions.
                    delegateSource.d(null);
                }
                break;
        }
    }

    /**
     * Builds the kind-0 manifest sync task.
     */
    public ModerationTask(String manifestUrl, ModerationStore store, boolean onWifi) {
        this.kind = 0;
        this.payload = manifestUrl;
        this.target = store;
        this.flag = onWifi;
    }
}
