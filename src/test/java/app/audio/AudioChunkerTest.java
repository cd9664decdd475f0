package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The turn-cutting and resampling rules of AudioChunker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioChunkerTest {
    final List<Turn> turns = new ArrayList<>();
    final List<long[]> segments = new ArrayList<>();
    final AudioChunker chunker = new AudioChunker(ConnectionMode.LOCAL, () -> 2, turn -> {
        turns.add((Turn) turn);
        return Unit.INSTANCE;
    }, (start, voiced) -> {
        segments.add(new long[]{(Long) start, (Long) voiced});
        return Unit.INSTANCE;
    }, null);

    /** ms of a 16 kHz float signal, a 440 Hz tone of the given amplitude (0 = silence), fed in 10 ms blocks. */
    void feed(int ms, float amplitude) {
        for (int block = 0; block < ms / 10; block++) {
            float[] src = new float[160];
            for (int i = 0; i < 160; i++) src[i] = (float) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            chunker.feed(src, 160, 16000, 0);
        }
    }

    @Test
    public void shortSpeechIsOnlyReportedAndLongSpeechBecomesATurnClosedBySilence() {
        feed(300, 0.5f);
        feed(1000, 0f);
        assertEquals(0, turns.size());
        assertEquals(1, segments.size());
        assertTrue(segments.get(0)[1] < 500);

        feed(1200, 0.5f);
        feed(1000, 0f);
        assertEquals(1, turns.size());
        Turn turn = turns.get(0);
        assertEquals("silence", turn.reason);
        assertEquals(2, turn.model);
        assertTrue(turn.voicedMs >= 500);
        // the turn keeps 7 frames of trailing silence after its last voiced frame
        assertEquals(turn.sampleCount, (int) ((turn.endMs - turn.startOffset) / 30) * 480);
    }

    @Test
    public void longSpeechIsCutAt15sAndCarriesItsLastFramesOver() {
        feed(16000, 0.5f);
        feed(1000, 0f);
        assertEquals(2, turns.size());
        Turn first = turns.get(0), second = turns.get(1);
        assertEquals("max_15s", first.reason);
        assertEquals(500 * 480, first.sampleCount);
        assertEquals(first.endMs - 17 * 30, second.startOffset);
        assertEquals("silence", second.reason);
    }


    /** LOCAL samples that the evidence writer got from a chunker fed 1 s of a constant 0.25 at this rate. */
    short[] evidenceOfOneSecondAt(int rate, long nowMs) {
        AudioChunkWriter writer = new AudioChunkWriter(new app.evidence.EvidenceStore(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "c"), 0);
        AudioChunker c = new AudioChunker(ConnectionMode.LOCAL, () -> 0, turn -> Unit.INSTANCE, (a, b) -> Unit.INSTANCE,
                new FrameCallback(writer, ConnectionMode.LOCAL, 0));
        int block = rate / 100;
        for (int i = 0; i < 100; i++) {
            float[] src = new float[block];
            java.util.Arrays.fill(src, 0.25f);
            c.feed(src, block, rate, nowMs + i * 10L);
        }
        short[] stereo = writer.pendingChunks.get(0L);
        short[] local = new short[stereo.length / 2];
        for (int i = 0; i < local.length; i++) local[i] = stereo[2 * i];
        return local;
    }

    static int voiced(short[] samples) {
        int n = 0;
        for (short s : samples) if (s != 0) n++;
        return n;
    }

    @Test
    public void resamplesToSixteenKilohertzAndScalesFloats() {
        // 48 kHz is box-averaged by 3; whole 30 ms frames reach the writer, stamped from the first
        // block's start (1000 - 10 ms)
        short[] boxed = evidenceOfOneSecondAt(48000, 1000);
        assertEquals(33 * 480, voiced(boxed));
        assertEquals(0, boxed[990 * 16 - 1]);
        assertEquals(8191, boxed[990 * 16]);
        // 44.1 kHz is interpolated to the same length
        assertEquals(33 * 480, voiced(evidenceOfOneSecondAt(44100, 0)));
    }
}
