/*
 * Flutter method-channel handler that measures presence for one call at a time. "start" creates or
 * reuses a CallSession and starts a VoiceMeter on the WebRTC audio processing controller.
 * "attachCamera" hooks a FaceFrameAnalyzer onto a video track through FrameCopies, and "snapshot"
 * returns live totals as nested maps. "stop" and engine detach tear everything down and produce a
 * summary. Controller lookup and track attachment retry every 300 ms on the main-thread handler,
 * and each retry carries the session generation, so a stop or restart in between turns it into a
 * no-op.
 */
package app.presence;

import app.audio.TurnDispatcher;


import app.pii.ResultMapper;

import app.download.ActionFunction;

import framecopy.FrameCopier;
import framecopy.FrameCopies;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.audio.AudioProcessingController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class PresencePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Must match the channel name used on the Dart side, otherwise no call reaches onMethodCall.
     */
    private static final String CHANNEL = "renvevex/presence";
    public final FlutterWebRTCPlugin plugin;
    public final Handler handler;
    public MethodChannel channel;
    /**
     * At most one session is held. A start with a different callId stops and replaces it, while
     * the same callId reuses it, so its totals keep accumulating.
     */
    public CallSession session;
    /**
     * Built on the first successful attach and reused by later analyzers and sessions until engine
     * detach closes it.
     */
    public FaceDetector faceDetector;

    public PresencePlugin(FlutterWebRTCPlugin plugin) {
        this.plugin = plugin;
        Looper mainLooper = Looper.getMainLooper();
        // Main-looper handler that runs AttachRetryTask and VoiceRetryTask after their 300 ms
        // delays.
        this.handler = new Handler(mainLooper);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
        // A session still measuring is stopped so its analyzer and voice processor are released; a
        // stopped session is simply dropped.
        CallSession session = this.session;
        if (session != null && session.measuring) {
            stopSession(session, new ResultMapper(6));
        }
        this.session = null;
        try {
            FaceDetector detector = this.faceDetector;
            if (detector != null) detector.close();
        } catch (Throwable th) {
            // a failed close is ignored
        }
        this.faceDetector = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        CallSession current;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "attachCamera":
                String trackId = (String) call.argument("trackId");
                // A missing trackId becomes an empty string, which the blank check below rejects.
                String safeTrackId = trackId == null ? "" : trackId;
                current = this.session;
                if (StringsKt.isBlank(safeTrackId) || current == null || !current.measuring) {
                    result.success(false);
                    return;
                } else {
                    // Ten retries at 300 ms give up to eleven attempts over about three seconds.
                    // The result is answered by whichever attempt succeeds, or by the last one.
                    attachFace(current, safeTrackId, current.generation, result, 10);
                    return;
                }
            case "detachCamera":
                Object detachTrackId = call.argument("trackId");
                current = this.session;
                // Only the currently attached track is released. A stale or unknown id still gets
                // true, so detaching twice is harmless.
                if (current != null && Intrinsics.areEqual(current.attachedTrackId, detachTrackId)) {
                    releaseFace(current);
                }
                result.success(true);
                return;
            case "start":
                String raw = (String) call.argument("callId");
                // The id is trimmed, so "  " counts as empty and is refused with false.
                String callId = StringsKt.trim((CharSequence) (raw != null ? raw : "")).toString();
                if (callId.length() == 0) {
                    result.success(false);
                    return;
                }
                CallSession existing = this.session;
                // Switching to another call stops the previous session if it is still measuring
                // and forgets it, so snapshots never mix two calls.
                if (existing != null && !Intrinsics.areEqual(existing.callId, callId)) {
                    if (existing.measuring) {
                        stopSession(existing, new ResultMapper(7));
                    }
                    this.session = null;
                }
                CallSession toStart = this.session;
                if (toStart == null) {
                    toStart = new CallSession(callId);
                    this.session = toStart;
                }
                // A start while already measuring only replies true. Otherwise the generation is
                // bumped so that retries left from an earlier run fail their generation check, and
                // startedAt opens a new active interval.
                if (!toStart.measuring) {
                    toStart.measuring = true;
                    toStart.startedAt = SystemClock.elapsedRealtime();
                    toStart.generation++;
                    Log.i("PRESENCE", "started for call " + callId);
                    startVoice(toStart, toStart.generation, 10);
                }
                result.success(true);
                return;
            case "snapshot":
                CallSession session = this.session;
                // Null when nothing is being measured; a stopped session's final figures come only
                // through stop.
                result.success((session == null || !session.measuring) ? null : snapshotOf(session));
                return;
            case "stop":
                CallSession toStop = this.session;
                if (toStop == null || !toStop.measuring) {
                    result.success(null);
                    return;
                } else {
                    // The reply is left to the callback because the summary may only exist after
                    // the voice meter's executor has run.
                    stopSession(toStop, new ActionFunction(2, this, result));
                    return;
                }
            default:
                result.notImplemented();
                return;
        }
    }

    /**
     * Reuses or creates the shared detector, wraps it in a new analyzer and registers that
     * analyzer on the track. Each path either answers callback once or posts an AttachRetryTask
     * carrying the same callback.
     */
    public final void attachFace(CallSession session, String trackId, int generation, MethodChannel.Result callback, int retries) {
        // A stop or restart since the request has changed the generation, so a pending retry
        // answers false instead of attaching to a later run.
        if (!session.measuring || session.generation != generation) {
            callback.success(false);
            return;
        }
        // Asking for the track already in use succeeds without touching the running analyzer.
        if (Intrinsics.areEqual(session.attachedTrackId, trackId)) {
            callback.success(true);
            return;
        }
        // An analyzer on another track is released first, which adds its attached time to
        // cameraMs.
        releaseFace(session);
        FaceDetector detector = faceDetector;
        if (detector == null) {
            try {
                ExecutorService value = (ExecutorService) DetectorHolder.executor.getValue();
                // Detection runs on the lazily built shared executor from DetectorHolder. A
                // minimum face size of 0.1 is the face-to-image width ratio below which ML Kit
                // skips faces.
                detector = FaceDetection.getClient(new FaceDetectorOptions.Builder().setMinFaceSize(0.1f).setExecutor(value).build());
                this.faceDetector = detector;
            } catch (Throwable e) {
                Log.w("PRESENCE", "[FACE] detector unavailable; face not measured", e);
                detector = null;
            }
        }

        if (detector == null) {
            callback.success(false);
            return;
        }
        // The session's createdAt, not the attach time, is the base, so recorded face times count
        // from session creation.
        FaceFrameAnalyzer analyzer = new FaceFrameAnalyzer(detector, session.totals, session.createdAt);
        // reading the field initializes FrameCopier
        HashMap map = FrameCopier.copiers;
        // On success the session stores the analyzer, the track and the attach time, which
        // releaseFace and snapshotOf use to compute camera time.
        if (FrameCopies.attach(this.plugin, trackId, analyzer)) {
            session.faceAnalyzer = analyzer;
            session.attachedTrackId = trackId;
            session.attachedSince = SystemClock.elapsedRealtime();
            callback.success(true);
            return;
        }
        // A failed attach leaves the analyzer unused, so it is stopped and its executor shut down
        // before any retry builds a fresh one.
        analyzer.stopped = true;
        analyzer.executor.shutdown();
        if (retries > 0) {
            // Example: with retries 1 the task calls back with retries 0, and that attempt answers
            // false if the track still cannot be attached.
            handler.postDelayed(new AttachRetryTask(this, session, trackId, generation, callback, retries), 300L);
        } else {
            callback.success(false);
        }
    }

    /**
     * Static, so it needs only the session. Does nothing when no track is attached.
     */
    public static void releaseFace(CallSession session) {
        String trackId = session.attachedTrackId;
        if (trackId != null) {
            FaceFrameAnalyzer task = session.faceAnalyzer;
            session.attachedTrackId = null;
            session.faceAnalyzer = null;
            // Example: attached at 10000 ms and released at 25000 ms adds 15000 ms to cameraMs.
            session.cameraMs += SystemClock.elapsedRealtime() - session.attachedSince;
            if (task != null) {
                // reading the field initializes FrameCopier
                HashMap map = FrameCopier.copiers;
                FrameCopies.detach(trackId, task);
                // Marking the analyzer stopped makes want() refuse new frames before its executor
                // is shut down.
                task.stopped = true;
                task.executor.shutdown();
            }
        }
    }

    /**
     * Does nothing if the session has stopped, restarted or already has a meter, so duplicate
     * retries cannot create a second meter.
     */
    public final void startVoice(CallSession session, int generation, int retries) {
        if (session.measuring && session.generation == generation) {
            VoiceMeter voiceMeter = session.voiceMeter;
            if (voiceMeter == null) {
                AudioProcessingController apm = null;
                try {
                    FlutterWebRTCPlugin flutterWebRTCPlugin = this.plugin;
                    // Falls back to FlutterWebRTCPlugin.sharedSingleton when no plugin was given;
                    // a lookup that throws counts as unavailable.
                    if (flutterWebRTCPlugin == null) flutterWebRTCPlugin = FlutterWebRTCPlugin.sharedSingleton;
                    apm = flutterWebRTCPlugin != null ? flutterWebRTCPlugin.getAudioProcessingController() : null;
                } catch (Throwable th) {
                    // treated as an unavailable controller
                }
                // Without a controller the call retries every 300 ms with one fewer retry. From
                // start, ten retries give up after about three seconds with a warning.
                if (apm == null) {
                    if (retries > 0) {
                        long delayMs = 300;
                        VoiceRetryTask retryTask = new VoiceRetryTask(this, session, generation, retries);
                        this.handler.postDelayed(retryTask, delayMs);
                    } else {
                        Log.w("PRESENCE", "[VOICE] audio processing controller unavailable; voice not measured");
                    }
                    return;
                }
                try {
                    long mark = SystemClock.elapsedRealtime();
                    // The meter gets the session's age at this moment; e.g. created at 5000 and
                    // started at 8000 gives 3000.
                    VoiceMeter meter = new VoiceMeter(apm, mark - session.createdAt);
                    session.voiceMeter = meter;
                    // Set only after the meter is built, so a failed start leaves it unchanged.
                    session.voiceMeasured = true;
                } catch (Throwable error) {
                    Log.w("PRESENCE", "[VOICE] start failed; voice not measured", error);
                }
            }
        }
    }

    /**
     * Ends the current run and hands the summary map to callback, either at once or after the
     * voice meter's final task.
     */
    public final void stopSession(CallSession session, Function1 callback) {
        // Clearing measuring and bumping generation first turns any pending AttachRetryTask or
        // VoiceRetryTask into a no-op.
        session.measuring = false;
        session.generation++;
        // Adds this run to the active total; e.g. started at 20000 and stopped at 80000 adds 60000
        // ms.
        session.accumulatedMs += SystemClock.elapsedRealtime() - session.startedAt;
        releaseFace(session);
        VoiceMeter voiceMeter = session.voiceMeter;
        // The meter is taken off the session before its final read.
        session.voiceMeter = null;
        if (voiceMeter == null) {
            callback.invoke(PresencePlugin.snapshotOf(session));
        } else {
            TurnDispatcher turnDispatcher = new TurnDispatcher(this, session, callback, 1);
            // The processor is flagged stopped and removed from capture post-processing so no more
            // audio reaches it; a removal error is only logged.
            voiceMeter.processor.stopped = true;
            try {
                voiceMeter.controller.capturePostProcessing.removeProcessor(voiceMeter.processor);
            } catch (Throwable error) {
                Log.w("PRESENCE", "[VOICE] removeProcessor failed", error);
            }

            try {
                // A final VoiceProcessor is queued on the meter's own executor and reports through
                // turnDispatcher.
                VoiceProcessor task = new VoiceProcessor(0, voiceMeter, turnDispatcher);
                voiceMeter.executor.execute(task);
            } catch (RejectedExecutionException e) {
                // If the executor no longer accepts work, the dispatcher is completed with zero
                // turns, zero talk time and -1 for no first talk.
                turnDispatcher.complete(new VoiceSnapshot(0, 0L, -1L));
            }

            // Shutting down after queuing still lets the queued task run while refusing new ones.
            voiceMeter.executor.shutdown();
        }
    }

    /**
     * Builds the callId, activeSeconds, face and voice maps from session fields plus whatever run,
     * attachment and meter are live now, so it serves both live snapshots and final summaries.
     */
    public static Map snapshotOf(CallSession session) {
        long now = SystemClock.elapsedRealtime();
        // Example: accumulatedMs 60000 and a run started 2500 ms ago give activeMs 62500, reported
        // as 63 seconds.
        long activeMs = session.accumulatedMs + (session.measuring ? now - session.startedAt : 0L);
        long cameraMs = session.cameraMs + (session.attachedTrackId != null ? now - session.attachedSince : 0L);
        VoiceMeter voiceMeter = session.voiceMeter;
        VoiceSnapshot voice = voiceMeter != null ? new VoiceSnapshot(voiceMeter.talkTurns.get(), voiceMeter.talkMs.get(), voiceMeter.firstTalkMs.get()) : null;
        // Talk time and turns add the earlier totals kept on the session to the live meter's
        // counters.
        long talkMs = session.priorTalkMs + (voice != null ? voice.talkMs : 0L);
        int talkTurns = session.priorTalkTurns + (voice != null ? voice.talkTurns : 0);
        long firstTalkMs = session.firstTalkMs;
        // A negative stored value means no first talk time yet, so the meter's value is used; a
        // final -1 becomes a null firstTalkAtSec.
        if (firstTalkMs < 0) {
            firstTalkMs = voice != null ? voice.firstTalkMs : -1;
        }
        // A negative firstFaceMs likewise becomes a null firstFaceAtSec.
        long firstFaceMs = session.totals.firstFaceMs.get();

        Pair[] faceEntries = new Pair[6];
        faceEntries[0] = new Pair("cameraSeconds", PresencePlugin.toSeconds(cameraMs));
        faceEntries[1] = new Pair("checked", session.totals.checkedCount.get());
        faceEntries[2] = new Pair("withFace", session.totals.withFaceCount.get());
        faceEntries[3] = new Pair("maxFaces", session.totals.maxFaces.get());
        faceEntries[4] = new Pair("firstFaceAtSec", firstFaceMs >= 0 ? Integer.valueOf(PresencePlugin.toSeconds(firstFaceMs)) : null);
        faceEntries[5] = new Pair("modelUnavailable", session.totals.modelUnavailable.get());
        Map face = MapsKt.mapOf(faceEntries);


        Pair[] summaryEntries = new Pair[4];
        summaryEntries[0] = new Pair("callId", session.callId);
        summaryEntries[1] = new Pair("activeSeconds", PresencePlugin.toSeconds(activeMs));
        summaryEntries[2] = new Pair("face", face);
        Pair[] voiceEntries = new Pair[4];
        voiceEntries[0] = new Pair("measured", session.voiceMeasured);
        voiceEntries[1] = new Pair("talkSeconds", PresencePlugin.toSeconds(talkMs));
        voiceEntries[2] = new Pair("talkTurns", talkTurns);
        voiceEntries[3] = new Pair("firstTalkAtSec", firstTalkMs >= 0 ? Integer.valueOf(PresencePlugin.toSeconds(firstTalkMs)) : null);
        Map voiceSummary = MapsKt.mapOf(voiceEntries);

        summaryEntries[3] = new Pair("voice", voiceSummary);


        Map result = MapsKt.mapOf(summaryEntries);
        // The log label tells a live snapshot from a summary taken after measuring stopped.
        Log.i("PRESENCE", (session.measuring ? "snapshot" : "summary") + " " + result);
        return result;
    }

    // rounds milliseconds to whole seconds, clamped to the int range
    public static int toSeconds(long ms) {
        // Examples: 1499 ms gives 1, 1500 ms gives 2 and -1500 ms gives -1, because Math.round
        // rounds halves upward.
        double seconds = ms / 1000.0;
        if (Double.isNaN(seconds)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // Only millisecond values beyond about 2.1e12 reach these clamps.
        if (seconds > 2.147483647E09) {
            return Integer.MAX_VALUE;
        }
        if (seconds < -2.147483648E09) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.round(seconds);
    }
}
