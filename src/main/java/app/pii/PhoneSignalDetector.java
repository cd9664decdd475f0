/*
 * Classifies chat text for phone and contact sharing signals. Keyword regexes run over root-locale
 * lowercase text to decide whether a message asks for a number or promises one. TypedValue label
 * lists decide whether a contact item was already found: hasContactSignal accepts a contact label,
 * or else defers to isNumberRequest, which needs a NUMBER label plus a number word. isGarbage
 * flags repetitive or near-empty text from token repetition and letter/digit counts.
 */
package app.pii;

import app.locale.LocaleText;
import app.worker.NgramCounter;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.collections.GroupingKt;

public abstract class PhoneSignalDetector {
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads; neither
     * threshold is read inside this class.
     */
    public static volatile float strictConfidence = 0.98f;
    public static volatile float minConfidence = 0.95f;

    // ── Label sets ───────────────────────────────────────────────────────────
    public static final Set contactLabels = SetsKt.setOf("PHONE", "PHONE_JOINED", "PHONE_CONFIRMED", "EMAIL", "HANDLE", "");
    public static final Set ignoredLabels = SetsKt.setOf("URL", "PARTIAL_PHONE", "NUMBER");

    /**
     * Word boundaries stop short entries such as "no", "wa" or "ph" from matching inside longer
     * words; all patterns are lowercase and case-sensitive, so callers lowercase the text first.
     */
    public static final Regex numberWords = new Regex("\\b(number|numbar|nambar|nambara|numbr|nmbr|no|num|mob|mobile|mobila|ph|phone|phona|cell|call|kola|dial|contact|whatsapp|vhatsaepa|wa|likho|likh|likha|likhakara|note|nota|save|sev|missed|sms|tel|landline|yeh|ye|yaha|this|here|mera|meri|my)\\b");

    /**
     * A match here vetoes a number request unless a callWords match is also present, so "order
     * number" alone does not count.
     */
    public static final Regex referenceWords = new Regex("\\b(reference|ref|order|tracking|transaction|txn|booking|pnr|invoice|ticket|otp|serial|roll|registration|policy|consignment|receipt|application|complaint|customer id|employee id|batch|model|imei)\\b");

    public static final Regex callWords = new Regex("\\b(call|phone|phona|mobile|mob|whatsapp|vhatsaepa|contact|dial|sms)\\b");

    public static final Regex giveNumberPhrases = new Regex("\\b(denge|dungi|dunga|dugi|de\\s*dungi|de\\s*dunga|bata\\s*dungi|bata\\s*denge|bata'?ungi|bataungi|bhej\\s*dungi|bhej\\s*denge|mil\\s*ja'?e?ga|mil\\s*jayega|mil\\s*jaega|le\\s*lena)\\b");

    public static final Regex blankPattern = new Regex("");
    /** Platform and payment words (WhatsApp, Instagram, UPI, …). */
    public static final Regex platformWords = new Regex("vhats|whats|watsap|wtsp|insta|telegram|snap|facebook|phesabuka|gmail|email|upi|yupi|paytm|phonepe|\\bqr\\b|kyu\\s*ara|scanner|skainara|payment|pementa");

    /** Asks for a number or id ("number do", "id batao", "milega kya"). */
    public static final Regex requestPhrases = new Regex("(nambara|number|numbar|nambar|a'?idi|\\bid\\b|kontaikta|contact)\\s*(to\\s*)?(do|doge|dogi|dijiye|diji'?e|bolo|boliye|batao|bata'?o|bata'?iye|bataiye|batate|bhejo|bhejega|likho|dena|de\\s*do|likha\\s*lo|nota|note|le\\s*lo|lo|milega|mila\\s*sakata|bheja?\\s*dena|chhoda?\\s*dena|chora\\s*dena)|\\b(milega|mil\\s*sakta|mil\\s*sakata)\\s*(kya|\\?)");

    /** Contact, platform and request words. */
    public static final Regex contactHints = new Regex("nambara|number|numbar|nambar|numbr|vhats|whats|watsap|wtsp|insta|telegram|snap|facebook|\\bid\\b|a'?idi|kontaikta|contact|phone|phona|mobile|moba|upi|yupi|gmail|email|jimela|paytm|phonepe|kola|call|likho|nota|note|doge|dogi|dijiye|diji'?e|bhejo|batao|bata'?o|bolo|boliye|milega");

    public static final Regex digitWords = new Regex("\\b(zero|jiro|one|vana|two|tu|three|thri|four|phora|five|phaiva|six|siksa|seven|sevana|eight|eta|nine|na'?ina|ek|eka|do|tin|teen|cara|char|panch|pamca|cha|chah|che|chhe|sat|saat|sata|ath|aath|atha|nau|das|dasa|double|dabala|triple|tripala)\\b");

    public static final Regex garbagePattern = new Regex("");

    /**
     * True for a promise to share something ("dungi", "bata denge", …) that names no
     * platform and does not itself ask for a number.
     */
    public static boolean isGiveNumberRequest(String text) {
        Locale locale = Locale.ROOT;
        // Lowercasing under the root locale keeps matching independent of the device locale.
        String lower = LocaleText.lowercase(locale, "ROOT", text, locale, "toLowerCase(...)");
        // A promise phrase alone is not enough: a platform word, or an explicit ask matched by
        // requestPhrases, excludes the text.
        return giveNumberPhrases.containsMatchIn(lower)
            && !blankPattern.containsMatchIn(lower) && !platformWords.containsMatchIn(lower)
            && !requestPhrases.containsMatchIn(lower);
    }

    public static boolean isSingleNumberToken(String text, String prev) {
        // The text's content is never inspected. With prev blank, "9876" or "" gives true and
        // "call 9876" gives false; any non-blank prev gives false.
        return (StringsKt.isBlank(prev) && TextFeatures.splitWords(text).size() <= 1);
    }

    /** A NUMBER label counts when a number word is present and no reference word, unless a call word is too. */
    public static boolean isNumberRequest(String text, List values) {
        // The scan stops at the first NUMBER label; without one, the text is never examined.
        Iterator iterator = values.iterator();
        boolean has = false;
        while (iterator.hasNext()) {
            String label = ((TypedValue) iterator.next()).type;
            if (Intrinsics.areEqual(label, "NUMBER")) { has = true; break; }
        }
        if (!has) return false;
        Locale locale = Locale.ROOT;
        String lower = LocaleText.lowercase(locale, "ROOT", text, locale, "toLowerCase(...)");
        if (!numberWords.containsMatchIn(lower)) return false;
        // Example: "call me, order number 5" matches a reference word and a call word, so it gives
        // true; "order number 5" gives false.
        if (referenceWords.containsMatchIn(lower)) return callWords.containsMatchIn(lower);
        return true;
    }

    public static boolean hasContactSignal(String text, List values) {
        Iterator iterator = values.iterator();
        boolean isContact = false;
        // Any one label from contactLabels ends the scan early and is enough by itself.
        while (true) {
            if (iterator.hasNext()) {
                if (contactLabels.contains(((TypedValue) iterator.next()).type)) { isContact = true; break; }
            } else break;
        }
        // Without a contact label, isNumberRequest rescans the same list for a NUMBER label and
        // then checks the text.
        if (!isContact && !isNumberRequest(text, values)) return false;
        return true;
    }

    /** True for repetitive text, a match of garbagePattern, or fewer than two letters/digits. */
    public static boolean isGarbage(String text) {
        Locale locale = Locale.ROOT;
        String lower = LocaleText.lowercase(locale, "ROOT", text, locale, "toLowerCase(...)");
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(lower);
        boolean find = m.find();

        List parts;
        // With no separator match, the whole lowercased text becomes the single part.
        if (!find) {
            parts = CollectionsKt.listOf(lower.toString());
        } else {
            ArrayList listParts = new ArrayList(10);
            int pos = 0;
            do {
                // Each part is the text between the previous match end and this match start; the
                // piece after the last match is added after the loop.
                listParts.add(lower.subSequence(pos, m.start()).toString());
                pos = m.end();
            } while (m.find());
            listParts.add(lower.subSequence(pos, lower.length()).toString());
            parts = listParts;
        }

        ArrayList tokens = new ArrayList();
        for (Object s : parts) {
            // Empty parts, such as those left by adjacent separators, are dropped before counting.
            if (((String) s).length() > 0) tokens.add(s);
        }

        // Repetition is only judged from four tokens upward, so short texts skip straight to the
        // later checks.
        if (tokens.size() >= 4) {
            Map bigramCounts = GroupingKt.eachCount(new NgramCounter(2, tokens));
            Iterable values = bigramCounts.values();
            Number maxCount = (Number) CollectionsKt.maxOrThrow((Iterable<Integer>) values);
            // The largest bigram count is divided by the token count. Example: 5 tokens with a top
            // count of 3 give 0.6, which is garbage; a top count of 2 gives 0.4, which is not
            // above the limit, so the checks continue.
            double ratio = maxCount.doubleValue() / tokens.size();
            if (ratio > 0.4) return true;
        }

        if (garbagePattern.containsMatchIn(text)) return true;

        int letterCount = 0;
        // Counts the letters and digits of the original text. Example: "?!" has 0 and "ok" has 2.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) letterCount++;
        }

        // Two or more letters or digits make the text acceptable; below that, it is garbage.
        if (letterCount >= 2) return false;

        return true;
    }
}
