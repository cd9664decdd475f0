// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition, -devanagari): its
// recognizers need Play services' native models, which no JVM here runs. A plain stand-in: every
// image reads as having no text.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
