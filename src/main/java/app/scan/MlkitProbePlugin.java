/*
 * Answers "attach" and "detach" calls from Flutter by wiring or unwiring a ProbeSession on a
 * WebRTC video track. A host track is found among local tracks and fed through FrameCopies; a user
 * track is found among remote tracks and fed through a sink. A missing track is retried on the
 * main looper every 150 ms until the retry count runs out. All sessions share one FrameStream and
 * one TextRecognizer, and each gets an EvidenceStore opened for its call id under the app files
 * directory. Engine detach tears down every session and then closes the shared scanner and text
 * models.
 */
package app.scan;

import app.beauty.BeautyInitTask;

import app.common.EvidenceBufferFilesKt;

import app.pii.PiiDetector;

import app.evidence.EvidenceStore;
import app.evidence.Side;

import framecopy.FrameCopies;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;
import com.google.mlkit.vision.barcode.BarcodeScanner;

/**
 * Flutter plugin on channel "renvevex/mlkit_probe" that hooks one frame-reading session onto each
 * video track id. Every access to sessions holds the map's own monitor.
 */
@SuppressWarnings("unchecked")
public final class MlkitProbePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine.
     */
    public MethodChannel channel;
    /**
     * Null before engine attach and after engine detach; attachTrack answers false while it is
     * null.
     */
    public Context appContext;
    public final FlutterWebRTCPlugin plugin;
    public final Handler mainHandler;
    /**
     * A single instance is given to every session, and it is closed only on engine detach.
     */
    public final FrameStream frameStream;
    public final TextRecognizer readers;
    /**
     * Keys are track ids and values are AttachedTrack entries; an entry exists only for a track
     * whose frame source was wired successfully.
     */
    public final HashMap sessions;

    /**
     * The plugin may be null; every WebRTC lookup then falls back to
     * FlutterWebRTCPlugin.sharedSingleton.
     */
    public MlkitProbePlugin(FlutterWebRTCPlugin plugin) {
        this.plugin = plugin;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.frameStream = new FrameStream();
        this.readers = new TextRecognizer(TextRecognizer.EMPTY_RESULT);
        this.sessions = new HashMap();
    }

    // Treat a second attach of the same track as an idempotent ACK (success).
    public final void attachTrack(String trackId, Side side, String callId, MethodChannel.Result result, int retries) {
        synchronized (this.sessions) {
            if (this.sessions.containsKey(trackId)) {
                result.success(Boolean.TRUE);
                return;
            }
        }
        Context context = this.appContext;
        // Without a context there is nowhere to open the evidence store, so the call fails at once
        // with no retry.
        if (context == null) {
            result.success(Boolean.FALSE);
            return;
        }

        // two sources: user = remote track, host = local track
        VideoTrack remoteTrack = null;
        boolean hasLocalTrack;
        // For a host, the local track is looked up only to test that it exists; a lookup that
        // throws counts as not found.
        if (side == Side.HOST) {
            LocalVideoTrack localVideoTrack;
            try {
                FlutterWebRTCPlugin webrtc = this.plugin;
                if (webrtc == null) {
                    webrtc = FlutterWebRTCPlugin.sharedSingleton;
                }
                LocalTrack localTrack;
                if (webrtc != null) {
                    localTrack = webrtc.getLocalTrack(trackId);
                } else {
                    localTrack = null;
                }
                if (localTrack instanceof LocalVideoTrack) {
                    localVideoTrack = (LocalVideoTrack) localTrack;
                } else {
                    localVideoTrack = null;
                }
            } catch (Throwable e) {
                localVideoTrack = null;
            }
            hasLocalTrack = localVideoTrack != null;
        } else {
            hasLocalTrack = false;
        }
        if (side == Side.USER) {
            // findRemoteVideoTrack already turns every failure into null, so no try is needed
            // here.
            remoteTrack = this.findRemoteVideoTrack(trackId);
        }

        if (!hasLocalTrack && remoteTrack == null) {
            // track not available yet: retry later while attempts remain
            if (retries > 0) {
                // The same result object travels with the posted task, so this call returns
                // without answering it. From onMethodCall the count starts at 8, which gives a
                // wait of about 1.2 s in 150 ms steps.
                this.mainHandler.postDelayed(new BeautyInitTask(this, trackId, side, callId, result, retries), 150L);
            } else {
                result.success(Boolean.FALSE);
            }
            return;
        }

        File filesDir = context.getFilesDir();
        // The store is opened per call id, so sessions that share a callId also share a location
        // under filesDir.
        EvidenceStore store = EvidenceBufferFilesKt.openEvidenceStore(filesDir, callId);
        ProbeSession session = new ProbeSession(side, this.frameStream, this.readers, store);

        try {
            if (side == Side.HOST) {
                FlutterWebRTCPlugin webrtc = this.plugin;
                // A false return is turned into an exception so that both kinds of failure reach
                // the same cleanup in the catch.
                if (!FrameCopies.attach(webrtc == null ? FlutterWebRTCPlugin.sharedSingleton : webrtc, trackId, session.copyConsumer)) {
                    throw new IllegalStateException("host track " + trackId + " not found");
                }
            } else {
                // This is not null here: hasLocalTrack can be true only for HOST, so a non-host
                // side reaches this line only when the remote lookup succeeded.
                remoteTrack.addSink(session.sink);
            }
        } catch (Throwable t) {
            Log.e("MLKIT", "[MLKIT] " + side.name() + " attach failed", t);
            // A failed session is stopped and its executor shut down, and it is never put into the
            // map.
            session.stopped = true;
            session.executor.shutdown();
            result.success(Boolean.FALSE);
            return;
        }

        synchronized (this.sessions) {
            // The track is recorded only after its frame source is wired.
            this.sessions.put(trackId, new AttachedTrack(session, side));
        }
        result.success(Boolean.TRUE);
    }

    public final void detachTrack(String trackId) {
        AttachedTrack attached;

        synchronized (this.sessions) {
            // The entry is removed under the lock and torn down outside it; an unknown id does
            // nothing.
            attached = (AttachedTrack) this.sessions.remove(trackId);
        }
        if (attached != null) {
            ProbeSession session = attached.session;
            // The session is marked stopped before its frame source is unhooked, so frames that
            // arrive during unhooking can be skipped.
            session.stopped = true;
            session.executor.shutdown();
            try {
                if (attached.side == Side.HOST) {
                    FrameCopies.detach(trackId, attached.session.copyConsumer);
                } else {
                    // The remote track is looked up again by id; if it is already gone, no sink
                    // removal is attempted.
                    VideoTrack track = this.findRemoteVideoTrack(trackId);
                    if (track != null) {
                        track.removeSink(attached.session.sink);
                    }
                }
            } catch (Throwable t) {
                // Failures while unhooking are only logged; the session is already out of the map
                // and stopped.
                Log.w("MLKIT", "detach failed", t);
            }
        }
    }

    /**
     * Returns null when there is no plugin, the id is unknown, the track is not video, or the
     * lookup throws.
     */
    public final VideoTrack findRemoteVideoTrack(String trackId) {
        VideoTrack track;
        try {
            FlutterWebRTCPlugin webrtc = this.plugin;
            if (webrtc == null) {
                webrtc = FlutterWebRTCPlugin.sharedSingleton;
            }
            MediaStreamTrack remoteTrack;
            if (webrtc != null) {
                remoteTrack = webrtc.getRemoteTrack(trackId);
            } else {
                remoteTrack = null;
            }
            if (remoteTrack instanceof VideoTrack) {
                track = (VideoTrack) remoteTrack;
            } else {
                track = null;
            }
        } catch (Throwable e) {
            track = null;
        }
        return track;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        this.appContext = context;
        MethodChannel ch = new MethodChannel(binding.getBinaryMessenger(), "renvevex/mlkit_probe");
        ch.setMethodCallHandler(this);
        this.channel = ch;
        // PiiDetector is initialised with the application context each time the plugin attaches to
        // an engine.
        PiiDetector.INSTANCE.init(context);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel ch = this.channel;
        if (ch != null) {
            ch.setMethodCallHandler(null);
        }
        this.channel = null;

        List ids;
        synchronized (this.sessions) {
            Set keys = this.sessions.keySet();
            // The ids are copied under the lock because detachTrack takes the same lock and
            // removes entries while this loop runs.
            ids = CollectionsKt.toList(keys);
        }

        for (String id : (List<String>) ids) {
            this.detachTrack(id);
        }

        FrameStream stream = this.frameStream;
        // Once closed is set, start returns a closed event instead of building a new scanner after
        // this one is released.
        stream.closed = true;
        try {
            BarcodeScanner scanner = stream.scanner;
            if (scanner != null) {
                scanner.close();
            }
        } catch (Throwable ignored) {
        }
        // The reference is cleared even when close throws.
        stream.scanner = null;

        ModelSlot[] slots = new ModelSlot[2];
        TextRecognizer readers = this.readers;
        // The readers are marked closed before their models are released.
        readers.closed = true;
        slots[0] = readers.latinSlot;
        slots[1] = readers.devanagariSlot;
        // Each model is closed in its own try, so one failing close does not keep the other open,
        // and the slot is cleared either way.
        for (ModelSlot slot : (List<ModelSlot>) ArraysKt.asList(slots)) {
            try {
                com.google.mlkit.vision.text.TextRecognizer model = slot.model;
                if (model != null) {
                    model.close();
                }
            } catch (Throwable ignored) {
            }
            slot.model = null;
        }

        this.appContext = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if ("attach".equals(method)) {
            String trackIdArg = (String) call.argument("trackId");
            // A missing trackId or callId becomes "" and then fails the blank check, which answers
            // false.
            String trackId = trackIdArg != null ? trackIdArg : "";

            Side side;
            try {
                String sideName = (String) call.argument("side");
                // A missing side defaults to HOST; an unknown name makes valueOf throw, which also
                // falls back to HOST.
                side = Side.valueOf(sideName != null ? sideName : "HOST");
            } catch (Throwable e) {
                side = Side.HOST;
            }

            String callIdArg = (String) call.argument("callId");
            String callId = callIdArg != null ? callIdArg : "";

            if (!StringsKt.isBlank(trackId) && !StringsKt.isBlank(callId)) {
                this.attachTrack(trackId, side, callId, result, 8);
                return;
            }

            result.success(Boolean.FALSE);
            return;
        }
        if ("detach".equals(method)) {
            String trackIdArg = (String) call.argument("trackId");
            // Detach always answers TRUE, even when no session exists for the id.
            this.detachTrack(trackIdArg != null ? trackIdArg : "");
            result.success(Boolean.TRUE);
            return;
        }
        result.notImplemented();
    }
}
