package app.locale;

import java.util.Locale;

/** Lower-cases text in the given locale (the null checks of the Kotlin call are kept as arguments). */
public final class LocaleText {
    private LocaleText() {
    }

    public static String lowercase(Locale locale, String localeName, String text, Locale textLocale, String expression) {
        return text.toLowerCase(textLocale);
    }
}
