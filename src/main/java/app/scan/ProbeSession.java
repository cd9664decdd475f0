package app.scan;

import kotlin.ranges.RangesKt;
import app.evidence.EvidenceStore;
import app.evidence.Side;
import app.evidence.TextLatinizer;
import app.pii.FrameStats;
import app.pii.LogLinePrinter;
import app.pii.MaskDetector;
import app.pii.OcrLine;
import app.pii.PiiDetector;
import app.pii.PiiMask;
import app.pii.OcrFrame;
import app.pii.SpokenNumbers;
import app.pii.YuvSegmenter;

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
public final class ProbeSession {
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
    public final FrameConsumer copyConsumer = new FrameConsumer() {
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

    public ProbeSession(Side side, FrameStream frameStream, TextRecognizer readers, EvidenceStore evidence) {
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
        String callId = this.evidence.callId;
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
        // the frame analysis finds handles, shown numbers, app screens and handwriting in the lines;
        // the person mask and the lines' image scores are read in the upright frame, as the boxes are
        YuvFrame yuv = new YuvFrame(rotation, width, height, bytes);
        int w = rotation % 180 == 0 ? width : height;
        int h = rotation % 180 == 0 ? height : width;
        YuvSegmenter segmenter = YuvSegmenter.instance;
        PiiMask mask = segmenter != null ? segmenter.segment(yuv, w, h) : null;
        OcrFrame frame = new OcrFrame(now, this.startedMs, mask != null ? mask.density : -1f, ocrLines(text.latinLines, yuv, w, h, mask),
                ocrLines(text.devanagariLines, yuv, w, h, mask), new FunctionReferenceAdapter(0), -1f, callId, this.side.name(), this.side.name());
        for (Object found : MaskDetector.INSTANCE.analyzeFrame(frame, new FunctionReferenceAdapter(1), new SpokenNumbers(), new LogLinePrinter(frame, 1))) {
            PiiDetector.report(this.side.name(), "OCR", ((FrameStats) found).text, callId, now);
        }

        JSONObject meta = new JSONObject().put("qr", new JSONArray(codes)).put("ocrLatin", latin)
                .put("ocrDevanagariInEnglishLetters", devanagari);
        this.evidence.saveFrame(this.side, now, bytes, width, height, rotation, meta);
    }

    /**
     * The lines with their boxes as fractions of the upright frame (width x height) and their image
     * scores: the background's flatness, the shares on clothes and outside the widened person mask
     * (-1 without a mask) and the share of skin colour around them. Handwriting is -1: no reader gives it.
     */
    static List<OcrLine> ocrLines(List lines, YuvFrame yuv, int width, int height, PiiMask mask) {
        PixelReader luma = TextImageUtils.rotateNv21(yuv.width, yuv.height, yuv.rotation, yuv.data);
        float[] background = TextImageUtils.estimateBackgroundColor(yuv, width, height);
        ArrayList<OcrLine> out = new ArrayList<>();
        for (Object o : lines) {
            TextLine line = (TextLine) o;
            out.add(new OcrLine(line.text, line.confidence, TextImageUtils.scoreBackgroundUniformity(luma, width, height, line),
                    maskShare(mask, line, width, height, 4), maskShare(mask, line, width, height, -1), -1f,
                    TextImageUtils.measureColorRatio(yuv, width, height, line, background), (float) line.top / height,
                    (float) line.left / width, (float) line.bottom / height, (float) line.right / width));
        }
        return out;
    }

    /** The share of the line's mask cells of class kind (4 is clothes), or for kind -1 outside the widened person; -1 without a mask. */
    static float maskShare(PiiMask mask, TextLine line, int width, int height, int kind) {
        if (mask == null) return -1f;
        boolean[] person = (boolean[]) mask.widened.getValue();
        int left = cell(line.left, width), right = cell(line.right, width), top = cell(line.top, height), bottom = cell(line.bottom, height);
        int hits = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (kind < 0 ? !person[y * 256 + x] : mask.bits[y * 256 + x] == kind) hits++;
            }
        }
        return (float) hits / ((right - left + 1) * (bottom - top + 1));
    }

    /** The mask's column or row (of 256) that a pixel of a side of this size falls in. */
    static int cell(int pixel, int size) {
        return RangesKt.coerceIn(pixel * 256 / size, 0, 255);
    }

    static String joined(List lines) {
        ArrayList<String> texts = new ArrayList<>();
        for (Object line : lines) {
            texts.add(((TextLine) line).text);
        }
        return String.join("\n", texts);
    }
}
