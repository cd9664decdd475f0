package app.scan;

import app.evidence.TextLatinizer;
import app.pii.PiiDetector;

import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;
import kotlin.jvm.functions.Function1;

/**
 * The frame analysis' function references, by kind: 0 is TextLatinizer::toLatin (Devanagari OCR
 * text in English letters); 1 gives the texts heard since a time (ms), from PiiDetector.recentSpeech.
 */
public final class FunctionReferenceAdapter implements Function1 {
    public final int kind;

    public FunctionReferenceAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 1: {
                long since = ((Number) arg).longValue();
                List<String> texts = new ArrayList<>();
                synchronized (PiiDetector.recentSpeech) {
                    for (Triple<Long, String, String> heard : PiiDetector.recentSpeech) {
                        if (heard.getFirst() >= since) texts.add(heard.getThird());
                    }
                }
                return texts;
            }
            default:
                return TextLatinizer.toLatin((String) arg);
        }
    }
}
