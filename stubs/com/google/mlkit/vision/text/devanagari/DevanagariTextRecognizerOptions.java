// Stand-in for ML Kit's DevanagariTextRecognizerOptions (com.google.mlkit:text-recognition-devanagari).
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private DevanagariTextRecognizerOptions() {
    }

    public static final class Builder {
        public DevanagariTextRecognizerOptions build() {
            return new DevanagariTextRecognizerOptions();
        }
    }
}
