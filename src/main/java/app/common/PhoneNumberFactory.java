package app.common;

import app.pii.OcrLine;

import kotlin.Pair;

/** A number read in a camera frame, paired with the OCR line it was read from. */
public final class PhoneNumberFactory {
    private PhoneNumberFactory() {
    }

    public static Pair create(OcrLine line, String number) {
        return new Pair(line, number);
    }
}
