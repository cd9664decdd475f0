/*
 * Sorts an image into a verdict string from its QR codes, recognised text lines and (label,
 * probability) pairs, taking the first check that fires. The order is: any QR code, lines holding
 * digit runs, footer text on images not labelled Screenshot, number-like text, then URL or contact
 * cues. After those come profile words, handwriting and paper labels, with the label-only verdict
 * last, which can be null. classify filters lines by confidence, height and alphanumeric count
 * before the text checks. computeFeatures turns one line's symbols into HandStats for the
 * handwriting test. Most text is normalised through SensitiveRedactor and PhoneticCodes before
 * pattern matching.
 */
package app.pii;

import app.sessions.JoinSeparatorFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import java.util.Collections;

public abstract class ScreenshotClassifier {

    public static final Regex DEVICE_PATTERN;
    public static final Set PAPER_LABELS;
    public static final Regex CONTACT_PATTERN;
    public static final Regex PROFILE_PATTERN;
    public static final Set DIGIT_LIKE_CHARS;
    public static final Regex URL_PATTERN;
    public static final Regex TIME_SIZE_PATTERN;

    /**
     * Returns QR, NUMBER, CONTACT, PROFILE, HANDWRITING, PAPER, or whatever labelVerdict gives,
     * which may be null. Each label is a Pair of a String name and a Number probability. The first
     * check that succeeds decides, so reordering the checks changes verdicts.
     */
    public static String classify(List qrCodes, ArrayList lines, int width, List labels) {
        Intrinsics.checkNotNullParameter(labels, "labels");
        if (!qrCodes.isEmpty()) {
            return "QR";
        }
        float widthF = width;
        // The minimum readable text height scales with image width. For example, width 1080 gives
        // (int) 19.44 = 19 px. Narrow images fall back to 8 px.
        int minHeight = (int) (0.018f * widthF);
        if (minHeight < 8) {
            minHeight = 8;
        }
        ArrayList readableLines = new ArrayList();
        for (Object obj : lines) {
            TextLine textLine = (TextLine) obj;
            float confidence = textLine.confidence;
            // A confidence of exactly 0 is let through like a confident line rather than rejected
            // as low.
            if ((confidence == 0.0f || confidence >= 0.15f) && textLine.height >= minHeight && hasEnoughAlnum(textLine)) {
                readableLines.add(obj);
            }
        }
        // The second pass demands higher confidence but only 6 px of height. It keeps small,
        // confident lines the first pass drops, such as an 8 px line at 0.6 when minHeight is 19.
        ArrayList confidentLines = new ArrayList();
        for (Object obj : lines) {
            TextLine textLine = (TextLine) obj;
            float confidence = textLine.confidence;
            if ((confidence == 0.0f || confidence >= 0.5f) && textLine.height >= 6 && hasEnoughAlnum(textLine)) {
                confidentLines.add(obj);
            }
        }
        // Union of both passes in first-seen order; a line present in both lists is kept once.
        List textLines = CollectionsKt.distinct(CollectionsKt.plus((Collection) readableLines, (Iterable) confidentLines));

        // A line counts as a number when it holds a long run of digits (or digit-like letters)
        // or is mostly digits, and is large or confident enough.
        boolean hasNumberLine = false;
        for (Object obj : lines) {
            TextLine line = (TextLine) obj;
            // This loop scans all raw lines, not only the filtered ones. Clock times, percentages
            // and data sizes are blanked first so values like 10:45, 85% or 12 mb do not form
            // digit runs.
            String stripped = TIME_SIZE_PATTERN.replace(line.text, " ");
            Object codes = PhoneticCodes.INSTANCE;
            String cleaned = PhoneticCodes.clean(SensitiveRedactor.normalizeText(stripped));
            int runLength = 0;
            int runDigits = 0;
            int longestRun = 0;
            // Digits and digit-like letters extend a run, and spaces, hyphens and dots are passed
            // over without breaking it. Any other character closes the run, which only counts if
            // it holds at least two real digits. For example, cleaned text 98-76 5O1 gives a run
            // of 7 with 6 digits.
            for (int i = 0; i < cleaned.length(); i++) {
                char ch = cleaned.charAt(i);
                if (Character.isDigit(ch)) {
                    runLength++;
                    runDigits++;
                } else if (DIGIT_LIKE_CHARS.contains(ch)) {
                    runLength++;
                } else if (ch != ' ' && ch != '-' && ch != '.') {
                    if (runDigits >= 2) {
                        longestRun = Math.max(longestRun, runLength);
                    }
                    runLength = 0;
                    runDigits = 0;
                }
            }
            // Closes a run that reaches the end of the text.
            if (runDigits >= 2) {
                longestRun = Math.max(longestRun, runLength);
            }
            // Fallback when no run reaches 5. The line still qualifies if it has at least five
            // digits making up half or more of its letters and digits. For example, 12 ab 345 has
            // 5 digits of 7.
            if (longestRun < 5) {
                String stripped2 = TIME_SIZE_PATTERN.replace(line.text, " ");
                Object codes2 = PhoneticCodes.INSTANCE;
                String cleaned2 = PhoneticCodes.clean(SensitiveRedactor.normalizeText(stripped2));
                int digitCount = 0;
                for (int i = 0; i < cleaned2.length(); i++) {
                    if (Character.isDigit(cleaned2.charAt(i))) {
                        digitCount++;
                    }
                }
                int alnumCount = 0;
                for (int i = 0; i < cleaned2.length(); i++) {
                    if (Character.isLetterOrDigit(cleaned2.charAt(i))) {
                        alnumCount++;
                    }
                }
                if (!(digitCount >= 5 && digitCount * 2 >= alnumCount)) {
                    continue;
                }
            }
            // Either size route qualifies a number line. The first needs confidence of at least
            // 0.15, so a zero-confidence line can only pass through the second, with height 6 or
            // more.
            int height = line.height;
            if (height >= minHeight && line.confidence >= 0.15f) {
                hasNumberLine = true;
                break;
            }
            float confidence = line.confidence;
            if ((confidence == 0.0f || confidence >= 0.5f) && height >= 6) {
                hasNumberLine = true;
                break;
            }
        }
        if (hasNumberLine) {
            return "NUMBER";
        }

        // A Screenshot label at 0.5 or above skips the footer-text check entirely.
        boolean isCollection = labels instanceof Collection;
        boolean notScreenshot = true;
        if (!isCollection || !labels.isEmpty()) {
            for (Object obj : labels) {
                Pair pair = (Pair) obj;
                String label = (String) pair.getFirst();
                float prob = ((Number) pair.getSecond()).floatValue();
                if (Intrinsics.areEqual(label, "Screenshot") && prob >= 0.5f) {
                    notScreenshot = false;
                    break;
                }
            }
        }
        if (notScreenshot) {
            // Small text near the bottom edge that is not a camera watermark.
            boolean hasFooterText = false;
            for (Object obj : lines) {
                TextLine line = (TextLine) obj;
                Intrinsics.checkNotNullParameter(line, "l");
                String text = line.text;
                // Footer text must sit on the bottom edge, reach 0.15 confidence and be no taller
                // than 3.5% of width (up to 37.8, so 37 px at width 1080). It also needs four or
                // more letters.
                if (line.bottomEdge && line.confidence >= 0.15f && line.height <= 0.035f * widthF) {
                    int letterCount = 0;
                    for (int i = 0; i < text.length(); i++) {
                        if (Character.isLetter(text.charAt(i))) {
                            letterCount++;
                        }
                    }
                    if (letterCount >= 4) {
                        float left = line.left;
                        // left and right are compared as fractions, so the line must start within
                        // 0.35 or end at 0.65 or beyond. Text matching the watermark words,
                        // lowercased under Locale.ROOT to avoid locale-specific casing, is
                        // excluded.
                        if (0.0f <= left && left <= 0.35f || line.right >= 0.65f) {
                            Locale locale = Locale.ROOT;
                            if (!DEVICE_PATTERN.containsMatchIn(text.toLowerCase(locale))) {
                                hasFooterText = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (hasFooterText) {
                return "CONTACT";
            }
        }
        // With no usable text the verdict comes from the labels alone, possibly null.
        if (textLines.isEmpty()) {
            return labelVerdict(labels);
        }
        ArrayList texts = new ArrayList(CollectionsKt.collectionSizeOrDefault(textLines, 10));
        for (Object obj : textLines) {
            texts.add(((TextLine) obj).text);
        }
        // Distinct texts are joined by newlines, and a limit of -1 means nothing is truncated.
        String joined = CollectionsKt.joinToString(CollectionsKt.distinct(texts), "\n", "", "", -1, "...", new JoinSeparatorFormatter(17));
        // Collapses spaced dots between letters or digits, so name . com becomes name.com and the
        // URL pattern can still match it.
        Pattern dotPattern = Pattern.compile("(?<=[\\p{L}\\p{N}])\\s*\\.\\s*(?=[\\p{L}\\p{N}])");
        Intrinsics.checkNotNullExpressionValue(dotPattern, "compile(...)");
        Intrinsics.checkNotNullParameter(joined, "input");
        String dotsJoined = dotPattern.matcher(joined).replaceAll(".");
        Intrinsics.checkNotNullExpressionValue(dotsJoined, "replaceAll(...)");
        Object codes = PhoneticCodes.INSTANCE;
        Function1 mapper = SensitiveRedactor.mapper;
        String normalized = PhoneticCodes.clean((String) mapper.invoke(dotsJoined));
        Locale locale = Locale.ROOT;
        String lowered = normalized.toLowerCase(locale);
        // Three or more digits, each optionally preceded by one space or hyphen, so 98 7-6
        // matches.
        Pattern digitPattern = Pattern.compile("\\d(?:[\\s-]?\\d){2,}");
        Intrinsics.checkNotNullExpressionValue(digitPattern, "compile(...)");
        // Times, percentages and sizes are stripped first, as in the per-line checks.
        if (digitPattern.matcher(TIME_SIZE_PATTERN.replace(normalized, " ")).find()) {
            return "NUMBER";
        }
        // Per-line extraction catches numbers the joined-text pattern misses. An extracted value
        // of three or more characters is enough for NUMBER.
        boolean hasNumber = false;
        for (Object obj : textLines) {
            TextLine line = (TextLine) obj;
            Object lineCodes = PhoneticCodes.INSTANCE;
            String lineText = SensitiveRedactor.normalizeText(line.text);
            String number = SensitiveRedactor.extractNumber(PhoneticCodes.clean((String) mapper.invoke(TIME_SIZE_PATTERN.replace(lineText, " "))));
            if ((number != null ? number.length() : 0) >= 3) {
                hasNumber = true;
                break;
            }
        }
        if (hasNumber) {
            return "NUMBER";
        }
        // Any URL cue, including a bare @, skips every remaining check and falls through to
        // CONTACT at the end.
        if (!URL_PATTERN.containsMatchIn(lowered)) {
            Object validator = PiiValidator.INSTANCE;
            Iterable tokens = PiiValidator.tokensOf(normalized);
            boolean hasContactToken = false;
            for (Object obj : tokens) {
                // A token whose type is in the contact label set leads to CONTACT, as does a
                // contact keyword match on the lowered text.
                if (PhoneSignalDetector.contactLabels.contains(((TypedValue) obj).type)) {
                    hasContactToken = true;
                    break;
                }
            }
            if (!hasContactToken && !CONTACT_PATTERN.containsMatchIn(lowered)) {
                Iterator words = new Regex("\\S+").findAll(lowered, 0).iterator();
                boolean hasValidWord = false;
                while (words.hasNext()) {
                    MatchResult match = (MatchResult) words.next();
                    Object wordValidator = PiiValidator.INSTANCE;
                    // Each whitespace-separated word is trimmed of surrounding punctuation. If
                    // PiiValidator.isValid accepts any of them, the result is CONTACT.
                    if (PiiValidator.isValid(StringsKt.trim(match.getValue(), new char[]{'.', ',', '!', '?', ':', '"', '\''}))) {
                        hasValidWord = true;
                        break;
                    }
                }
                if (!hasValidWord) {
                    // Only reached with no contact signal at all. Profile words are checked first,
                    // then handwriting among readableLines only, then a paper label.
                    if (PROFILE_PATTERN.containsMatchIn(lowered)) {
                        return "PROFILE";
                    }
                    boolean handwritten = false;
                    for (Object obj : readableLines) {
                        if (computeFeatures((TextLine) obj).handwritten) {
                            handwritten = true;
                            break;
                        }
                    }
                    if (handwritten) {
                        return "HANDWRITING";
                    }
                    boolean paper = false;
                    if (!isCollection || !labels.isEmpty()) {
                        for (Object obj : labels) {
                            Pair pair = (Pair) obj;
                            String label = (String) pair.getFirst();
                            float prob = ((Number) pair.getSecond()).floatValue();
                            // This path accepts paper labels at 0.5, while labelVerdict needs 0.55
                            // for the same set.
                            if (PAPER_LABELS.contains(label) && prob >= 0.5f) {
                                paper = true;
                                break;
                            }
                        }
                    }
                    if (paper) {
                        return "PAPER";
                    }
                    return labelVerdict(labels);
                }
            }
        }
        return "CONTACT";
    }

    /**
     * Counts letters and digits in any script and needs at least three, so ok! fails with two and
     * ok1 passes.
     */
    public static final boolean hasEnoughAlnum(TextLine line) {
        String text = line.text;
        int length = text.length();
        int charCount = 0;
        for (int i = 0; i < length; i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                charCount++;
            }
        }
        return charCount >= 3;
    }

    /**
     * Measures how irregular one line's ink is: height and baseline spread relative to mean
     * height, the range of word angles, the range of symbol confidences, and the lowest
     * confidence. handwritten is set by mixed scripts, by a baseline spread of at least 0.1
     * together with a height spread of at least 0.15, or by a word-angle range of 8 or more.
     */
    public static HandStats computeFeatures(TextLine textLine) {
        Intrinsics.checkNotNullParameter(textLine, "l");
        Iterable symbols = textLine.symbols;
        ArrayList inkSymbols = new ArrayList();
        // Only symbols with positive height and at least one letter or digit are measured.
        for (Object obj : symbols) {
            Symbol symbol = (Symbol) obj;
            if (symbol.height > 0) {
                String symbolText = symbol.text;
                for (int i = 0; i < symbolText.length(); i++) {
                    if (Character.isLetterOrDigit(symbolText.charAt(i))) {
                        inkSymbols.add(obj);
                        break;
                    }
                }
            }
        }
        String text = textLine.text;
        StringBuilder sb = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            }
        }
        String alnum = sb.toString();
        ArrayList scripts = new ArrayList(alnum.length());
        for (int i = 0; i < alnum.length(); i++) {
            char ch = alnum.charAt(i);
            // ASCII digits ('0' up to but not including ':') are mapped to LATIN, while Common and
            // Inherited scripts are dropped next. So a line of non-Latin letters with ASCII digits
            // counts as mixed.
            scripts.add('0' <= ch && ch < ':' ? Character.UnicodeScript.LATIN : Character.UnicodeScript.of(ch));
        }
        ArrayList letterScripts = new ArrayList();
        for (Object obj : scripts) {
            Character.UnicodeScript script = (Character.UnicodeScript) obj;
            if (script != Character.UnicodeScript.COMMON && script != Character.UnicodeScript.INHERITED) {
                letterScripts.add(obj);
            }
        }
        // Mixing writing systems in one line is treated as a handwriting hint.
        boolean mixedScripts = CollectionsKt.toSet(letterScripts).size() >= 2;
        // With fewer than three ink symbols the stats are neutral and the minimum confidence is 1,
        // so only mixed scripts can flag such a line.
        if (inkSymbols.size() < 3) {
            return new HandStats(0.0f, 0.0f, 0.0f, 0.0f, 1.0f, mixedScripts);
        }
        ArrayList heights = new ArrayList(CollectionsKt.collectionSizeOrDefault(inkSymbols, 10));
        for (Object obj : inkSymbols) {
            heights.add(Float.valueOf(((Symbol) obj).height));
        }
        float averageHeight = (float) CollectionsKt.averageOfFloat((Iterable<Float>) heights);
        // Dividing by the mean height makes the spread independent of text size. For example,
        // heights 10, 12 and 14 give a deviation of about 1.63 and a spread of 0.136. The mean is
        // positive because only positive heights were kept.
        float heightSpread = stdDev(heights) / averageHeight;
        // Symbols without descenders or tall punctuation, so their bottoms should line up.
        ArrayList flatSymbols = new ArrayList();
        symbolLoop:
        for (Object obj : inkSymbols) {
            String symbolText = ((Symbol) obj).text;
            for (int i = 0; i < symbolText.length(); i++) {
                // Symbols containing any descender or tall punctuation character are left out. The
                // match is case-sensitive, so only the lowercase letters listed are excluded.
                if (StringsKt.contains("gjpqy,;()[]{}|/", symbolText.charAt(i), false)) {
                    continue symbolLoop;
                }
            }
            flatSymbols.add(obj);
        }
        ArrayList bottoms = new ArrayList(CollectionsKt.collectionSizeOrDefault(flatSymbols, 10));
        for (Object obj : flatSymbols) {
            bottoms.add(Float.valueOf(((Symbol) obj).bottom));
        }
        // The baseline spread needs at least three flat symbols; otherwise it stays 0.
        float baselineSpread = bottoms.size() >= 3 ? stdDev(bottoms) / averageHeight : 0.0f;
        List wordAngles = textLine.wordAngles;
        float angleRange;
        if (wordAngles.size() >= 2) {
            Iterable angles = wordAngles;
            // The spread between the largest and smallest word angle needs at least two angles.
            angleRange = Collections.max((Collection<Float>) angles) - Collections.min((Collection<Float>) angles);
        } else {
            angleRange = 0.0f;
        }
        ArrayList confidences = new ArrayList(CollectionsKt.collectionSizeOrDefault(inkSymbols, 10));
        for (Object obj : inkSymbols) {
            confidences.add(Float.valueOf(((Symbol) obj).confidence));
        }
        ArrayList positiveConfidences = new ArrayList();
        for (Object obj : confidences) {
            // Zero confidences are ignored, so the range and minimum use only positive values.
            // With none left, the minimum defaults to 1.
            if (((Number) obj).floatValue() > 0.0f) {
                positiveConfidences.add(obj);
            }
        }
        float confidenceRange = 0.0f;
        if (positiveConfidences.size() >= 2) {
            confidenceRange = Collections.max((Collection<Float>) positiveConfidences) - Collections.min((Collection<Float>) positiveConfidences);
        }
        Iterator iterator = positiveConfidences.iterator();
        Float lowestConfidence;
        if (iterator.hasNext()) {
            float lowest = ((Number) iterator.next()).floatValue();
            while (iterator.hasNext()) {
                lowest = Math.min(lowest, ((Number) iterator.next()).floatValue());
            }
            lowestConfidence = Float.valueOf(lowest);
        } else {
            lowestConfidence = null;
        }
        float minConfidence = lowestConfidence != null ? lowestConfidence.floatValue() : 1.0f;
        return new HandStats(heightSpread, baselineSpread, angleRange, confidenceRange, minConfidence, mixedScripts || (baselineSpread >= 0.1f && heightSpread >= 0.15f) || angleRange >= 8.0f);
    }

    /**
     * A Tattoo label at 0.5 or above wins over any paper label regardless of list order, because
     * it gets a full pass first. Paper then needs 0.55, and otherwise the result is null.
     */
    public static String labelVerdict(List list) {
        boolean isCollection = list instanceof Collection;
        if (!isCollection || !list.isEmpty()) {
            for (Object obj : list) {
                Pair pair = (Pair) obj;
                String label = (String) pair.getFirst();
                float prob = ((Number) pair.getSecond()).floatValue();
                if (Intrinsics.areEqual(label, "Tattoo") && prob >= 0.5f) {
                    return "HANDWRITING";
                }
            }
        }
        if (!isCollection || !list.isEmpty()) {
            for (Object obj : list) {
                Pair pair = (Pair) obj;
                String label = (String) pair.getFirst();
                float prob = ((Number) pair.getSecond()).floatValue();
                if (PAPER_LABELS.contains(label) && prob >= 0.55f) {
                    return "PAPER";
                }
            }
        }
        return null;
    }

    /**
     * Population standard deviation, dividing by n rather than n-1. Callers pass at least three
     * values; an empty list would give NaN.
     */
    public static float stdDev(ArrayList values) {
        double average = CollectionsKt.averageOfFloat((Iterable<Float>) values);
        double sumSquares = 0.0d;
        for (Object obj : values) {
            double deviation = average - ((Number) obj).floatValue();
            sumSquares += deviation * deviation;
        }
        return (float) Math.sqrt(sumSquares / values.size());
    }

    static {
        // The patterns are lowercase and are matched against lowercased text. DEVICE_PATTERN holds
        // camera-maker and lens watermark words plus megapixel counts such as 50mp.
        Regex regex = new Regex("shot on|iqoo|vivo|oneplus|redmi|xiaomi|samsung|galaxy|oppo|realme|poco|motorola|moto|nokia|honor|huawei|pixel|nothing|tecno|infinix|lava|camera|triple|dual|quad|\\bai\\b|\\d+ ?mp\\b|portrait|leica|zeiss|hasselblad");
        DEVICE_PATTERN = regex;
        PAPER_LABELS = SetsKt.setOf(new String[]{"Paper", "Receipt", "Menu", "Whiteboard"});
        CONTACT_PATTERN = new Regex("\\b(number|numbr|numbar|nambar|nambara|nmbr|nmber|nbr|num|mobile|mob|phone|fone|contact|contct|cntct|call me|whats ?app|what'?s ?app|whatsap|watsapp|watsap|whtsp|wtsp|wsp|wp|insta(gram)?|snap(chat)?|snp|telegram|tele|facebook|fb|messenger|upi|gpay|paytm|phonepe|email|e-?mail|gmail|id|aidi|handle|username)\\b|\u0928\u0902\u092c\u0930|\u0928\u092e\u094d\u092c\u0930|\u092e\u094b\u092c\u093e\u0907\u0932|\u092b\u094b\u0928|\u0935\u094d\u0939\u093e\u091f\u094d\u0938\u090f\u092a|\u0907\u0902\u0938\u094d\u091f\u093e");
        PROFILE_PATTERN = new Regex("\\b(followers?|following|posts|edit profile|profile|follow|subscribe|subscribers|reels|story|stories|highlights|mutual|bio|dm|message|chats?|online|last seen|typing|contact info)\\b");
        // Characters that extend a digit run without counting toward its real-digit total.
        DIGIT_LIKE_CHARS = SetsKt.setOf(new Character[]{'q', 'g', 'o', 'O', 'D', 'I', 'l', '|', 'S', 's', 'B', 'T', 'Z', 'z', 'G', 'b'});
        URL_PATTERN = new Regex("@|https?:|://|\\bwww\\.|[\\p{L}\\p{N}_-]{2,}\\.(com|in|net|org|co|me|app|io|xyz|info|online|site|biz|ly|link|live|store|shop|tech|club|page|bio|to|gg|tv|ai)\\b|[\\p{L}\\p{N}_]{2,}/[\\p{L}\\p{N}_.]{2,}|\\b(dot|dat)\\s*(com|in|net|org|co|me|app)\\b|\\bdotcom\\b");
        // Matches clock times like 9:30 pm or 10.45, percentages like 85 %, and sizes or speeds
        // like 2.5 mb or 10mbps.
        TIME_SIZE_PATTERN = new Regex("\\b\\d{1,2}[:.]\\d{2}(\\s?[ap]\\.?m\\.?)?\\b|\\d{1,3}\\s?%|\\b\\d+([.,]\\d+)?\\s?(kb|mb|gb|k|m|g)(/s|ps)?\\b");
    }
}
