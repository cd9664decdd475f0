// Stand-in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit:text-recognition).
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
