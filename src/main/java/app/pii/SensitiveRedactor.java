/*
 * Detects and masks contact details, phone numbers and off-platform invitations in chat messages.
 * processAll first replays earlier messages through analyzeMessage with no classifier, which
 * builds up a shared ScanState. It then analyses the current messages with the classifier and
 * returns one MaskResult for each. analyzeMessage normalises the text and runs PiiValidator
 * detection, extractNumber's reading of written and spoken numbers, and the intent classifier. It
 * then picks one flag type or builds a masked copy through tokenize, isIdentifierCandidate and
 * maskRanges. The word, multiplier and ambiguous tables live in static volatile fields that
 * loadConfig replaces and that number extraction reads.
 */
package app.pii;

import kotlin.ranges.RangesKt;

import app.sessions.JoinSeparatorFormatter;

import app.audio.SttWorkerFunction;

import app.core.StringConcat;

import app.ordering.DetectionSelector;

import app.scan.ScanState;

import kotlin.Pair;
import kotlin.Triple;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SensitiveRedactor {

    /**
     * Maps a normalised word to a code: either a string appended as it is, or "T" followed by a
     * digit for a tens word. It is empty until loadConfig runs, so before that no word is read as
     * a number.
     */
    public static volatile Object words = MapsKt.emptyMap();
    /**
     * Maps a normalised word to a string appended after digits already gathered; it only applies
     * once the current run already has digits.
     */
    public static volatile Object multipliers = MapsKt.emptyMap();
    /**
     * Words in this set still add digits but do not make a run strong on their own, so a run made
     * only of them needs three counted words to be kept.
     */
    public static volatile Set ambiguous = EmptySet.INSTANCE;

    /**
     * Applied after normalizeText and before PhoneticCodes.clean wherever text is prepared; being
     * public and volatile, it can be swapped at run time.
     */
    public static volatile Function1 mapper = new JoinSeparatorFormatter(18);

    /**
     * Matched against the combined lowercase text to flag a message as LINK: email signs, schemes,
     * dotted or slashed words, common top-level domains, spoken dot forms and mail provider names,
     * plus an escaped alternative.
     */
    public static final Regex linkPattern = new Regex("@|https?:|://|\\bwww\\b|[\\p{L}\\p{N}]\\.[\\p{L}\\p{N}]|[\\p{L}\\p{N}]/[\\p{L}\\p{N}]|\\.\\s*(com|net|org|xyz|info|online|site|io|biz|ly|link|live|store|shop|tech|club)\\b|\\.(in|me|co|app)\\b|\\b(dot|dat|daut|dota)\\s*(com|in|net|org|co|me|app|link|xyz)\\b|\\bdotcom\\b|\u0921\u0949\u091f|\\b(com|org|xyz)\\b|\\b(gmail|gmal|gmial|gamil|yahoo|hotmail|outlook|ymail|rediff(mail)?|protonmail|icloud)\\b");

    /**
     * Number, contact, app and payment words; a match opens the ID_CONTEXT checks and counts as a
     * signal that moves lastSignal.
     */
    public static final Regex numberPattern = new Regex("\\b(number|numbr|numbar|nambar|nambara|nambr|nmbr|nmber|nubmer|numer|numbe|no|num|numb|nbr|nomber|contact|contct|cntct|kontakt|mob|mobile|mobail|phone|fone|ph|whats ?app|what'?s ?app|whatsap|watsapp|watsap|whtsp|whtsapp|wtsp|wsp|wp|wa|insta(gram)?|insa|ig|snap(chat)?|snp|sc|fb|facebook|messenger|telegram|tele|tg|id|aidi|handle|username|user ?name|upi|gpay|paytm|phonepe|payment|account|ac|email|mail|gmail|link)\\b|\u0928\u0902\u092c\u0930|\u0928\u092e\u094d\u092c\u0930|\u0906\u0908\u0921\u0940|\u0906\u0907\u0921\u0940|\u0907\u0902\u0938\u094d\u091f\u093e|\u0907\u0928\u094d\u0938\u094d\u091f\u093e|\u0935\u094d\u0939\u093e\u091f\u094d\u0938\u090f\u092a|\u0935\u094d\u0939\u093e\u091f\u094d\u0938\u0910\u092a|\u092a\u0947\u091f\u0940\u090f\u092e|\u092e\u094b\u092c\u093e\u0907\u0932|\u092b\u094b\u0928");

    /**
     * Detection types treated as numeric: if any is present, the mask covers every number-like
     * token, and their values are not searched for literally.
     */
    public static final Set sensitiveTypes = SetsKt.setOf(new String[]{"PHONE", "NUMBER", "AADHAAR", "BANK_ACCOUNT"});

    /**
     * Used only to keep intents on short digit-free messages: with two words or fewer, an intent
     * survives only when one of these words appears.
     */
    public static final Regex contactPattern = new Regex("\\b(number|numbr|nambar|no|num|mobile|phone|contact|whats ?app|what'?s ?app|what ?shap|wp|watsapp|insta(gram)?|fb|facebook|messenger|telegram|snap(chat)?|sms|id|upi|gpay|paytm|phonepe)\\b");

    /**
     * A MOVE_OTHER_APP intent on a digit-free message is kept only when one of these words
     * appears; most alternatives are unanchored, so they also match inside longer words.
     */
    public static final Regex contextPattern = new Regex("(whats ?app|what'?s ?app|what ?shap|watsapp|\\bwp\\b|insta|\\bfb\\b|facebook|messenger|telegram|snap|number|nambar|mobile|phone|direct|bahar|outside)");

    /**
     * Folds the text to NFKC, then walks it by code point so that characters outside the basic
     * plane are handled whole. Code 128287 becomes "10", and code 127380 becomes " id " padded
     * with spaces so it tokenises apart. Regional indicators are mapped by subtracting 127365,
     * e.g. 127462 gives 97, a lowercase a.
     */
    public static String normalizeText(String text) {
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder(normalized.length());
        int i = 0;
        while (i < normalized.length()) {
            int cp = normalized.codePointAt(i);
            i += Character.charCount(cp);
            // Drop variation selectors, the keycap combiner and zero-width joiners
            if (cp != 65039 && cp != 65038 && cp != 8419 && cp != 8205) {
                if (cp == 128287) {
                    out.append("10");
                } else if (cp == 127380) {
                    out.append(" id ");
                } else if (127462 <= cp && cp < 127488) {
                    // Regional indicator symbols become plain lowercase letters
                    out.append((char) (cp - 127365));
                } else {
                    // Circled and other stylised numbers become their numeric value
                    if (Character.getType(cp) == 11) {
                        int numericValue = Character.getNumericValue(cp);
                        // Only values 0 to 20 are written out as numbers; numerals with no value
                        // (-1), fractional ones (-2) or larger values keep their original code
                        // point.
                        if (numericValue >= 0 && numericValue < 21) {
                            out.append(Character.getNumericValue(cp));
                            // Skips the appendCodePoint below, so the numeral is replaced rather
                            // than written twice.
                            continue;
                        }
                    }
                    out.appendCodePoint(cp);
                }
            }
        }
        return out.toString();
    }

    /**
     * History and current messages share one state, so counters, locks and per-sender memory from
     * history shape the current results. Only current messages produce output, one MaskResult
     * each, in order.
     */
    public static ArrayList processAll(List history, ArrayList current, SttWorkerFunction classifier, String key) {
        // Derives a value from 20 to 30 from the key; masking the sign bit keeps the remainder
        // non-negative. For example, a hash of 45 gives 45 % 11 = 1, and so 21.
        ScanState state = new ScanState((((key.hashCode() & Integer.MAX_VALUE) % 11) + 20));
        for (Object item : history) {
            ChatMessage message = (ChatMessage) item;
            // With no classifier, replay skips intent detection, so history only feeds the
            // counters and the number memory.
            analyzeMessage(state, message, null);
        }
        ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(current, 10));
        for (Object item : current) {
            ChatMessage message = (ChatMessage) item;
            results.add(analyzeMessage(state, message, classifier));
        }
        return results;
    }

    /**
     * Requires the keys "multipliers", "ambiguous" and "words". Each table is swapped in
     * separately in that order, so a missing later key throws JSONException after earlier tables
     * were already replaced. A concurrent reader can also see a mix of old and new tables.
     */
    public static void loadConfig(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        multipliers = parseStringMap(json, "multipliers");
        JSONArray ambiguousJson = json.getJSONArray("ambiguous");
        IntProgression range = RangesKt.until(0, ambiguousJson.length());
        List list = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            int index = it.nextInt();
            list.add(ambiguousJson.getString(index));
        }
        ambiguous = CollectionsKt.toSet(list);
        words = parseStringMap(json, "words");
    }

    /**
     * Copies one JSON object into a string map in the object's key order; the field must exist as
     * an object, or JSONException is thrown.
     */
    public static LinkedHashMap parseStringMap(JSONObject json, String field) throws JSONException {
        JSONObject obj = json.getJSONObject(field);
        Iterator<String> keys = obj.keys();
        Sequence keySequence = SequencesKt.asSequence(keys);
        LinkedHashMap result = new LinkedHashMap();
        Iterator it = keySequence.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            String key = (String) element;
            result.put(element, obj.getString(key));
        }
        return result;
    }

    /**
     * Masks every whitespace token that looks like part of a number or identifier. When no token
     * qualifies, the text would come back unchanged, so the whole message becomes "****" instead.
     */
    public static String redact(String text) {
        Iterable spans = tokenize(text);
        ArrayList list = new ArrayList();
        for (Object element : spans) {
            TextSpan span = (TextSpan) element;
            if (isIdentifierCandidate(span.text)) {
                list.add(element);
            }
        }
        ArrayList ranges = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Object item : list) {
            TextSpan span = (TextSpan) item;
            ranges.add(span.range);
        }
        String masked = maskRanges(text, ranges);
        return masked.equals(text) ? "****" : masked;
    }

    /**
     * Switches on the type's hash and then confirms with equals, so an unknown type or a hash
     * collision returns false. NUMBER counts only at 10 or more characters, so "12345" is not
     * sensitive; every other listed type counts at any length.
     */
    public static boolean isSensitive(TypedValue detection) {
        String type = detection.type;
        switch (type.hashCode()) {
            case -1981034679:
                if (type.equals("NUMBER") && detection.value.length() >= 10) {
                    return true;
                }
                break;
            case -515899122:
                if (type.equals("AADHAAR")) {
                    return true;
                }
                break;
            case 66081660:
                if (type.equals("EMAIL")) {
                    return true;
                }
                break;
            case 76105038:
                if (type.equals("PHONE")) {
                    return true;
                }
                break;
            case 84238:
                if (type.equals("UPI")) {
                    return true;
                }
                break;
            case 427409162:
                if (type.equals("BANK_ACCOUNT")) {
                    return true;
                }
                break;
            case 2123719208:
                if (type.equals("HANDLE")) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Reads numbers written with digits or as words, joining consecutive number tokens into a run.
     * A run ends at a word that is neither a number word, nor a multiplier with digits pending,
     * nor a PhoneticCodes known word, and flushDigits then decides whether to keep it. Kept runs
     * are concatenated with no separator, and null means nothing was kept.
     */
    public static String extractNumber(String text) {
        StringBuilder results = new StringBuilder();
        // Held in Ref wrappers so that flushDigits can replace the builder and reset the flags
        // this loop shares with it.
        Ref.ObjectRef digits = new Ref.ObjectRef();
        digits.element = new StringBuilder();
        Ref.IntRef count = new Ref.IntRef();
        Ref.BooleanRef strong = new Ref.BooleanRef();
        Ref.BooleanRef afterTens = new Ref.BooleanRef();
        Iterator it = tokenize(text).iterator();
        tokens:
        while (it.hasNext()) {
            String word = ((TextSpan) it.next()).text;
            for (int i = 0; i < word.length(); i++) {
                if (Character.isDigit(word.charAt(i))) {
                    // A token with digits contributes all of its digits
                    for (int j = 0; j < word.length(); j++) {
                        char c = word.charAt(j);
                        // Character.digit plus 48 turns any Unicode decimal digit into its ASCII
                        // form.
                        if (Character.isDigit(c)) {
                            ((StringBuilder) digits.element).append((char) (Character.digit(c, 10) + 48));
                        }
                    }
                    // A written digit makes the run strong and closes any pending tens word, so a
                    // following unit is appended rather than merged.
                    strong.element = true;
                    afterTens.element = false;
                    continue tokens;
                }
            }
            // Known phonetic codes count towards the three-word threshold without adding digits.
            if (PhoneticCodes.isKnown(word)) {
                count.element++;
            } else {
                String norm = PhoneticCodes.normalize(word);
                String code = norm.length() == 0 ? null : (String) ((Map) words).get(norm);
                String multiplier = (String) ((Map) multipliers).get(norm);
                // A multiplier needs digits already in the run; the same word at the start of a
                // run falls through to the words lookup and, if absent there, ends the run.
                if (multiplier != null && ((CharSequence) digits.element).length() > 0) {
                    ((StringBuilder) digits.element).append(multiplier);
                    count.element++;
                    strong.element = true;
                    afterTens.element = false;
                } else if (code == null) {
                    // An unrecognised word ends the current run; the next number token starts a
                    // fresh one.
                    flushDigits(digits, strong, count, results, afterTens);
                } else if (StringsKt.startsWith(code, "T", false)) {
                    // Tens word: written as its digit followed by 0
                    ((StringBuilder) digits.element).append(code.charAt(1)).append('0');
                    // For example, a code of "T4" has just appended "40"; afterTens lets a
                    // following unit merge into it.
                    count.element++;
                    afterTens.element = true;
                    if (!ambiguous.contains(norm)) {
                        strong.element = true;
                    }
                } else {
                    // A unit after a tens word replaces its trailing 0
                    if (afterTens.element && code.length() == 1) {
                        // For example, "40" followed by the unit code "7" becomes "4" and then
                        // "47"; codes longer than one character are appended after the 0 instead.
                        StringBuilder sb = (StringBuilder) digits.element;
                        sb.setLength(sb.length() - 1);
                    }
                    ((StringBuilder) digits.element).append(code);
                    count.element++;
                    afterTens.element = false;
                    if (!ambiguous.contains(norm)) {
                        strong.element = true;
                    }
                }
            }
        }
        // Flushes the last run, because inside the loop runs are only flushed when an unrecognised
        // word appears.
        flushDigits(digits, strong, count, results, afterTens);
        String result = results.toString();
        if (result.length() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Keeps the pending run only if something marked it strong or it spans at least three counted
     * words, so two ambiguous words alone are dropped. All four holders are reset whether or not
     * the run was kept.
     */
    public static final void flushDigits(Ref.ObjectRef digits, Ref.BooleanRef strong, Ref.IntRef count, StringBuilder results, Ref.BooleanRef afterTens) {
        if (((CharSequence) digits.element).length() > 0 && (strong.element || count.element >= 3)) {
            results.append((CharSequence) digits.element);
        }
        digits.element = new StringBuilder();
        count.element = 0;
        strong.element = false;
        afterTens.element = false;
    }

    /**
     * Prepares the token the same way analyzeMessage prepares text. It accepts the token if the
     * cleaned form has any digit, if the normalised form is a number word or multiplier, or if the
     * cleaned form is a known phonetic code. With empty tables, only digits and known words
     * qualify.
     */
    public static boolean isIdentifierCandidate(String word) {
        String cleaned = PhoneticCodes.clean((String) mapper.invoke(normalizeText(word)));
        String norm = PhoneticCodes.normalize(cleaned);
        for (int i = 0; i < cleaned.length(); i++) {
            if (Character.isDigit(cleaned.charAt(i))) {
                return true;
            }
        }
        String code = norm.length() == 0 ? null : (String) ((Map) words).get(norm);
        return code != null || ((Map) multipliers).containsKey(norm) || PhoneticCodes.isKnown(cleaned);
    }

    /**
     * Sorts the ranges with DetectionSelector(11), merges them, and replaces each merged span with
     * exactly four asterisks whatever its length; an empty list returns the text as it is.
     */
    public static String maskRanges(String text, ArrayList ranges) {
        if (ranges.isEmpty()) {
            return text;
        }
        ArrayList merged = new ArrayList();
        Iterable sorted = CollectionsKt.sortedWith(ranges, new DetectionSelector(11));
        Iterator it = sorted.iterator();
        while (it.hasNext()) {
            IntRange range = (IntRange) it.next();
            IntRange last = (IntRange) CollectionsKt.lastOrNull(merged);
            // Overlapping or adjacent ranges are merged into one
            if (last != null && range.getFirst() <= last.getLast() + 1) {
                // For example, 2..5 then 6..9 are adjacent and merge into 2..9. Each range is
                // compared only with the last kept one, so correct merging depends on the sort
                // order.
                merged.set(merged.size() - 1, new IntRange(last.getFirst(), Math.max(last.getLast(), range.getLast())));
            } else {
                merged.add(range);
            }
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        Iterator mergedIt = merged.iterator();
        while (mergedIt.hasNext()) {
            IntRange range = (IntRange) mergedIt.next();
            // Ranges are inclusive, so copying stops at a span's first index and resumes after its
            // last. For example, "my 98765 x" with range 3..7 gives "my **** x".
            sb.append(text, pos, range.getFirst());
            sb.append("****");
            pos = range.getLast() + 1;
        }
        return sb.append(text, pos, text.length()).toString();
    }

    /**
     * Classifies one message, builds its masked form and updates state along the way. At most one
     * type is chosen, in the priority NUMBER_LOCK, LINK, NUMBER_STREAK, LONG_NUMBER, ID_CONTEXT,
     * CONTACT_VALUE. A masked text is computed only when no type was chosen.
     */
    public static MaskResult analyzeMessage(ScanState state, ChatMessage message, Function2 classifier) {
        Map maskedEarlier = MapsKt.emptyMap();
        List empty = EmptyList.INSTANCE;
        // The counter advances even for messages that turn out empty, so every index-based window
        // includes them.
        int index = state.count + 1;
        state.count = index;
        String text = message.text;
        String clean = normalizeText(text);
        String trimmed = StringsKt.trim((CharSequence) StringsKt.replace(PhoneticCodes.clean((String) mapper.invoke(clean)), '\n', ' ', false)).toString();
        // The previous non-empty prepared text is passed to the classifier with this one; it is
        // read here before being overwritten below.
        String repeatCandidate = (String) state.previousText;
        if (trimmed.length() == 0) {
            return new MaskResult(null, null, empty, empty, maskedEarlier);
        }
        state.previousText = trimmed;
        String trimmedLower = trimmed.toLowerCase(Locale.ROOT);
        String cleanLower = PhoneticCodes.clean(clean).toLowerCase(Locale.ROOT);
        // Combines the mapped form and the plainly cleaned form, both lowercased, so the link and
        // number-word patterns can match either.
        String lower = StringConcat.joinLines(trimmedLower, "\n", cleanLower);
        // Only detections that isSensitive accepts are kept; the list stays mutable so a joined
        // phone can be added later.
        List typesNow = PiiValidator.detect(trimmed);
        ArrayList sensitiveNow = new ArrayList();
        for (Object element : typesNow) {
            TypedValue detection = (TypedValue) element;
            if (isSensitive(detection)) {
                sensitiveNow.add(element);
            }
        }
        List types = CollectionsKt.toMutableList(sensitiveNow);
        // Read from the prepared text, so normalised and mapped forms count as numbers.
        String extractedNumber = extractNumber(trimmed);
        // No classifier runs during history replay, when it is null, or for text already judged
        // garbage or a request for a number; the intent list is then empty.
        List spoken = (classifier == null || PhoneSignalDetector.isGarbage(trimmed) || PhoneSignalDetector.isGiveNumberRequest(trimmed)) ? empty : (List) classifier.invoke(trimmed, repeatCandidate);
        ArrayList confident = new ArrayList();
        for (Object element : spoken) {
            Pair p = (Pair) element;
            boolean keep;
            // Intents below PhoneSignalDetector.minConfidence are dropped; those above it can
            // still be suppressed on digit-free messages.
            if (((Number) p.getSecond()).floatValue() >= PhoneSignalDetector.minConfidence) {
                String label = (String) p.getFirst();
                boolean hasDigit = false;
                for (int i = 0; i < trimmed.length(); i++) {
                    if (Character.isDigit(trimmed.charAt(i))) {
                        hasDigit = true;
                        break;
                    }
                }
                // Without digits, very short or off-topic messages are not trusted
                boolean suppressed = false;
                if (!hasDigit) {
                    String lower2 = trimmed.toLowerCase(Locale.ROOT);
                    String[] wordsSplit = Pattern.compile("\\s+").split(lower2, 0);
                    int wordCount = 0;
                    for (String word : wordsSplit) {
                        if (word.length() > 0) {
                            wordCount++;
                        }
                    }
                    if (wordCount <= 2 && !contactPattern.containsMatchIn(lower2)
                            || label.equals("MOVE_OTHER_APP") && !contextPattern.containsMatchIn(lower2)) {
                        suppressed = true;
                    }
                }
                keep = !suppressed;
            } else {
                keep = false;
            }
            if (keep) {
                confident.add(element);
            }
        }
        List intents = CollectionsKt.sortedWith(confident, new DetectionSelector(12));
        // A number inside the lock window set by an earlier flagged message is flagged at once,
        // ahead of every other check.
        String type = extractedNumber != null && index <= state.lockUntil ? "NUMBER_LOCK" : null;
        if (type == null && linkPattern.containsMatchIn(lower)) {
            type = "LINK";
        }
        if (extractedNumber != null) {
            // NUMBER_STREAK needs this sender to have had a number within state.window messages;
            // e.g. with a window of 25, numbers at indexes 10 and 30 are 20 apart and flag. The
            // index is recorded even when another type has already won.
            Integer last = (Integer) ((HashMap) state.lastNumberIndexBySender).get(message.sender);
            if (type == null && last != null && index - last.intValue() <= state.window) {
                type = "NUMBER_STREAK";
            }
            // More than four digits, e.g. "98765", flags on its own, while "1234" does not.
            if (type == null && extractedNumber.length() > 4) {
                type = "LONG_NUMBER";
            }
            ((HashMap) state.lastNumberIndexBySender).put(message.sender, Integer.valueOf(index));
        }
        boolean hasNumberWord = numberPattern.containsMatchIn(lower);
        // ID context is examined only when a number word appears or a signal came within the last
        // 20 messages. The stricter repeat test needs a number word or a signal within 2.
        if (type == null && (hasNumberWord || index - state.lastSignal <= 20)) {
            boolean repeat = hasNumberWord || index - state.lastSignal <= 2;
            String lowered = trimmed.toLowerCase(Locale.ROOT);
            List tokens = tokenize(lowered);
            boolean shortReply = false;
            for (Object element : tokens) {
                TextSpan span = (TextSpan) element;
                // A token of at least four characters starting with @ is enough.
                if (StringsKt.startsWith(span.text, "@", false) && span.text.length() >= 4) {
                    shortReply = true;
                    break;
                }
            }
            if (!shortReply) {
                for (Object element : tokens) {
                    TextSpan span = (TextSpan) element;
                    // Tokens without @ are tested whole as a domain.
                    String domain = StringsKt.substringAfter(span.text, '@', span.text);
                    if (PiiValidator.isValidDomain(domain)) {
                        shortReply = true;
                        break;
                    }
                }
            }
            // Messages of four tokens or fewer also count when the classifier is at least 0.85
            // sure of SHARE_CONTACT. The raw classifier output is read here, not the filtered
            // intents.
            if (!shortReply && repeat && tokens.size() <= 4) {
                for (Object element : spoken) {
                    Pair p = (Pair) element;
                    if (Intrinsics.areEqual(p.getFirst(), "SHARE_CONTACT") && ((Number) p.getSecond()).floatValue() >= 0.85f) {
                        shortReply = true;
                        break;
                    }
                }
            }
            if (shortReply) {
                type = "ID_CONTEXT";
            }
        }
        // Sensitive detections raise a flag directly only for the sender "host"; for other senders
        // they lead to masking below.
        if (type == null && !types.isEmpty() && message.sender.equals("host")) {
            type = "CONTACT_VALUE";
        }
        if (extractedNumber != null) {
            HashMap recentBySender = (HashMap) state.recentBySender;
            String sender = message.sender;
            Object value = recentBySender.get(sender);
            if (value == null) {
                value = new ArrayDeque();
                recentBySender.put(sender, value);
            }
            ArrayDeque recent = (ArrayDeque) value;
            // Entries more than 50 messages older than this one are dropped before the new entry
            // is added.
            while (!recent.isEmpty() && index - ((Number) ((Triple) recent.first()).getFirst()).intValue() > 50) {
                recent.removeFirst();
            }
            recent.addLast(new Triple(Integer.valueOf(index), message, extractedNumber));
            boolean hasPhone = false;
            for (Object element : types) {
                if (Intrinsics.areEqual(((TypedValue) element).type, "PHONE")) {
                    hasPhone = true;
                    break;
                }
            }
            if (!hasPhone) {
                // Look for a phone number split across this sender's recent messages
                Pair joined = null;
                // Walks back from the newest entry, prepending each older extracted number. A
                // candidate is checked only once at least two entries are joined, and the walk
                // stops when the joined digits exceed 13.
                if (recent.size() >= 2) {
                    int i = recent.size() - 1;
                    if (i >= 0) {
                        String res = "";
                        while (true) {
                            int previous = i - 1;
                            res = ((Triple) recent.get(i)).getThird() + res;
                            if (res.length() > 13) {
                                break;
                            }
                            if (i < recent.size() - 1) {
                                // Strips a leading 91, 0 or 091 when the length matches, then
                                // requires exactly 10 digits starting with 6 to 9. For example, an
                                // earlier "98765" plus the current "43210" gives "9876543210" and
                                // succeeds.
                                String sub = res.length() == 12 && StringsKt.startsWith(res, "91", false) ? StringsKt.drop(res, 2)
                                        : (res.length() == 11 && StringsKt.startsWith(res, "0", false)) ? StringsKt.drop(res, 1)
                                        : (res.length() == 13 && StringsKt.startsWith(res, "091", false)) ? StringsKt.drop(res, 3)
                                        : res;
                                if (sub.length() != 10 || !StringsKt.contains("6789", sub.charAt(0), false)) {
                                    sub = null;
                                }
                                if (sub != null) {
                                    // The matched messages run from the oldest entry used up to
                                    // the current message.
                                    List window = CollectionsKt.toList(recent).subList(i, recent.size());
                                    ArrayList joinedMessages = new ArrayList(CollectionsKt.collectionSizeOrDefault(window, 10));
                                    for (Object element : window) {
                                        joinedMessages.add((ChatMessage) ((Triple) element).getSecond());
                                    }
                                    joined = new Pair(sub, joinedMessages);
                                    break;
                                }
                            }
                            if (previous < 0) {
                                break;
                            }
                            i = previous;
                        }
                    }
                }
                if (joined != null) {
                    String number = (String) joined.getFirst();
                    List list = (List) joined.getSecond();
                    types.add(new TypedValue("PHONE_JOINED", number));
                    ArrayList others = new ArrayList();
                    for (Object element : list) {
                        ChatMessage other = (ChatMessage) element;
                        // The current message is masked through the normal path below, so only
                        // earlier messages are redacted here, keyed by message id.
                        if (!other.messageId.equals(message.messageId)) {
                            others.add(element);
                        }
                    }
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(others, 10));
                    // Sized for that many entries, with at least 16 buckets.
                    LinkedHashMap redactedPrevious = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                    for (Object element : others) {
                        ChatMessage other = (ChatMessage) element;
                        redactedPrevious.put(other.messageId, redact(other.text));
                    }
                    maskedEarlier = redactedPrevious;
                }
            }
        }
        String masked = null;
        if (type == null) {
            boolean hasJoined = false;
            for (Object element : types) {
                if (Intrinsics.areEqual(((TypedValue) element).type, "PHONE_JOINED")) {
                    hasJoined = true;
                    break;
                }
            }
            // A joined phone masks every number-like token of the original text, falling back to a
            // whole "****" if no token matches.
            if (hasJoined) {
                masked = redact(text);
            } else if (!types.isEmpty()) {
                ArrayList ranges = new ArrayList();
                boolean anySensitive = false;
                for (Object element : types) {
                    if (sensitiveTypes.contains(((TypedValue) element).type)) {
                        anySensitive = true;
                        break;
                    }
                }
                if (anySensitive) {
                    // Numeric types also mask every token that reads as part of a number
                    ArrayList candidates = new ArrayList();
                    for (Object element : tokenize(text)) {
                        TextSpan span = (TextSpan) element;
                        if (isIdentifierCandidate(span.text)) {
                            candidates.add(element);
                        }
                    }
                    ArrayList candidateRanges = new ArrayList(CollectionsKt.collectionSizeOrDefault(candidates, 10));
                    for (Object element : candidates) {
                        candidateRanges.add(((TextSpan) element).range);
                    }
                    ranges.addAll(candidateRanges);
                }
                for (Object element : types) {
                    TypedValue detection = (TypedValue) element;
                    String detectedType = detection.type;
                    String detectValue = detection.value;
                    if (!sensitiveTypes.contains(detectedType)) {
                        // A HANDLE value with a colon and no slash is cut at the colon before
                        // searching, so only its first part is masked.
                        if (Intrinsics.areEqual(detection.type, "HANDLE") && StringsKt.contains(detectValue, ':', false) && !StringsKt.contains(detectValue, "/", false)) {
                            detectValue = StringsKt.substringBefore(detectValue, ':', detectValue);
                        }
                        // Finds each occurrence case-insensitively. The search resumes after the
                        // end of each match, so overlapping repeats are not found twice; an empty
                        // value would match at every index.
                        for (int start = StringsKt.indexOf(text, detectValue, 0, true); start >= 0; start = StringsKt.indexOf(text, detectValue, detectValue.length() + start, true)) {
                            ranges.add(RangesKt.until(start, detectValue.length() + start));
                        }
                    }
                }
                masked = maskRanges(text, ranges);
                // If the cleaned masked text still yields a sensitive detection, the whole message
                // is replaced instead of being partly masked.
                List redetected = PiiValidator.detect(PhoneticCodes.clean(masked));
                for (Object element : redetected) {
                    if (isSensitive((TypedValue) element)) {
                        masked = "****";
                        break;
                    }
                }
            }
        }
        // A mask identical to the original is reported as null.
        String flagged = masked != null && !masked.equals(text) ? masked : null;
        // Any number word, kept intent or sensitive detection marks this index as the latest
        // signal for the ID context windows.
        if (numberPattern.containsMatchIn(lower) || !intents.isEmpty() || !types.isEmpty()) {
            state.lastSignal = index;
        }
        // Any flag or detection locks the next 40 messages, so a number in one of them becomes
        // NUMBER_LOCK.
        if (type != null || !types.isEmpty()) {
            state.lockUntil = index + 40;
        }
        return new MaskResult(type, flagged, types, intents, maskedEarlier);
    }

    /**
     * Splits on whitespace and keeps each token with its inclusive character range in the given
     * string, which maskRanges uses directly; empty or all-space text gives an empty list.
     */
    public static List tokenize(String text) {
        List matches = SequencesKt.toList(new Regex("\\S+").findAll(text, 0));
        ArrayList spans = new ArrayList(CollectionsKt.collectionSizeOrDefault(matches, 10));
        Iterator it = matches.iterator();
        while (it.hasNext()) {
            MatchResult match = (MatchResult) it.next();
            spans.add(new TextSpan(match.getValue(), match.getRange()));
        }
        return spans;
    }
}
