package app.evidence;

import app.latinizer.LatinizerInit;

import android.icu.text.Transliterator;
import kotlin.Lazy;
import kotlin.LazyKt;

/** Best-effort transliteration to Latin script; returns the input unchanged where no transliterator is available or it fails. */
public final class TextLatinizer {
    public static final TextLatinizer INSTANCE = new TextLatinizer();

    public static final Lazy transliterator;

    static {
        transliterator = LazyKt.lazy(new LatinizerInit(1));
    }

    public static String toLatin(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Digits, punctuation and Latin letters are passed over. Text made only of these
            // returns unchanged without touching the transliterator.
            if (!Character.isLetter(c) || Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN) {
                i++;
            } else {
                Transliterator instance = (Transliterator) transliterator.getValue();
                if (instance != null) {
                    try {
                        // The first non-Latin letter causes the whole text to be transliterated,
                        // not only the rest of it.
                        return instance.transliterate(text);
                    } catch (Throwable e) {
                        return text;
                    }
                }
                return text;
            }
        }
        return text;
    }
}
