package app.pii;

import app.scan.FunctionReferenceAdapter;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** One camera frame as the frame analysis takes it: its OCR lines by script, the person score and whose track it is. */
public final class ScoredSegment {
    /** Frame time. */
    public final long startMs;
    /** When the track's session started. */
    public final long endMs;
    /** How much of the frame a person fills, 0..1. */
    public final float score;
    /** Latin OCR lines (OcrLine). */
    public final List points;
    /** Devanagari OCR lines (OcrLine). */
    public final List labels;
    public final FunctionReferenceAdapter transliterator;
    /** Score of the frame being a phone screen, or -1 when unknown. */
    public final float screenScore;
    /** The tracker key: call and track. */
    public final String text;
    public final String label;
    /** "HOST" or "USER". */
    public final String side;

    public ScoredSegment(long startMs, long endMs, float score, List points, List labels, FunctionReferenceAdapter transliterator,
                         float screenScore, String text, String label, String side) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.score = score;
        this.points = points;
        this.labels = labels;
        this.transliterator = transliterator;
        this.screenScore = screenScore;
        this.text = text;
        this.label = label;
        this.side = side;
    }

    public final List getLabels() {
        return this.labels;
    }

    public final Function1 getSource() {
        return this.transliterator;
    }

    public final long getTimeMs() {
        return this.startMs;
    }

    public final float getScreenScore() {
        return this.screenScore;
    }

    public final String getSide() {
        return this.side;
    }
}
