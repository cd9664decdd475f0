/*
 * Connects a Flutter method channel to per-call audio capture, speech-to-text and chat checks.
 * startCall attaches a local and a remote AudioTapProcessor to the WebRTC audio processing
 * controller, and each side feeds its own AudioChunker on its own single-thread executor. Each cut
 * turn is written by SessionStorage on the call's closing executor and then queued on
 * sttProcessor. endCall clears session, flushes open speech on each side, and runs PiiModelTask
 * kind 10 on its own thread while endingSession keeps the old call reachable. onAttachedToEngine
 * must run first, since it builds sttProcessor, worker and the channel that every handler uses.
 */
package app.audio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.beauty.BeautyDispatchTask;
import app.beauty.NamedThreadFactory;
import app.common.EvidenceBufferFilesKt;
import app.core.DispatchRunnable;
import app.download.ModerationRegistry;
import app.download.ModerationStore;
import app.download.ModerationTask;
import app.evidence.EvidenceManager;
import app.evidence.EvidenceStore;
import app.pii.ChatMessage;
import app.pii.ImageChecker;
import app.sessions.SwitchLambda;
import app.storage.SessionStorage;
import app.stt.MlKitSttEngine;
import app.stt.SttTurnProcessor;
import app.tasks.PiiModelTask;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import com.google.mlkit.vision.common.InputImage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio-turn channel: call audio taps and their turns, speech-to-text of turns and voice notes,
 * and the chat checks. Dart hears "packaged" when an evidence package is ready.
 */
public final class AudioTurnPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The Dart side must open its MethodChannel under this exact name, or no call reaches
     * onMethodCall.
     */
    public static final String CHANNEL = "renvevex/audioturn";
    public final FlutterWebRTCPlugin webrtcPlugin;
    /**
     * Bound to the main looper, where method channel results are answered; FrameCallback kind 1
     * and PackageReadyNotifier post through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public MethodChannel channel;
    public boolean debuggable;
    public SttTurnProcessor sttProcessor;
    /** The call whose taps are still attached while its end drains. */
    public volatile CallSession endingSession;
    public WhisperModelManager sttModelLoader;
    /**
     * Volatile because the "call active" lambdas read it from download and transcription threads,
     * while the main thread writes it in startCall and endCall.
     */
    public volatile CallSession session;
    public Context context;
    /**
     * One thread, so voice notes and chat checks run one at a time in the order they were
     * submitted.
     */
    public ExecutorService worker;

    /**
     * webrtcPlugin may be null; startCall then falls back to FlutterWebRTCPlugin.sharedSingleton.
     */
    public AudioTurnPlugin(FlutterWebRTCPlugin webrtcPlugin) {
        this.webrtcPlugin = webrtcPlugin;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // A non-zero result of masking the flags with FLAG_DEBUGGABLE means a debuggable build;
        // the value is later handed to ImageChecker.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        File files = context.getFilesDir();
        long version;
        try {
            // If the package lookup throws, the version falls back to 0 before it is handed to
            // StrikeTracker.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            version = 0;
        }
        WhisperClient client = new WhisperClient(context, new StrikeTracker(new File(files, "whisper_state"), version));
        // A download pauses while a call runs; a model that arrives sends the waiting turns to it.
        sttModelLoader = new WhisperModelManager(new File(files, "whisper"), () -> session != null,
                () -> { sttProcessor.enqueue("model ready", new TurnStorageTask(sttProcessor, 0)); return Unit.INSTANCE; });
        sttProcessor = new SttTurnProcessor(files, new SpeechService(context), new MlKitSttEngine(), client,
                sttModelLoader, () -> session != null);
        worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        // Both hooks are static, so a later attach replaces the ones set by an earlier one.
        EvidenceStore.callStartTimes = new SwitchLambda(sttProcessor, 4);
        EvidenceManager.uploadTrigger = new PackageReadyNotifier(this);
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        // The handler is registered last, so no Dart call can arrive before sttProcessor and
        // worker exist.
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is cleared first, so no new startCall can race with the teardown below.
        channel.setMethodCallHandler(null);
        channel = null;
        CallSession current = session;
        // A live call is ended just as Dart's endCall would end it, which starts its drain on its
        // own thread.
        if (current != null) endCall(current);
        // frees the whisper service and the ML Kit recognizers after the queued transcriptions
        sttProcessor.executor.execute(new DispatchRunnable(sttProcessor, 21));
        // shutdown lets the queued tasks, including the release task above, finish, but refuses
        // any new ones.
        sttProcessor.executor.shutdown();
        worker.shutdown();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startCall": {
                String raw = call.argument("callId");
                // A missing callId becomes the empty string, so the trimmed id is empty and
                // startCall is skipped.
                String callId = StringsKt.trim(raw == null ? "" : raw).toString();
                result.success(callId.length() > 0 && startCall(callId));
                return;
            }
            case "endCall": {
                // The volatile field is read once, so the null check, endCall and the reply all
                // see the same session.
                CallSession current = session;
                if (current != null) endCall(current);
                result.success(current != null);
                return;
            }
            case "setSttEngine": {
                String engine = call.argument("engine");
                // The name is upper-cased before lookup: "whisper" becomes WHISPER. An unknown
                // name, or a null engine (turned into "NULL"), makes valueOf throw before
                // engineMode changes.
                SttEngineType mode = SttEngineType.valueOf(String.valueOf(engine).toUpperCase());
                sttProcessor.engineMode = mode;
                // Every engine switch queues a warm-up. Whisper also asks the model loader for its
                // download.
                sttProcessor.enqueue("warm-up", new TurnStorageTask(sttProcessor, 1));
                if (mode == SttEngineType.WHISPER) sttModelLoader.requestDownload();
                result.success(true);
                return;
            }
            case "transcribePending":
                sttProcessor.enqueue("backlog", new TurnStorageTask(sttProcessor, 0));
                result.success(true);
                return;
            case "transcribeVoiceNote": {
                List languages = call.argument("languages");
                Boolean isHost = call.argument("isHost");
                // A null languages list becomes an empty list, and a null isHost counts as false.
                // Nothing is answered here, because result goes to the transcriber.
                worker.execute(new PiiModelTask(14, new VoiceNoteTranscriber(call.argument("path"), sttProcessor,
                        languages == null ? new ArrayList() : languages, this, Boolean.TRUE.equals(isHost), result), "voice note"));
                return;
            }
            case "checkChat":
                worker.execute(new BeautyDispatchTask(messages(call.argument("history")), messages(call.argument("messages")),
                        String.valueOf((Object) call.argument("key")), this, result));
                return;
            case "checkChatImage": {
                Bitmap bitmap = BitmapFactory.decodeFile(call.argument("path"));
                // Nothing decoded from the path, so Dart gets null rather than an error.
                if (bitmap == null) {
                    result.success(null);
                    return;
                }
                // readers that fail are reported: BandsReadStep tells whether a band's read failed
                ImageChecker.processBitmap(bitmap, InputImage.fromBitmap(bitmap, 0), null, true, debuggable,
                        new FrameCallback(mainHandler, result, 1), new ArrayList(), bitmap.getHeight());
                return;
            }
            case "syncModels": {
                // the app details refresh hands the moderation manifest URL; one sync runs at a time
                ModerationStore store = ModerationRegistry.store;
                // Without a store, or while another sync holds the flag, the answer is false.
                // compareAndSet tests and sets the flag in one atomic step, so two calls cannot
                // both start a sync.
                if (store == null || !ModerationRegistry.syncing.compareAndSet(false, true)) {
                    result.success(false);
                    return;
                }
                synchronized (ModerationRegistry.INSTANCE) {
                    // The whisper-model handler is replaced on every sync, under the registry's
                    // own monitor.
                    ModerationRegistry.handlers.put("whisper-model", new SttWorkerFunction(this, 0));
                }
                ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
                NetworkCapabilities network = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                // With no active network, capabilities come back null and the sync counts as not
                // on Wi-Fi.
                boolean onWifi = network != null && network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                new Thread(new ModerationTask((String) call.argument("manifestUrl"), store, onWifi), "moderation-sync").start();
                // true means the sync thread has started, not that the sync has finished.
                result.success(true);
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /** Chat messages from Dart: maps of atMs, id, sender and text. */
    public static ArrayList messages(Object list) {
        // A null list gives an empty list. Each item must be a Map with a numeric atMs, or the
        // casts throw.
        ArrayList out = new ArrayList();
        if (list == null) return out;
        for (Object item : (List) list) {
            Map m = (Map) item;
            // A missing id, sender or text becomes the string "null" through String.valueOf.
            out.add(new ChatMessage(((Number) m.get("atMs")).longValue(), String.valueOf(m.get("id")),
                    String.valueOf(m.get("sender")), String.valueOf(m.get("text"))));
        }
        return out;
    }

    /** Taps the call's local and remote audio; a call still running is ended first. */
    public final boolean startCall(String callId) {
        CallSession previous = session;
        // The previous call is ended even if this start then fails for lack of a controller.
        if (previous != null) endCall(previous);
        FlutterWebRTCPlugin webrtc = webrtcPlugin != null ? webrtcPlugin : FlutterWebRTCPlugin.sharedSingleton;
        AudioProcessingController controller = webrtc != null ? webrtc.getAudioProcessingController() : null;
        if (controller == null) {
            // When false is returned, session stays null, because any previous call was already
            // ended above.
            Log.w("AUDIOTURN", "[AUDIOTURN] audio processing controller unavailable; call audio not tapped");
            return false;
        }
        CallSession ending = endingSession;
        // the call that still drains drops its backlog rather than hold the next one up
        if (ending != null && ending.active) ending.writer.handoff.takenOver = true;
        File files = context.getFilesDir();
        // The wall-clock start names the stored turns and evidence chunks, while the
        // elapsedRealtime start below times the taps and is not moved by clock changes.
        long startEpochMs = System.currentTimeMillis();
        long startMs = SystemClock.elapsedRealtime();
        SessionStorage storage = new SessionStorage(
                new File(new File(files, "call_turns"), EvidenceBufferFilesKt.sanitizeId(callId)), startEpochMs);
        CallSession call = new CallSession(callId,
                Executors.newSingleThreadExecutor(new NamedThreadFactory(4)),
                Executors.newSingleThreadExecutor(new NamedThreadFactory(5)),
                Executors.newSingleThreadExecutor(new NamedThreadFactory(3)),
                new AudioChunkWriter(EvidenceBufferFilesKt.openEvidenceStore(files, callId), startEpochMs), storage);
        // Host (LOCAL) frames are processed on the host executor, user (REMOTE) frames on the user
        // executor, so each side's chunker is single-threaded.
        call.hostTap = new AudioTapProcessor(ConnectionMode.LOCAL, startMs, call.hostExecutor, chunker(call, ConnectionMode.LOCAL));
        call.userTap = new AudioTapProcessor(ConnectionMode.REMOTE, startMs, call.userExecutor, chunker(call, ConnectionMode.REMOTE));
        // Both taps must exist before attach, which registers them and sets active.
        call.attach(controller);
        // session is published only after the taps are attached, so "call active" checks turn true
        // once audio really flows.
        session = call;
        Log.i("AUDIOTURN", "[AUDIOTURN] " + callId + ": taps attached");
        return true;
    }

    public final AudioChunker chunker(CallSession call, ConnectionMode mode) {
        // The engine ordinal is read each time the chunker asks, so an engine switch in the middle
        // of a call reaches later turns.
        return new AudioChunker(mode, () -> sttProcessor.engineMode.ordinal(), turn -> {
            try {
                // Once endCall's drain has shut the closing executor down, execute throws
                // RejectedExecutionException; the catch turns that into a logged, dropped turn.
                call.closingExecutor.execute(() -> {
                    File file = call.storage.storeTurn((Turn) turn);
                    // A null file from storeTurn means nothing was stored, and then nothing is
                    // queued.
                    if (file != null) {
                        Log.i("AUDIOTURN", "[AUDIOTURN] " + call.id + ": turn " + file.getName() + " (" + ((Turn) turn).voicedMs + " ms voiced, " + ((Turn) turn).reason + ")");
                        // The file is registered as pending before its FileTask is queued, so the
                        // backlog knows it even before its transcription runs.
                        sttProcessor.registerPending(file);
                        sttProcessor.enqueue("turn " + file.getName(), new FileTask(sttProcessor, file, 1));
                    }
                });
            } catch (Throwable e) {
                Log.w("AUDIOTURN", "[AUDIOTURN] " + call.id + ": turn dropped after the call ended");
            }
            return Unit.INSTANCE;
        }, (startMs, voicedMs) -> Unit.INSTANCE, new FrameCallback(call.writer, mode, 0));
    }

    /** Stops taking frames; PiiModelTask 10 drains, flushes and transcribes what is left. */
    public final void endCall(CallSession call) {
        // Cleared first, so "call active" checks go false and a new startCall will not end this
        // call a second time.
        session = null;
        // speech still going on is cut into a turn on its side's own thread
        call.hostExecutor.execute(() -> { if (call.hostTap.sink.collecting) call.hostTap.sink.flush("end"); });
        call.userExecutor.execute(() -> { if (call.userTap.sink.collecting) call.userTap.sink.flush("end"); });
        // shutdown still runs the flush tasks already queued, but refuses anything else.
        call.hostExecutor.shutdown();
        call.userExecutor.shutdown();
        endingSession = call;
        new Thread(() -> {
            new PiiModelTask(10, call, this).run();
            // drained and flushed: the call's evidence store closes, unless a new call of the same id goes on with it
            CallSession next = session;
            // Example: a new call with the same id that reuses this store object keeps it open;
            // with no new call, or a different store, the store is marked closed.
            if (next == null || next.writer.store != call.writer.store) call.writer.store.closed = true;
        }, "audioturn-end").start();
    }
}
