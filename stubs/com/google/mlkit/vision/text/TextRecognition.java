// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition, -devanagari): its
// recognizers need Play services' native models, which no JVM here runs. Its clients read with
// Tesseract instead: the Latin options in English (eng), the Devanagari options in Hindi (hin).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options instanceof DevanagariTextRecognizerOptions ? "hin" : "eng");
    }
}
