package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import app.evidence.EvidenceManager;
import app.storage.SessionStorage;
import app.stt.SttTurnProcessor;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import renvevex.com.android.audioturn.WhisperService;

/** The audio-turn channel's jobs, called as Dart calls them. */
@RunWith(RobolectricTestRunner.class)
public class AudioTurnPluginTest {
    Context context;
    FlutterEngine engine;
    FlutterWebRTCPlugin webrtc;
    AudioTurnPlugin plugin;
    final List<String> toDart = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(context);
        webrtc = new FlutterWebRTCPlugin();
        plugin = new AudioTurnPlugin(webrtc);
        engine.getPlugins().add(plugin);
        engine.getDartExecutor().setDartSide((channel, message, reply) -> toDart.add(channel + " " + message.method + " " + message.arguments));
    }

    Object call(String method, Object args, Runnable whileWaiting) throws Exception {
        Object[] answer = {null, null};
        engine.getDartExecutor().dispatchFromDart(AudioTurnPlugin.CHANNEL, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; answer[1] = "success"; }
            public void error(String code, String message, Object details) { answer[1] = "error " + message; }
            public void notImplemented() { answer[1] = "notImplemented"; }
        });
        long end = System.currentTimeMillis() + 20000;
        while (answer[1] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (whileWaiting != null) whileWaiting.run();
            Thread.sleep(20);
        }
        assertEquals("success", answer[1]);
        return answer[0];
    }

    void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** 10 ms of 48 kHz float audio as WebRTC hands it to a processor. */
    static ByteBuffer block(float amplitude, int index) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 480; i++) buffer.putFloat((float) (amplitude * Math.sin(2 * Math.PI * 440 * (index * 480 + i) / 48000.0)));
        buffer.rewind();
        return buffer;
    }

    @Test
    public void callAudioIsCutIntoTurnsAndKeptAsEvidence() throws Exception {
        assertEquals(true, call("startCall", Map.of("callId", "call-1"), null));
        CallSession session = plugin.session;
        for (int i = 0; i < 250; i++) {
            webrtc.getAudioProcessingController().capturePostProcessing.process(48000, 480, block(i < 150 ? 0.5f : 0f, i));
            webrtc.getAudioProcessingController().renderPreProcessing.process(48000, 480, block(0f, i));
            Thread.sleep(2);
        }
        assertEquals(true, call("endCall", null, null));
        idleUntil(() -> session.primaryExecutor.isTerminated() && !session.active);
        File[] turns = session.storage.directory.listFiles();
        assertEquals(1, turns.length);
        assertTrue(turns[0].getName().endsWith("_HOST.wav"));
        idleUntil(() -> session.writer.writer.audioDir.list().length > 0);
        assertTrue(plugin.uploadQueue.pendingByPath.containsKey(turns[0].getPath()));
    }

    @Test
    public void pendingTurnsGoToWhisperWhenThatEngineIsChosen() throws Exception {
        File turn = new File(context.getFilesDir(), "call_turns/c2/5000_HOST.wav");
        turn.getParentFile().mkdirs();
        FilesKt.writeBytes(turn, SessionStorage.encodeMonoWav(new short[8000]));
        byte[] model = "model".getBytes();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) hex.append(String.format("%02x", b));
        File dir = plugin.sttModelLoader.modelDir;
        dir.mkdirs();
        FilesKt.writeBytes(new File(dir, "ggml-small-q5_1.bin"), model);
        plugin.sttModelLoader.spec = new ModelSpec(model.length, "ggml-small-q5_1.bin", "http://127.0.0.1/m", hex.toString());
        FilesKt.writeText(new File(dir, "ggml-small-q5_1.bin.sha256"), hex.toString(), Charsets.UTF_8);
        WhisperService service = Robolectric.setupService(WhisperService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, WhisperService.class), service.onBind(null));

        assertEquals(true, call("setSttEngine", Map.of("engine", "whisper"), null));
        assertEquals(true, call("transcribePending", null, null));
        idleUntil(() -> SttTurnProcessor.isProcessed(turn));
        assertEquals("whisper", new JSONObject(FilesKt.readText(SttTurnProcessor.sidecar(turn), Charsets.UTF_8)).getString("engine"));
    }

    @Test
    public void voiceNoteIsDecodedAndTranscribedByTheAndroidRecognizer() throws Exception {
        File note = new File(context.getFilesDir(), "note.wav");
        FilesKt.writeBytes(note, SessionStorage.encodeMonoWav(new short[16000]));
        // Robolectric's extractor and codec read what the test registers: the note's PCM track, decoded as is
        byte[] pcm = new byte[32000];
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(note.getPath()), MediaFormat.createAudioFormat("audio/raw", 16000, 1), pcm);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64000, 64000, (in, out) -> out.put(in)));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        plugin.uploadQueue.androidRecognizer.installedLanguages = new HashSet<>(Arrays.asList("en-IN"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        Object reply = call("transcribeVoiceNote", Map.of("path", note.getPath(), "languages", List.of("en"), "isHost", true), () -> {
            SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (latest != null) shadowOf(latest).triggerOnResults(results);
        });
        assertEquals(Map.of("texts", List.of("hello"), "engines", List.of("android-en-IN")), reply);
    }

    @Test
    public void aReadyEvidencePackageIsAnnouncedToDart() throws Exception {
        EvidenceManager.uploadTrigger.onPackageReady("incident-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("renvevex/audioturn packaged incident-7"), toDart);
    }
}
