package app.stt;

import android.os.Bundle;
import android.util.Log;

import app.audio.FileKindFilter;
import app.audio.RecognitionResult;
import app.audio.SpeechService;
import app.audio.SttEngineType;
import app.audio.WhisperClient;
import app.audio.WhisperModelManager;
import app.beauty.NamedThreadFactory;
import app.evidence.EvidenceManager;
import app.evidence.IncidentTask;
import app.pii.PiiDetector;
import app.tasks.PiiModelTask;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Transcribes the turn files under {@code <baseDir>/call_turns/<callId>/} on one low-priority
 * thread with the engine of {@link #engineMode}. A turn is done once its {@code .json} sidecar
 * (side, times, text, engine) is written; its text then goes to the PII check.
 */
public final class SttTurnProcessor {
    public static final List LANGUAGES = CollectionsKt.listOf(new String[]{"hi", "en"});

    public volatile SttEngineType engineMode = SttEngineType.ANDROID;
    public final MlKitSttEngine mlKitEngine;
    public final SpeechService androidRecognizer;
    public final WhisperClient client;
    public final WhisperModelManager modelLoader;
    public final File baseDir;
    /** True while a call runs; the backlog scan waits for it to end. */
    public final Function0 isBusy;
    /** Turn path to (call id, turn start in epoch ms), while the turn waits for its transcript. */
    public final ConcurrentHashMap pendingByPath = new ConcurrentHashMap();
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory(6));

    public SttTurnProcessor(File baseDir, SpeechService androidRecognizer, MlKitSttEngine mlKitEngine,
                            WhisperClient client, WhisperModelManager modelLoader, Function0 isBusy) {
        this.baseDir = baseDir;
        this.androidRecognizer = androidRecognizer;
        this.mlKitEngine = mlKitEngine;
        this.client = client;
        this.modelLoader = modelLoader;
        this.isBusy = isBusy;
    }

    public final void enqueue(String name, Function0 job) {
        try {
            executor.execute(new PiiModelTask(14, job, name));
        } catch (RejectedExecutionException e) {
            // detached from the engine: the job waits for the next start's backlog scan
            Log.w("AUDIOTURN", "[STT] " + name + " dropped: processor stopped");
        }
    }

    /** Each language as the locales that the recognizers are asked for: "hi" is "hi-IN". */
    public final List expandVariants(List languages) {
        ArrayList out = new ArrayList();
        for (Object language : languages) out.addAll(MlKitSttEngine.languageCandidates((String) language));
        return CollectionsKt.distinct(out);
    }

    /** The turn audio of a call folder, oldest first. */
    public static List listTurnFiles(File dir) {
        File[] files = dir.listFiles(new FileKindFilter(3));
        return files == null ? new ArrayList() : ArraysKt.sorted(files);
    }

    public static File sidecar(File turn) {
        String name = turn.getName();
        return new File(turn.getParentFile(), name.substring(0, name.length() - 4) + ".json");
    }

    public static boolean isProcessed(File turn) {
        return sidecar(turn).isFile();
    }

    public final void registerPending(File turn) {
        String name = turn.getName();
        Long start = StringsKt.toLongOrNull(StringsKt.substringBefore(name, '_', name));
        pendingByPath.put(turn.getPath(), new Pair(turn.getParentFile().getName(), start == null ? turn.lastModified() : start));
    }

    public final void processTurn(File turn) {
        if (isProcessed(turn)) {
            pendingByPath.remove(turn.getPath());
            return;
        }
        String callId = turn.getParentFile().getName();
        String base = turn.getName().substring(0, turn.getName().length() - 4);
        String side = StringsKt.substringAfterLast(base, '_', "");
        String text = null;
        String engine = null;
        Long startMs = StringsKt.toLongOrNull(StringsKt.substringBefore(base, '_', base));
        try {
            byte[] wav = FilesKt.readBytes(turn);
            byte[] pcm = Arrays.copyOfRange(wav, Math.min(44, wav.length), wav.length);
            long durationMs = pcm.length / 32L;
            SttEngineType mode = engineMode;
            List locales = expandVariants(LANGUAGES);
            if (mode == SttEngineType.WHISPER) {
                if (client.strikes.enabled && modelLoader.isModelReady()) {
                    Bundle request = new Bundle();
                    request.putString("model", new File(modelLoader.modelDir, modelLoader.spec.name).getPath());
                    request.putString("wav", turn.getPath());
                    request.putString("languages", CollectionsKt.joinToString(LANGUAGES, ",", "", "", -1, "...", null));
                    request.putInt("threads", Math.min(4, Runtime.getRuntime().availableProcessors()));
                    request.putInt("audioCtx", 0);
                    request.putInt("maxTokens", 0);
                    Bundle reply = client.request(request, 60000L + 4 * durationMs);
                    if (reply != null && reply.getString("error") == null) {
                        text = StringsKt.trim(String.valueOf(reply.getString("raw"))).toString();
                        engine = "whisper";
                    } else {
                        Log.w("AUDIOTURN", "[STT][whisper] " + base + ": " + (reply == null ? "no reply" : reply.getString("error")));
                    }
                }
            } else {
                String pick = mode == SttEngineType.ANDROID ? androidRecognizer.pickInstalledLanguage(locales) : null;
                if (pick != null) {
                    RecognitionResult result = androidRecognizer.recognize(pcm, pick, 3 * durationMs + 8000);
                    if (result.error == null && result.text != null) {
                        text = StringsKt.trim(result.text).toString();
                        engine = "android-" + pick;
                    }
                }
                // ML Kit takes over when the Android pass gave nothing.
                String model = text == null || text.length() == 0 ? mlKitEngine.pickModel(locales) : null;
                if (model != null) {
                    String mtext = mlKitEngine.recognize(pcm, model, 15000 + durationMs).value;
                    if (mtext != null) {
                        text = StringsKt.trim(mtext).toString();
                        engine = "mlkit-" + model;
                    }
                }
            }
            // Without an engine that could run, the turn stays pending for a later scan.
            if (engine == null) return;
            JSONObject json = new JSONObject().put("side", side).put("startMs", startMs == null ? 0L : startMs)
                    .put("durationMs", durationMs).put("text", text).put("engine", engine);
            FilesKt.writeText(sidecar(turn), json.toString(), Charsets.UTF_8);
            pendingByPath.remove(turn.getPath());
            Log.i("AUDIOTURN", "[STT][" + engine + "] " + base + ": transcript of " + text.length() + " characters");
        } catch (Throwable e) {
            Log.e("AUDIOTURN", "[STT] " + base + " failed", e);
            return;
        }
        if (text.length() > 0) PiiDetector.report(side, "STT", text, callId, startMs == null ? turn.lastModified() : startMs);
    }

    /** Finishes with a call folder: once each turn has its transcript the call is done; the whisper service frees its model once no other transcription is queued. */
    public final void releaseWhisperIfIdle(File dir) {
        boolean done = true;
        for (Object turn : listTurnFiles(dir)) done &= isProcessed((File) turn);
        if (done) notifyCallDone(dir);
        if (!executor.getQueue().isEmpty() || client.serviceMessenger == null) return;
        try {
            client.serviceMessenger.send(android.os.Message.obtain(null, 2));
        } catch (Throwable e) {
            Log.w("AUDIOTURN", "[STT][whisper] release failed: " + e.getMessage());
        }
    }

    /** Every turn of the call has its transcript: the evidence manager drops the call's buffers and turns once no incident needs them. */
    public final void notifyCallDone(File dir) {
        EvidenceManager manager = EvidenceManager.instance;
        if (manager != null) manager.runAsync("call done", new IncidentTask(manager, dir.getName(), 1));
        Log.i("AUDIOTURN", "[STT] " + dir.getName() + ": all turns transcribed");
    }
}
