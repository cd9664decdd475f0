package app.scan;

import app.evidence.EvidenceStore;
import app.evidence.Side;
import app.evidence.TextLatinizer;
import app.pii.FrameStats;
import app.pii.LogLinePrinter;
import app.pii.MaskDetector;
import app.pii.OcrLine;
import app.pii.PiiDetector;
import app.pii.ScoredSegment;
import app.pii.SttModelLoader;

import android.util.Log;

import com.google.mlkit.vision.common.InputImage;

import framecopy.FrameConsumer;
import framecopy.Nv21Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Triple;
import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * The probe session of one video track: about once a second a frame is read for QR codes and text
 * in Latin and Devanagari script; the codes, and what the frame analysis finds in the text, go to
 * PiiDetector.report, and the frame with what was read is saved in the call's evidence buffer.
 */
public final class BeautySettings {
    /** At most one frame read this often. */
    public static final long INTERVAL_MS = 1000L;
    /** Longest side of the copies taken from a local track. */
    public static final int COPY_SIZE = 640;

    public final Side side;
    public final FrameStream frameStream;
    public final TextRecognizer readers;
    public final EvidenceStore evidence;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "mlkit-probe"));
    public volatile boolean stopped;
    /** A frame is being read; frames that come meanwhile are skipped. */
    public volatile boolean busy;
    public volatile long lastMs;
    /** When the session started. */
    public final long startedMs = System.currentTimeMillis();

    /** Frames of a remote track. */
    public final VideoSink sink = frame -> {
        if (take(System.currentTimeMillis())) {
            VideoFrame.I420Buffer copy = frame.getBuffer().toI420();
            submit(copy, frame.getRotation());
        }
    };

    /** Copies of a local track's frames. */
    public final FrameConsumer store = new FrameConsumer() {
        @Override
        public int want(long nowMs) {
            return take(nowMs) ? COPY_SIZE : 0;
        }

        @Override
        public void onCopy(VideoFrame.I420Buffer copy, int rotation, long timestampNs) {
            submit(copy, rotation);
        }

        @Override
        public void onDropped() {
            busy = false;
        }
    };

    public BeautySettings(Side side, FrameStream frameStream, TextRecognizer readers, EvidenceStore evidence) {
        this.side = side;
        this.frameStream = frameStream;
        this.readers = readers;
        this.evidence = evidence;
    }

    final synchronized boolean take(long nowMs) {
        if (this.stopped || this.busy || nowMs - this.lastMs < INTERVAL_MS) {
            return false;
        }
        this.busy = true;
        this.lastMs = nowMs;
        return true;
    }

    final void submit(VideoFrame.I420Buffer copy, int rotation) {
        try {
            this.executor.execute(() -> {
                try {
                    read(copy, rotation);
                } catch (Throwable t) {
                    Log.w("MLKIT", "[MLKIT] " + side.name() + " frame failed", t);
                } finally {
                    copy.release();
                    busy = false;
                }
            });
        } catch (Throwable rejected) {
            // the session stopped: its executor takes no more frames
            copy.release();
            busy = false;
        }
    }

    /** Reads one frame: QR codes, then text, then saves it with what was read. */
    public final void read(VideoFrame.I420Buffer buffer, int rotation) throws Exception {
        Triple<byte[], Integer, Integer> nv21 = Nv21Converter.toNv21(buffer);
        byte[] bytes = nv21.getFirst();
        int width = nv21.getSecond();
        int height = nv21.getThird();
        long now = System.currentTimeMillis();
        String callId = this.evidence.sessionId;
        InputImage image = InputImage.fromByteArray(bytes, width, height, rotation, InputImage.IMAGE_FORMAT_NV21);

        AtomicReference<ProbeEvent> qr = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        this.frameStream.start(image, event -> {
            qr.set((ProbeEvent) event);
            done.countDown();
            return Unit.INSTANCE;
        });
        done.await(5, TimeUnit.SECONDS);
        List codes = qr.get() != null ? (List) qr.get().payload : Collections.emptyList();
        for (Object code : codes) {
            PiiDetector.report(this.side.name(), "QR", (String) code, callId, now);
        }

        RecognitionResult text = this.readers.read(image);
        String latin = joined(text.latinLines);
        String devanagari = TextLatinizer.toLatin(joined(text.devanagariLines));
        // the frame analysis finds handles, shown numbers, app screens and handwriting in the lines
        ScoredSegment segment = new ScoredSegment(now, this.startedMs, -1f, ocrLines(text.latinLines, width, height),
                ocrLines(text.devanagariLines, width, height), new FunctionReferenceAdapter(0), -1f, callId, this.side.name(), this.side.name());
        for (Object found : MaskDetector.INSTANCE.analyzeFrame(segment, new FunctionReferenceAdapter(1), new SttModelLoader(), new LogLinePrinter(segment, 1))) {
            PiiDetector.report(this.side.name(), "OCR", ((FrameStats) found).text, callId, now);
        }

        JSONObject meta = new JSONObject().put("qr", new JSONArray(codes)).put("ocrLatin", latin)
                .put("ocrDevanagariInEnglishLetters", devanagari);
        this.evidence.saveFrame(this.side, now, bytes, width, height, rotation, meta);
    }

    /** The lines with their boxes as fractions of the frame; scores the readers don't give are -1. */
    static List<OcrLine> ocrLines(List lines, int width, int height) {
        ArrayList<OcrLine> out = new ArrayList<>();
        for (Object o : lines) {
            TextLine line = (TextLine) o;
            out.add(new OcrLine(line.text, line.confidence, -1f, -1f, -1f, -1f, -1f, (float) line.top / height,
                    (float) line.left / width, (float) line.bottom / height, (float) line.right / width));
        }
        return out;
    }

    static String joined(List lines) {
        ArrayList<String> texts = new ArrayList<>();
        for (Object line : lines) {
            texts.add(((TextLine) line).text);
        }
        return String.join("\n", texts);
    }
}
