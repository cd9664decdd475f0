package app.pii;

import app.scan.FunctionReferenceAdapter;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** One camera frame as the frame analysis takes it: its OCR lines by script, the person score and whose track it is. */
public final class OcrFrame {
    /** Frame time. */
    public final long timeMs;
    /** When the track's session started. */
    public final long sessionStartMs;
    /** How much of the frame a person fills, 0..1. */
    public final float personScore;
    /** Latin OCR lines (OcrLine). */
    public final List latinLines;
    /** Devanagari OCR lines (OcrLine). */
    public final List devanagariLines;
    public final FunctionReferenceAdapter transliterator;
    /** Score of the frame being a phone screen, or -1 when unknown. */
    public final float screenScore;
    /** The tracker key: call and track. */
    public final String callId;
    public final String track;
    /** "HOST" or "USER". */
    public final String side;

    public OcrFrame(long timeMs, long sessionStartMs, float personScore, List latinLines, List devanagariLines, FunctionReferenceAdapter transliterator,
                         float screenScore, String callId, String track, String side) {
        this.timeMs = timeMs;
        this.sessionStartMs = sessionStartMs;
        this.personScore = personScore;
        this.latinLines = latinLines;
        this.devanagariLines = devanagariLines;
        this.transliterator = transliterator;
        this.screenScore = screenScore;
        this.callId = callId;
        this.track = track;
        this.side = side;
    }

    public final List getDevanagariLines() {
        return this.devanagariLines;
    }

    public final Function1 getTransliterator() {
        return this.transliterator;
    }

    public final long getTimeMs() {
        return this.timeMs;
    }

    public final float getScreenScore() {
        return this.screenScore;
    }

    public final String getSide() {
        return this.side;
    }
}
