package app.pii;

import java.util.List;

/** What one checked line holds: its model intents and values, the line's score and the host's refusal score. */
public final class Detection {
    public final String side;
    public final String source;
    public final String text;
    /** (label, score) pairs at or above the minimum confidence, best first. */
    public final List<kotlin.Pair<String, Float>> intents;
    /** TypedValue items found in the line. */
    public final List<TypedValue> values;
    /** The highest label score of the line. */
    public final float score;
    public final float refusal;
    /** The line was read from the camera (OCR or QR). */
    public final boolean camera;

    /** mask: the parameters left at their defaults (camera, from the source). */
    public Detection(String side, String source, String text, List intents, List values, float score, float refusal, int mask) {
        this.side = side;
        this.source = source;
        this.text = text;
        this.intents = intents;
        this.values = values;
        this.score = score;
        this.refusal = refusal;
        this.camera = source.startsWith("OCR") || source.equals("QR");
    }

    /** A model intent, a contact value, or a number where a number is asked for. */
    public boolean isFlagged() {
        return !this.intents.isEmpty() || PhoneSignalDetector.hasContactSignal(this.text, this.values);
    }

    /** A contact value, or an intent with a line score of at least the strict confidence. */
    public boolean isStrong() {
        for (Object v : this.values) {
            if (PhoneSignalDetector.contactLabels.contains(((TypedValue) v).type)) {
                return true;
            }
        }
        return !this.intents.isEmpty() && this.score >= PhoneSignalDetector.strictConfidence;
    }
}
