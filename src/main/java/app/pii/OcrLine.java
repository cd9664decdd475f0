package app.pii;

/** One OCR line of a camera frame, its scores and its box as fractions of the frame. */
public final class OcrLine {
    public final String text;
    public final float confidence;
    /** Scores in 0..1, or -1 when unknown. */
    public final float score;
    public final float clothes;
    public final float behind;
    public final float handwriting;
    public final float skin;
    public final float top;
    public final float left;
    public final float bottom;
    public final float right;

    public OcrLine(String text, float confidence, float score, float clothes, float behind, float handwriting, float skin, float top, float left, float bottom, float right) {
        this.text = text;
        this.confidence = confidence;
        this.score = score;
        this.clothes = clothes;
        this.behind = behind;
        this.handwriting = handwriting;
        this.skin = skin;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public final String getText() {
        return text;
    }

    public final float getConfidence() {
        return confidence;
    }

    public final float getHeight() {
        return bottom - top;
    }

    public final float getCenterX() {
        return (left + right) / 2f;
    }

    public final float getCenterY() {
        return (top + bottom) / 2f;
    }

    /** The same line with another text (the data-class copy). */
    public final OcrLine copy(String text) {
        return new OcrLine(text, confidence, score, clothes, behind, handwriting, skin, top, left, bottom, right);
    }
}
