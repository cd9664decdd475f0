package app.scan;

import app.evidence.TextLatinizer;

import kotlin.jvm.functions.Function1;

/** TextLatinizer::toLatin as a function: Devanagari OCR text in English letters. */
public final class FunctionReferenceAdapter implements Function1 {
    @Override
    public final Object invoke(Object text) {
        return TextLatinizer.toLatin((String) text);
    }
}
