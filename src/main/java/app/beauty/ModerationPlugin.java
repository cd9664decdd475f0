/*
 * Flutter plugin that, on attach, resolves a local WebRTC video track by id and installs a
 * FrameSampler on it, and on detach takes the sampler off again. Lookups go through the
 * FlutterWebRTCPlugin given to the constructor or its shared singleton. A track that does not
 * resolve is retried on the main thread every 150 ms through DelayedTask. The processors map is
 * read and written only inside synchronized blocks on itself. The channels exist between
 * onAttachedToEngine and onDetachedFromEngine, and the event sink between onListen and onCancel or
 * engine detach.
 */
package app.beauty;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.sessions.SwitchLambda;

/**
 * Serves attach and detach on the renvevex/moderation channel. It keeps at most one FrameSampler
 * per track id in processors.
 */
public final class ModerationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public final FlutterWebRTCPlugin plugin;
    /**
     * Main-looper handler on which DelayedTask retries are posted.
     */
    public final Handler mainHandler;
    /**
     * Maps a track id to its FrameSampler. An entry is put only after addProcessor succeeded.
     */
    public final HashMap processors;

    public MethodChannel methodChannel;
    public EventChannel eventChannel;

    /**
     * Volatile, so a write by onListen, onCancel or engine detach is seen by any thread that reads
     * it afterwards.
     */
    public volatile EventChannel.EventSink eventSink;

    public ModerationPlugin(FlutterWebRTCPlugin plugin) {
        this.plugin = plugin;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.processors = new HashMap();
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        MethodChannel methodChannel = new MethodChannel(messenger, "renvevex/moderation");
        methodChannel.setMethodCallHandler(this);
        this.methodChannel = methodChannel;
        EventChannel eventChannel = new EventChannel(messenger, "renvevex/moderation_frames");
        eventChannel.setStreamHandler(this);
        this.eventChannel = eventChannel;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel channel = this.methodChannel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        this.methodChannel = null;
        EventChannel events = this.eventChannel;
        if (events != null) {
            events.setStreamHandler(null);
        }
        this.eventChannel = null;
        // The map lock is held for the whole teardown, so an attach that completes meanwhile waits
        // to add its entry until the samplers are removed and the map is cleared.
        synchronized (this.processors) {
            // Samplers come off their tracks too, so no frames reach them once detached.
            for (Object key : this.processors.keySet()) {
                try {
                    LocalVideoTrack track = findVideoTrack((String) key);
                    if (track != null) {
                        track.removeProcessor((FrameSampler) this.processors.get(key));
                    }
                } catch (Throwable t) {
                    Log.w("ModerationSampler", "removeProcessor failed", t);
                }
            }
            this.processors.clear();
        }
        this.eventSink = null;
    }

    @Override
    public final void onListen(Object args, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public final void onCancel(Object args) {
        this.eventSink = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, "attach")) {
            String argument = call.argument("trackId");
            // A missing trackId becomes an empty string and is answered false below. intervalMs is
            // read as a Number, so either an int or a long from Dart works, and it defaults to
            // 2000 ms.
            String trackId = argument == null ? "" : argument;
            Number number = call.argument("intervalMs");
            long intervalMs = number != null ? number.longValue() : 2000L;
            if (StringsKt.isBlank(trackId)) {
                result.success(Boolean.FALSE);
                return;
            }
            // The first call allows 8 retries. With 150 ms between them, a track that never
            // appears is given up after about 1.2 s.
            startSampler(trackId, intervalMs, result, 8);
            return;
        }
        if (Intrinsics.areEqual(method, "detach")) {
            String argument = call.argument("trackId");
            String trackId = argument == null ? "" : argument;
            FrameSampler processor;
            // The entry is removed under the lock, but the track is touched outside it. Detach
            // answers true even when no sampler was attached.
            synchronized (this.processors) {
                processor = (FrameSampler) this.processors.remove(trackId);
            }
            if (processor != null) {
                try {
                    LocalVideoTrack track = findVideoTrack(trackId);
                    if (track != null) {
                        track.removeProcessor(processor);
                    }
                } catch (Throwable t) {
                    Log.w("ModerationSampler", "removeProcessor failed", t);
                }
            }
            result.success(Boolean.TRUE);
            return;
        }
        result.notImplemented();
    }

    public final void startSampler(String trackId, long intervalMs, MethodChannel.Result result, int attemptsLeft) {
        boolean alreadyAttached;
        synchronized (this.processors) {
            alreadyAttached = this.processors.containsKey(trackId);
        }
        // A second attach for the same track answers true and keeps the existing sampler with its
        // original interval.
        if (alreadyAttached) {
            result.success(Boolean.TRUE);
            return;
        }
        LocalVideoTrack track = findVideoTrack(trackId);
        if (track == null) {
            if (attemptsLeft > 0) {
                // The pending result moves into the retry, so each attach chain replies once:
                // either from a later attempt or from the give-up branch below.
                this.mainHandler.postDelayed(new DelayedTask(this, trackId, intervalMs, result, attemptsLeft), 150L);
                return;
            } else {
                Log.w("ModerationSampler", "track " + trackId + " never resolved; moderation off");
                result.success(Boolean.FALSE);
                return;
            }
        }
        FrameSampler processor = new FrameSampler(intervalMs, new SwitchLambda(this, 3));
        // If addProcessor throws, the sampler is never recorded and the caller gets false.
        try {
            track.addProcessor(processor);
        } catch (Throwable t) {
            Log.w("ModerationSampler", "addProcessor failed", t);
            result.success(Boolean.FALSE);
            return;
        }
        synchronized (this.processors) {
            this.processors.put(trackId, processor);
        }
        Log.i("ModerationSampler", "moderation sampler attached to " + trackId + " (interval=" + intervalMs + "ms)");
        result.success(Boolean.TRUE);
    }

    public final LocalVideoTrack findVideoTrack(String trackId) {
        // The plugin passed to the constructor is used first; the shared singleton is the fallback
        // when it is null.
        FlutterWebRTCPlugin webRtcPlugin = this.plugin;
        if (webRtcPlugin == null) {
            webRtcPlugin = FlutterWebRTCPlugin.sharedSingleton;
        }
        try {
            LocalTrack local = webRtcPlugin != null ? webRtcPlugin.getLocalTrack(trackId) : null;
            // A track that exists but is not video, a missing plugin, or a lookup that throws all
            // yield null, which startSampler treats as not yet available.
            if (local instanceof LocalVideoTrack) {
                return (LocalVideoTrack) local;
            }
            return null;
        } catch (Throwable t) {
            Log.w("ModerationSampler", "getLocalTrack threw", t);
            return null;
        }
    }
}
