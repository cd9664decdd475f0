/*
 * Tests SttTurnProcessor, which turns each recorded turn wav under call_turns into a JSON sidecar
 * transcript. setUp writes silent mono audio as turn 1000_USER of call c1 and builds the processor
 * over an empty whisper directory. process runs processTurn on a worker thread while idling the
 * main looper, because the Android recognizer answers through it. A turn with no usable engine
 * stays unprocessed and pending until one becomes available.
 */
package app.stt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;

import app.audio.FileTask;
import app.audio.SpeechService;
import app.audio.SttEngineType;
import app.audio.StrikeTracker;
import app.audio.WhisperClient;
import app.audio.WhisperModelManager;
import app.beauty.TelecomCallAction;
import app.common.EvidenceBufferFilesKt;
import app.core.DispatchRunnable;
import app.evidence.EvidenceManager;
import app.evidence.EvidenceStore;
import app.sessions.JoinSeparatorFormatter;
import app.storage.SessionStorage;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import renvevex.com.android.audioturn.WhisperService;

/** The engine a turn goes to, by mode and installed languages, and the whisper service round trip. */
@RunWith(RobolectricTestRunner.class)
public class SttTurnProcessorTest {
    Context context;
    File files;
    SttTurnProcessor processor;
    File turn;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = context.getFilesDir();
        WhisperClient client = new WhisperClient(context, new StrikeTracker(new File(files, "whisper_state"), 1));
        WhisperModelManager models = new WhisperModelManager(new File(files, "whisper"), () -> false, () -> Unit.INSTANCE);
        processor = new SttTurnProcessor(files, new SpeechService(context), new MlKitSttEngine(), client, models, () -> false);
        // The file name carries the turn's start in ms and its side; the sidecar later reports
        // startMs 1000 and side USER from it.
        turn = new File(files, "call_turns/c1/1000_USER.wav");
        turn.getParentFile().mkdirs();
        // 16000 zero samples, so every engine gets silent audio.
        FilesKt.writeBytes(turn, SessionStorage.encodeMonoWav(new short[16000]));
    }

    @After
    public void tearDown() {
        // The processor's executor is shut down so its threads do not outlive the test.
        processor.executor.shutdownNow();
    }

    /** Runs processTurn off the main thread, as the STT executor does, idling the main looper meanwhile. */
    void process(Runnable whileWaiting) throws Exception {
        Thread worker = new Thread(() -> processor.processTurn(turn));
        worker.start();
        long end = System.currentTimeMillis() + 20000;
        boolean poked = false;
        // Loops until the worker ends or 20 s pass. whileWaiting runs at most once, and only after
        // a recognizer exists, so the injected results reach the recognizer the turn is using.
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!poked && whileWaiting != null && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null) {
                poked = true;
                whileWaiting.run();
            }
            Thread.sleep(20);
        }
        // The join is bounded; a worker still running after it shows up as a turn without a
        // sidecar.
        worker.join(1000);
    }

    @Test
    public void androidModeUsesAnInstalledLanguageAndWithoutOneTheTurnWaits() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // no installed languages known yet, and ML Kit unavailable: the turn stays pending
        processor.registerPending(turn);
        // With no installed language known and ML Kit unavailable, processTurn writes no sidecar,
        // and the turn stays in pendingByPath.
        process(null);
        assertFalse(SttTurnProcessor.isProcessed(turn));
        assertEquals(1, processor.pendingByPath.size());

        // the warm-up's support check reports en-IN installed
        new DispatchRunnable(processor.androidRecognizer, 20).run();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(
                new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(Arrays.asList("en-IN")).build());
        shadowOf(Looper.getMainLooper()).idle();
        // The reset drops the warm-up's recognizer so that the loop below pokes the one made for
        // this turn. On-device availability is set again after the reset.
        ShadowSpeechRecognizer.reset();
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);

        process(() -> {
            Bundle results = new Bundle();
            // The result has spaces around it, and the sidecar holds the trimmed text.
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(" my number is nine ")));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        });
        JSONObject done = new JSONObject(FilesKt.readText(SttTurnProcessor.sidecar(turn), Charsets.UTF_8));
        assertEquals("my number is nine", done.getString("text"));
        // The engine is named "android-" plus the installed language tag that was used.
        assertEquals("android-en-IN", done.getString("engine"));
        assertEquals("USER", done.getString("side"));
        assertEquals(1000L, done.getLong("startMs"));
        // Once transcribed, a turn leaves the pending map.
        assertTrue(processor.pendingByPath.isEmpty());
    }

    @Test
    public void aCallIsDoneOnceEachTurnHasItsTranscriptAndItsBuffersThenGo() throws Exception {
        EvidenceStore store = EvidenceBufferFilesKt.openEvidenceStore(files, "c1");
        EvidenceManager manager = new EvidenceManager(files, new TelecomCallAction("1.0", 2), null, new JoinSeparatorFormatter(21));
        // The static instance is set only for this test and cleared again before the assertions.
        EvidenceManager.instance = manager;
        processor.engineMode = SttEngineType.WHISPER;
        // no whisper model: the turn waits, and the call's turns and buffers stay
        new FileTask(processor, turn.getParentFile(), 0).invoke();
        // Waits on a no-op task on the manager's executor before checking what the file task left
        // behind.
        manager.executor.submit(() -> {}).get();
        assertTrue(turn.isFile());
        assertFalse(store.closed);
        // An empty JSON sidecar is enough for the turn to count as processed.
        FilesKt.writeText(SttTurnProcessor.sidecar(turn), "{}", Charsets.UTF_8);
        new FileTask(processor, turn.getParentFile(), 0).invoke();
        manager.executor.submit(() -> {}).get();
        EvidenceManager.instance = null;
        // Once every turn has its sidecar, the call's turn folder and its evidence store root are
        // removed and the store is marked closed.
        assertFalse(turn.getParentFile().exists());
        assertFalse(store.root.exists());
        assertTrue(store.closed);
    }

    @Test
    public void whisperModeTranscribesInTheServiceOnceTheModelIsReady() throws Exception {
        processor.engineMode = SttEngineType.WHISPER;
        // no model yet: nothing is sent
        process(null);
        assertFalse(SttTurnProcessor.isProcessed(turn));

        byte[] model = "ggml model bytes".getBytes();
        StringBuilder hex = new StringBuilder();
        // Two lower-case hex digits per digest byte, 64 characters in all, written into both the
        // .sha256 file and the spec.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) hex.append(String.format("%02x", b));
        File dir = new File(files, "whisper");
        dir.mkdirs();
        FilesKt.writeBytes(new File(dir, "ggml-tiny.bin"), model);
        FilesKt.writeText(new File(dir, "ggml-tiny.bin.sha256"), hex.toString(), Charsets.UTF_8);
        FilesKt.writeText(new File(dir, "whisper_spec.json"), new JSONObject().put("name", "ggml-tiny.bin")
                .put("url", "http://127.0.0.1/ggml-tiny.bin").put("size", model.length).put("sha256", hex).toString(), Charsets.UTF_8);
        // A new processor is built with a fresh model manager over the filled directory, and the
        // other engines are reused from the first one.
        processor = new SttTurnProcessor(files, processor.androidRecognizer, processor.mlKitEngine, processor.client,
                new WhisperModelManager(dir, () -> false, () -> Unit.INSTANCE), () -> false);
        processor.engineMode = SttEngineType.WHISPER;
        // The bind call for WhisperService's component is answered with this service's binder, so
        // the processor talks to this instance.
        WhisperService service = Robolectric.setupService(WhisperService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, WhisperService.class), service.onBind(null));

        process(null);
        JSONObject done = new JSONObject(FilesKt.readText(SttTurnProcessor.sidecar(turn), Charsets.UTF_8));
        assertEquals("whisper", done.getString("engine"));
        // Silent audio gives empty text, and the service ends up holding one context.
        assertEquals("", done.getString("text"));
        assertEquals(1, service.contexts.size());
    }
}
