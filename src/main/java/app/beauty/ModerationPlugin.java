package app.beauty;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.util.HashMap;

import app.sessions.SwitchLambda;

/**
 * Serves attach and detach on the renvevex/moderation channel. It keeps at most one FrameSampler
 * per track id in processors.
 */
public final class ModerationPlugin implements X6.b_2, b7.p_2, b7.i {
    public final FlutterWebRTCPlugin plugin;
    public final Handler mainHandler;
    /**
     * processors is guarded by its own monitor, and every access in this class synchronizes on it.
     */
    public final HashMap processors;

    public b7.r_2 methodChannel;
    public b7.j_2 eventChannel;

    /**
     * volatile so that a sink set or cleared by channel callbacks is seen by other threads.
     */
    public volatile b7.h_2 eventSink;

    public ModerationPlugin(FlutterWebRTCPlugin plugin) {
        this.plugin = plugin;
        // Retries of startSampler are posted to the main looper.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.processors = new HashMap();
    }

    @Override
    public final void onAttachedToEngine(X6.a_2 binding) {
        b7.f_2 messenger = binding.c;
        b7.r_2 methodChannel = new b7.r_2(messenger, "renvevex/moderation");
        methodChannel.b(this);
        this.methodChannel = methodChannel;
        b7.j_2 eventChannel = new b7.j_2(messenger, "renvevex/moderation_frames");
        eventChannel.a(this);
        this.eventChannel = eventChannel;
    }

    @Override
    public final void onDetachedFromEngine(X6.a_2 binding) {
        b7.r_2 channel = this.methodChannel;
        if (channel != null) {
            channel.b(null);
        }
        this.methodChannel = null;
        b7.j_2 events = this.eventChannel;
        if (events != null) {
            events.a(null);
        }
        this.eventChannel = null;
        synchronized (this.processors) {
            this.processors.clear();
        }
        this.eventSink = null;
    }

    @Override
    public final void onListen(Object args, b7.g_2 eventSink) {
        this.eventSink = (b7.h_2) eventSink;
    }

    @Override
    public final void onCancel(Object args) {
        this.eventSink = null;
    }

    @Override
    public final void onMethodCall(b7.o_2 call, b7.q result) {
        String method = call.a;
        if (Q7.j_2.a(method, "attach")) {
            String argument = (String) call.a("trackId");
            String trackId = argument == null ? "" : argument;
            Number number = (Number) call.a("intervalMs");
            // A missing intervalMs defaults to 2000 ms, and a missing trackId becomes an empty
            // string.
            long intervalMs = number != null ? number.longValue() : 2000L;
            if (X7.j_2.x(trackId)) {
                ((ResultWrapper) result).success(Boolean.FALSE);
                return;
            }
            // Allows 8 delayed retries for a track that is not registered yet.
            startSampler(trackId, intervalMs, (ResultWrapper) result, 8);
            return;
        }
        if (Q7.j_2.a(method, "detach")) {
            String argument = (String) call.a("trackId");
            String trackId = argument == null ? "" : argument;
            FrameSampler processor;
            synchronized (this.processors) {
                // The entry is removed under the lock, and removeProcessor runs outside it. Detach
                // answers true even for an unknown id or when removal from the track throws.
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
            ((ResultWrapper) result).success(Boolean.TRUE);
            return;
        }
        ((ResultWrapper) result).notImplemented();
    }

    public final void startSampler(String trackId, long intervalMs, ResultWrapper result, int attemptsLeft) {
        boolean alreadyAttached;
        synchronized (this.processors) {
            alreadyAttached = this.processors.containsKey(trackId);
        }
        // An already attached id answers true without adding a second sampler.
        if (alreadyAttached) {
            result.success(Boolean.TRUE);
            return;
        }
        LocalVideoTrack track = findVideoTrack(trackId);
        if (track == null) {
            if (attemptsLeft > 0) {
                // The same result object is carried through the retries and answered exactly once,
                // by the attempt that finishes.
                this.mainHandler.postDelayed(new DelayedTask(this, trackId, intervalMs, result, attemptsLeft), 150L);
                return;
            } else {
                Log.w("ModerationSampler", "track " + trackId + " never resolved; moderation off");
                result.success(Boolean.FALSE);
                return;
            }
        }
        FrameSampler processor = new FrameSampler(intervalMs, new SwitchLambda(this, 3));
        try {
            // The sampler is added to the track before it is recorded, so a failed add leaves no
            // entry in processors.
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
        // Falls back to the shared singleton when the plugin is null. A non-video track or any
        // exception from the lookup counts as not found.
        FlutterWebRTCPlugin p = this.plugin;
        if (p == null) {
            p = FlutterWebRTCPlugin.sharedSingleton;
        }
        try {
            LocalTrack local = p != null ? p.getLocalTrack(trackId) : null;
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
