/*
 * Each test drives AudioTurnPlugin through the DartHarness as channel calls. Where a job needs
 * them, it seeds files, model specs or shadowed platform services, then polls with idleUntil for
 * work that finishes on background threads. Call audio is fed straight into the audio-processing
 * controller of the FlutterWebRTCPlugin taken from the same harness.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import app.evidence.EvidenceManager;
import app.storage.SessionStorage;
import app.stt.SttTurnProcessor;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import java.io.File;
import java.io.FileOutputStream;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import renvevex.com.android.DartHarness;

/** The audio-turn channel's jobs, called as Dart calls them. */
@RunWith(RobolectricTestRunner.class)
public class AudioTurnPluginTest {
    final DartHarness dart = new DartHarness();
    final Context context = RuntimeEnvironment.getApplication();
    final FlutterWebRTCPlugin webrtc = dart.plugin(FlutterWebRTCPlugin.class);
    /**
     * Both plugins come from one harness; the call test relies on audio processed by webrtc
     * reaching this plugin's session.
     */
    final AudioTurnPlugin plugin = dart.plugin(AudioTurnPlugin.class);

    Object call(String method, Object args) {
        return dart.call(AudioTurnPlugin.CHANNEL, method, args);
    }

    static void idleUntil(java.util.function.BooleanSupplier done) {
        // Fails the test if done is still false when the harness's wait of 20000 runs out.
        assertTrue(DartHarness.idleUntil(20000, done));
    }

    /** 10 ms of 48 kHz float audio as WebRTC hands it to a processor. */
    static ByteBuffer block(float amplitude, int index) {
        // 480 floats of 4 bytes each: 10 ms at 48 kHz, in a direct buffer with native byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder());
        // The phase runs on from index * 480, so successive blocks join into one unbroken 440 Hz
        // sine.
        for (int i = 0; i < 480; i++) buffer.putFloat((float) (amplitude * Math.sin(2 * Math.PI * 440 * (index * 480 + i) / 48000.0)));
        buffer.rewind();
        return buffer;
    }

    @Test
    public void callAudioIsCutIntoTurnsAndKeptAsEvidence() throws Exception {
        assertEquals(true, call("startCall", Map.of("callId", "call-1")));
        CallSession session = plugin.session;
        // 250 blocks are 2.5 s: capture is loud for blocks 0 to 149 (1.5 s) and render for blocks
        // 150 to 249 (1 s), so each side gives one turn.
        for (int i = 0; i < 250; i++) {
            webrtc.getAudioProcessingController().capturePostProcessing.process(48000, 480, block(i < 150 ? 0.5f : 0f, i));
            // the user still speaks when the call ends
            webrtc.getAudioProcessingController().renderPreProcessing.process(48000, 480, block(i < 150 ? 0f : 0.5f, i));
            Thread.sleep(2);
        }
        assertEquals(true, call("endCall", null));
        // Waits for the session to wind down before its turn directory is listed.
        idleUntil(() -> session.hostExecutor.isTerminated() && !session.active);
        File[] turns = session.storage.directory.listFiles();
        Arrays.sort(turns);
        assertEquals(2, turns.length);
        assertTrue(turns[0].getName().endsWith("_HOST.wav"));
        assertTrue(turns[1].getName().endsWith("_USER.wav"));
        // Evidence audio is written asynchronously, so the test waits for a file in the store's
        // audio directory.
        idleUntil(() -> session.writer.store.audioDir.list().length > 0);
        assertTrue(plugin.sttProcessor.pendingByPath.containsKey(turns[0].getPath()));
        // the call is over: its evidence store no longer holds a new PII model back
        idleUntil(() -> session.writer.store.closed);
    }

    @Test
    public void pendingTurnsGoToWhisperWhenThatEngineIsChosen() throws Exception {
        // A turn file placed in the call_turns directory before any channel call, holding 8000
        // zero samples.
        File turn = new File(context.getFilesDir(), "call_turns/c2/5000_HOST.wav");
        turn.getParentFile().mkdirs();
        FilesKt.writeBytes(turn, SessionStorage.encodeMonoWav(new short[8000]));
        byte[] model = "model".getBytes();
        StringBuilder hex = new StringBuilder();
        // The lower-case hex of the model bytes' SHA-256; the spec and the .sha256 sidecar both
        // carry it, and the spec also carries the file's length.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) hex.append(String.format("%02x", b));
        File dir = plugin.sttModelLoader.modelDir;
        dir.mkdirs();
        FilesKt.writeBytes(new File(dir, "ggml-small-q5_1.bin"), model);
        plugin.sttModelLoader.spec = new ModelSpec(model.length, "ggml-small-q5_1.bin", "http://127.0.0.1/m", hex.toString());
        FilesKt.writeText(new File(dir, "ggml-small-q5_1.bin.sha256"), hex.toString(), Charsets.UTF_8);

        assertEquals(true, call("setSttEngine", Map.of("engine", "whisper")));
        assertEquals(true, call("transcribePending", null));
        // Transcription runs in the background, so the test polls the turn's processed state.
        idleUntil(() -> SttTurnProcessor.isProcessed(turn));
        assertEquals("whisper", new JSONObject(FilesKt.readText(SttTurnProcessor.sidecar(turn), Charsets.UTF_8)).getString("engine"));
    }

    @Test
    public void voiceNoteIsDecodedAndTranscribedByTheAndroidRecognizer() throws Exception {
        File note = new File(context.getFilesDir(), "note.wav");
        FilesKt.writeBytes(note, SessionStorage.encodeMonoWav(new short[16000]));
        // Robolectric's extractor and codec read what the test registers: the note's PCM track, decoded as is
        byte[] pcm = new byte[32000];
        // 32000 bytes are 16000 16-bit samples, which is 1 s at the declared 16 kHz mono.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(note.getPath()), MediaFormat.createAudioFormat("audio/raw", 16000, 1), pcm);
        // The registered decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64000, 64000, (in, out) -> out.put(in)));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // With on-device recognition available and only en-IN installed, the request for "en" is
        // answered in that locale, as the expected engine name android-en-IN shows.
        plugin.sttProcessor.androidRecognizer.installedLanguages = new HashSet<>(Arrays.asList("en-IN"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        // the recognizer's answer, once the note's audio reaches it
        Thread recognizer = new Thread(() -> {
            SpeechRecognizer latest;
            // Spins until a recognizer exists and has been started with an intent, then delivers
            // the canned results to it.
            while ((latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer()) == null
                    || shadowOf(latest).getLastRecognizerIntent() == null) Thread.yield();
            shadowOf(latest).triggerOnResults(results);
        });
        // Set as a daemon, so a recognizer that never starts cannot keep the JVM alive after the
        // test.
        recognizer.setDaemon(true);
        recognizer.start();
        Object reply = call("transcribeVoiceNote", Map.of("path", note.getPath(), "languages", List.of("en"), "isHost", true));
        assertEquals(Map.of("texts", List.of("hello"), "engines", List.of("android-en-IN")), reply);
    }

    @Test
    public void aReadyEvidencePackageIsAnnouncedToDart() throws Exception {
        // Fires the static upload trigger directly, with no call running.
        EvidenceManager.uploadTrigger.onPackageReady("incident-7");
        idleUntil(() -> dart.fromApp.size() == 1);
        // The harness records each app-to-Dart message as channel, method and argument joined by
        // spaces.
        assertEquals(List.of(AudioTurnPlugin.CHANNEL + " packaged incident-7"), dart.fromApp);
    }

    @Test
    public void aChatImageWithNothingFoundIsAnsweredOk() throws Exception {
        File png = new File(context.getFilesDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null reply is the plugin's answer for an image in which nothing is found.
        assertNull(call("checkChatImage", Map.of("path", png.getPath())));
    }

    @Test
    public void aChatMessageWithAPhoneNumberComesBackFlagged() throws Exception {
        // the word tables that the app loads at start (PiiModelTask 28)
        app.pii.PhoneticCodes.load(new String(context.getAssets().open("pii/number_words.json").readAllBytes(), "UTF-8"));
        app.pii.SensitiveRedactor.loadConfig(new String(context.getAssets().open("pii/chat_number_words.json").readAllBytes(), "UTF-8"));
        // Ten digits split 5 + 5; the message must still come back flagged.
        Object reply = call("checkChat", Map.of("messages", List.of(Map.of("atMs", 1, "id", "m1", "sender", "a",
                "text", "my number is 98765 43210")), "key", "k"));
        // The reply is a map whose results list holds one entry per message, matched by id.
        Map<?, ?> result = (Map<?, ?>) ((List<?>) ((Map<?, ?>) reply).get("results")).get(0);
        assertEquals("m1", result.get("id"));
        assertEquals(true, result.get("flagged"));
    }
}
