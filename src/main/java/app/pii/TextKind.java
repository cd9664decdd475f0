package app.pii;

/** Why an OCR line of a camera frame is left out of the analysis. */
public enum TextKind {
    SHORT,
    UNSURE,
    NOT_HINDI,
    JUNK,
    SMALL,
    BACKGROUND,
    TEXTURED
}
