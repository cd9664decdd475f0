/*
 * Finds contact details that people show on camera in video calls, working from the OCR lines of
 * each frame. Its inputs are the frame's Latin and Devanagari lines, a source of recent text and a
 * source of spoken number fragments, and its outputs are phone numbers, social handles, app
 * screens and handwritten notes. analyzeFrame drives everything under a lock on INSTANCE. It first
 * sorts each line into a rejection kind or keeps it, then runs separate passes for validator
 * findings, tracked identifiers, number readings, app screens and handwriting. Per-call state
 * lives in a ScanSession taken from the static trackers map, and that state carries readings
 * across frames. recordNumber must fill the session's pending readings before detectPhoneNumber
 * combines them, and seenKeys stops any value from being reported twice.
 */
package app.pii;

import app.chars.CharGrouping;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.TuplesKt;
import kotlin.comparisons.ComparisonsKt;
import app.counting.FrequencyCounter;
import app.format.Strings;
import kotlin.jvm.functions.Function1;
import app.grouping.IndexedMapping;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import app.sessions.JoinSeparatorFormatter;
import app.sessions.SwitchLambda;
import app.locale.LocaleText;
import app.ordering.DetectionSelector;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import app.scan.FunctionReferenceAdapter;
import app.core.StringConcat;
import kotlin.text.RegexOption;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.Triple;
import kotlin.Pair;
import app.worker.NgramCounter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MaskDetector {
    /**
     * Shared instance; analyzeFrame synchronizes on it, so all calls through it are serialized
     * even though most helpers are static.
     */
    public static final MaskDetector INSTANCE = new MaskDetector();
    /**
     * Sessions keyed by "callId|track" as built in getTracker. The map is a plain HashMap, so it
     * is only guarded when it is reached through analyzeFrame's lock.
     */
    public static final HashMap trackers = new HashMap<>();
    /**
     * Word-bounded alternation, matched against lowercased text. A match anywhere on screen or in
     * recent text turns on handle hunting in analyzeFrame, and a match inside a word stops that
     * word from becoming a handle.
     */
    public static final Regex appNameRegex = new Regex("\\b(insta|instagram|instagrama|ig|snap|snapchat|snaipacata|telegram|telegrama|tg|facebook|fb|whatsapp|vhatsaepa|wa|id|aidi|username|user name|handle|profile|follow)\\b");
    /**
     * One match of these profile-screen phrases is enough for hasSocialText to report social UI.
     */
    public static final Regex socialUiPhraseRegex = new Regex("\\b(followers|edit profile|share profile|view archive|follow back|add friend|snapscore|snap score|bitmoji|last seen|contact info|add to contacts|message request|professional dashboard)\\b");
    /**
     * Weaker than the phrase list above: hasSocialText needs at least two distinct items from
     * these matches before it reports social UI.
     */
    public static final Regex friendUiRegex = new Regex("\\b(following|posts|reels|friends|story|stories|message|online|mutual)\\b");
    /**
     * classifyText counts the matches of this pattern in Devanagari lines, and fewer than two
     * gives NOT_HINDI.
     */
    public static final Regex translitCountRegex = new Regex("");
    public static final Regex junkRegex = new Regex("");
    public static final Regex numberExclusionRegex = new Regex("", RegexOption.IGNORE_CASE);
    public static final Regex firstGroupRegex = new Regex("");
    /**
     * Matched case-insensitively against each line; one hit anywhere in the frame marks the frame
     * as a date screen, and numbers under 7 digits are then dropped.
     */
    public static final Regex monthRegex = new Regex("januar|febru|ruary|uary\\b|\\bmarch\\b|\\bapril\\b|\\bmay\\b|\\bjune\\b|\\bjuly\\b|august|septem|octob|novem|decem|ember\\b", RegexOption.IGNORE_CASE);
    public static final Regex dateLineRegex = new Regex("");
    public static final Regex shortNumberRejectRegex = new Regex("");
    /**
     * Filter on TypedValue.type for what PiiValidator.findAll returns; types outside this set are
     * discarded in analyzeFrame.
     */
    public static final Set sensitiveTypes = SetsKt.setOf(new String[]{"EMAIL", "", "HANDLE"});
    // letters that OCR often reads in place of digits, mapped to the digit
    public static final Object digitLookalikes;
    /**
     * Splits the cleaned text into words in splitIntoWordGroups.
     */
    public static final Regex splitRegex;
    /**
     * Tried in list order by detectAppScreen, which reports only the first rule that gets enough
     * recent hits in a call.
     */
    public static final List appRules;
    public static final Regex regionalAppRegex;
    /**
     * Any candidate handle that starts with one of these names fails isHandleValid.
     */
    public static final List regionalAppNames;
    /**
     * Tokens that introduce or follow a handle in extractIdentifier; isHandleValid also rejects
     * them as handles.
     */
    public static final Set handleKeywords;
    /**
     * Order matters for glued tokens in extractIdentifier: the longer "instagram" is tried before
     * "insta", so the whole app name is stripped rather than only its first five letters.
     */
    public static final List appKeywordList;
    /**
     * Tokens skipped between a keyword and the handle that follows it; isHandleValid also refuses
     * these tokens themselves.
     */
    public static final Set separatorTokens;
    /**
     * Everyday words that isHandleValid refuses even when they meet its shape rules.
     */
    public static final Set commonWords;
    public static final Regex tokenizer;
    public static final Regex handleShapeRegex;
    public static final Regex handleFieldRegex;
    public static final Regex socialAppRegex;
    public static final Regex repeatedLetterRegex;
    /**
     * Bare app names; extractIdentifier keeps them as tokens but never returns one as a handle.
     */
    public static final Set appNames;
    /**
     * A cover handle's first word must match this pattern in full.
     */
    public static final Regex coverRegex;
    /**
     * handlePartRegex must match each part of a handle in full, and handlePartRejectRegex must not
     * match anywhere in any part.
     */
    public static final Regex handlePartRegex;
    public static final Regex handlePartRejectRegex;

    static {
        // Keys are case-sensitive chars, so 'o' and 'O' both map to '0' but a letter missing from
        // the map never counts as a digit. isPhoneLike, isPhoneNumber, normalizeDigits, isNameChar
        // and splitIntoWordGroups all read this map.
        digitLookalikes = MapsKt.mapOf(new Pair[]{
                new Pair('o', '0'), new Pair('O', '0'), new Pair('D', '0'), new Pair('Q', '0'),
                new Pair('I', '1'), new Pair('l', '1'), new Pair('i', '1'), new Pair('|', '1'),
                new Pair('S', '5'), new Pair('s', '5'), new Pair('B', '8'), new Pair('T', '7'),
                new Pair('J', '7'), new Pair('Z', '2'), new Pair('z', '2'), new Pair('G', '6'),
                new Pair('g', '9'), new Pair('b', '6'), new Pair('Y', '4'), new Pair('y', '4'),
                new Pair('R', '8'), new Pair('j', '1'), new Pair('q', '9')});
        splitRegex = new Regex("");
        // Each rule holds a display name, a pattern naming the app, cue keywords and a flag; when
        // the flag is true, two keyword hits qualify even if the app is never named.
        AppScreenRule[] rules = new AppScreenRule[]{
                new AppScreenRule("WhatsApp", new Regex(""),
                        CollectionsKt.listOf(new String[]{"last seen", "online", "voice call", "video call", "end-to-end encrypted",
                                "add to contacts", "tap here for contact info", "type a message", "business account", "status", "chats",
                                "communities"}), true),
                new AppScreenRule("Instagram", new Regex("\\b(instagram|insta)\\b"),
                        CollectionsKt.listOf(new String[]{"followers", "following", "posts", "edit profile", "follow", "message", "reels",
                                "share profile", "suggested for you", "story"}), true),
                new AppScreenRule("Telegram", new Regex("\\b(telegram|t\\.me)\\b"),
                        CollectionsKt.listOf(new String[]{"username", "last seen", "", "mute", "join channel", "subscribers", "members",
                                ""}), true),
                new AppScreenRule("Snapchat", new Regex("\\b(snapchat|snap)\\b"),
                        CollectionsKt.listOf(new String[]{"add friend", "snapcode", "snap score", "my friends", "quick add"}), true),
                new AppScreenRule("Facebook", new Regex("\\b(facebook|messenger)\\b"),
                        CollectionsKt.listOf(new String[]{"add friend", "friends", "message", "like", "comment", "followers"}), false),
                new AppScreenRule("Signal / IMO", new Regex(""),
                        CollectionsKt.listOf(new String[]{"safety number", "note to self", "imo video call"}), false),
                new AppScreenRule("Contacts / dialer", new Regex("\\b(contacts?|dialer)\\b"),
                        CollectionsKt.listOf(new String[]{"create new contact", "add to a contact", "send a message", "mobile", "call log",
                                "add contact"}), true),
                new AppScreenRule("Payment / UPI", new Regex("\\b(g ?pay|google pay|phone ?pe|paytm|bhim|upi)\\b"),
                        CollectionsKt.listOf(new String[]{"scan to pay", "", "receive money", "pay now", "scan & pay", "bank account",
                                "money"}), true),
                new AppScreenRule("Dating / video app",
                        new Regex("\\b(chamet|bigo|tango|azar|tinder|bumble|hinge|livu|hola|mingle|poppo|sugo|streamkar|olamet|tumile|holla|camsurf|omegle)\\b"),
                        CollectionsKt.listOf(new String[]{"download", "install", "coins", "live", "match", "call", "chat", "follow"}),
                        false)};
        // Fixes the rule order that detectAppScreen follows.
        appRules = CollectionsKt.listOf(rules);
        regionalAppRegex = new Regex("\\b(peppy|bolvi|lavi|buppy|niva|promanto|promento|pavlo)\\b");
        regionalAppNames = CollectionsKt.listOf(new String[]{"peppy", "bolvi", "lavi", "buppy", "niva", "promanto", "renvevex", "pavlo"});
        handleKeywords = SetsKt.setOf(new String[]{"", "", "aidi", "insta", "instagram", "instgram", "instagam", "", "snap",
                "snapchat", "", "telegram", "tele", "", "", "facebook", "twitter", "threads", "", "youtube",
                "username", "uid", "handle"});
        appKeywordList = CollectionsKt.listOf(new String[]{"instagram", "insta", "snapchat", "snap", "telegram", "facebook"});
        separatorTokens = SetsKt.setOf(new String[]{"", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "-", "@"});
        commonWords = SetsKt.setOf(new String[]{"card", "proof", "number", "", "please", "required", "verified", "login",
                "password", "follow", "", "", "karo", "", "", "", "message", "msg", "page", "account",
                "profile", "link", "", "here", "now", "chahiye", "chahie", "", "send", "share", "dena", "",
                "the", "and", "for", "", "", "with", "official", "", "aa", "", "pass", "photo", "", "",
                "search", "karna", "story", "reels", "live", "post", "video", "call", "chat", "add"});
        tokenizer = new Regex("");
        handleShapeRegex = new Regex("");
        handleFieldRegex = new Regex("");
        socialAppRegex = new Regex("\\b(insta|instagram|instagrama|snap|snapchat|snaipacata|telegram|telegrama|facebook|whatsapp|vhatsaepa|username|user name|handle)\\b");
        repeatedLetterRegex = new Regex("");
        appNames = SetsKt.setOf(new String[]{"instagram", "instagrama", "snapchat", "facebook", "telegram", "telegrama",
                "whatsapp"});
        coverRegex = new Regex("");
        handlePartRegex = new Regex("");
        handlePartRejectRegex = new Regex("");
    }

    /** Rebuilds a number from its readings: most common length, then the most common character per position. */
    public static String reconstructText(CacheEntry cacheEntry) {
        ArrayList texts = cacheEntry.texts;
        // Pairs each key given by IndexedMapping over the readings with how many readings share
        // it.
        Set lengthCounts = GroupingKt.eachCount(new IndexedMapping(1, texts)).entrySet();
        Function1[] selectors = {new JoinSeparatorFormatter(12), new JoinSeparatorFormatter(13)};
        // maxWithOrThrow throws on an empty set, so the entry must hold at least one reading. Ties
        // between counts are settled by the two selectors passed to compareBy.
        Object bestLength = CollectionsKt.maxWithOrThrow(lengthCounts, ComparisonsKt.compareBy(selectors));
        // Only readings of exactly this length take part in the vote; all others are ignored.
        int length = ((Number) ((Map.Entry) bestLength).getKey()).intValue();
        ArrayList sameLength = new ArrayList();
        Iterator it = cacheEntry.texts.iterator();
        while (it.hasNext()) {
            String text = (String) it.next();
            if (text.length() == length) {
                sameLength.add(text);
            }
        }
        // One vote per character position, for example readings "98?76", "98176" and "98176" give
        // column 2 = ['?','1','1'].
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            ArrayList column = new ArrayList(CollectionsKt.collectionSizeOrDefault(sameLength, 10));
            Iterator sameIt = sameLength.iterator();
            while (sameIt.hasNext()) {
                column.add(Character.valueOf(((String) sameIt.next()).charAt(i)));
            }
            // '?' marks a character that could not be read, so it is left out of the vote.
            ArrayList known = new ArrayList();
            Iterator columnIt = column.iterator();
            while (columnIt.hasNext()) {
                Object next = columnIt.next();
                if (((Character) next).charValue() != '?') {
                    known.add(next);
                }
            }
            // If every reading is '?' at this position, the vote falls back to the full column so
            // the result keeps '?' there.
            if (known.isEmpty()) {
                known = column;
            }
            // Counts how often each character occurs in the column; the map keys are read back as
            // Character below.
            Iterator countIt = GroupingKt.eachCount(new FrequencyCounter(known, 22)).entrySet().iterator();
            Object best = null;
            // Manual max by count. The strict '<' keeps the first entry on ties, so the character
            // counted first wins. In the example above, column 2 gives '1'.
            if (countIt.hasNext()) {
                best = countIt.next();
                if (countIt.hasNext()) {
                    int bestCount = ((Number) ((Map.Entry) best).getValue()).intValue();
                    do {
                        Object next = countIt.next();
                        int count = ((Number) ((Map.Entry) next).getValue()).intValue();
                        if (bestCount < count) {
                            best = next;
                            bestCount = count;
                        }
                    } while (countIt.hasNext());
                }
            }
            Map.Entry entry = (Map.Entry) best;
            chars[i] = (Character) entry.getKey();
        }
        // The result has the most common length and may still hold '?' where no reading was known.
        return new String(chars);
    }

    /**
     * True when text looks like a phone number, names an app from appRules, or yields an
     * identifier. The pattern checks run on a ROOT-lowercased copy, while isPhoneNumber and
     * extractIdentifier get the original text.
     */
    public static boolean isAppText(String text) {
        Locale locale = Locale.ROOT;
        String lower = LocaleText.lowercase(locale, "ROOT", text, locale, "toLowerCase(...)");
        // Phone-like text returns true at once and skips the rule patterns and the identifier
        // search.
        if (!isPhoneNumber(text)) {
            Iterator it = appRules.iterator();
            while (it.hasNext()) {
                if (((AppScreenRule) it.next()).pattern.containsMatchIn(lower)) {
                    return true;
                }
            }
            // extractIdentifier runs in its stricter unsure mode here, so a whole-line field match
            // also counts.
            if (extractIdentifier(text, false) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the reason a line should be ignored, or null when the line is kept. Checks run from
     * cheapest to costliest, and the first that fires decides. The order matters because
     * isStaticBackground updates session state, and only lines that pass the earlier checks reach
     * it.
     */
    public static TextKind classifyText(OcrLine line, boolean devanagari, OcrFrame frame, ScanSession tracker) {
        FunctionReferenceAdapter transliterator = frame.transliterator;
        String text = line.text;
        String trimmed = StringsKt.trim(text).toString();
        int count = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isLetterOrDigit(trimmed.charAt(i))) {
                count++;
            }
        }
        // Fewer than two letters or digits after trimming, for example "a-", gives SHORT.
        if (count < 2) {
            return TextKind.SHORT;
        }
        float confidence = line.confidence;
        // A confidence of 0 or less counts as "not reported" across this class, so only values in
        // (0, 0.7) are unsure. Latin lines in that band still pass when isPhoneNumberBox accepts
        // them, so blurry numbers are not lost; Devanagari lines never get that pass.
        if (confidence > 0.0f && confidence < 0.7f && (devanagari || !isPhoneNumberBox(line))) {
            return TextKind.UNSURE;
        }
        if (devanagari) {
            // Counts matches in the Kotlin style, with an overflow guard that cannot fire for
            // realistic input.
            Iterator it = translitCountRegex.findAll(trimmed, 0).iterator();
            int matches = 0;
            while (it.hasNext()) {
                it.next();
                if (++matches < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            if (matches < 2) {
                return TextKind.NOT_HINDI;
            }
        }
        // Devanagari lines are transliterated first, so the junk check sees Latin text.
        String checked = devanagari ? (String) transliterator.invoke(trimmed) : trimmed;
        Locale locale = Locale.ROOT;
        String checkedLower = LocaleText.lowercase(locale, "ROOT", checked, locale, "toLowerCase(...)");
        if (junkRegex.containsMatchIn(checkedLower)) {
            return TextKind.JUNK;
        }
        // Height is checked after the junk test, so a tiny junk line is reported as JUNK rather
        // than SMALL.
        if (line.getHeight() < 0.03f) {
            return TextKind.SMALL;
        }
        // The untrimmed text is transliterated separately, because the background key and the
        // number check below use the full text.
        if (devanagari) {
            text = (String) transliterator.invoke(text);
        }
        String lower = LocaleText.lowercase(locale, "ROOT", text, locale, "toLowerCase(...)");
        // Records or refreshes this text's background entry as a side effect, even when the result
        // is false.
        if (isStaticBackground(frame.timeMs, line, tracker, lower)) {
            return TextKind.BACKGROUND;
        }
        // A low score on a line that yields a number marks it TEXTURED. One exception keeps it:
        // the line is tall (height 0.08 or more), clothes is between 0 and 0.4, and behind is
        // under 0.7. A negative clothes value fails the exception.
        if (line.score < 0.4f && extractNumber(text) != null) {
            if (line.getHeight() >= 0.08f) {
                float clothes = line.clothes;
                if (clothes >= 0.0f && clothes < 0.4f && line.behind < 0.7f) {
                    return null;
                }
            }
            return TextKind.TEXTURED;
        }
        return null;
    }

    public static TypedValue extractIdentifier(String text, boolean sure) {
        String trimmed = StringsKt.trim(text).toString();
        if (!sure) {
            // The field match is only used when the pattern covers the whole trimmed line, and it
            // must also pass isHandleValid. Group 1 is not lowercased, so uppercase letters in it
            // fail that check.
            Matcher fieldMatcher = handleFieldRegex.toPattern().matcher(trimmed);
            MatchResult fieldMatch = !fieldMatcher.matches() ? null : handleFieldRegex.matchEntire(trimmed);
            if (fieldMatch != null && isHandleValid(fieldMatch.getGroupValues().get(1))) {
                return new TypedValue("HANDLE", "@" + fieldMatch.getGroupValues().get(1));
            }
        }
        ArrayList tokens = new ArrayList();
        Locale locale = Locale.ROOT;
        String lower = LocaleText.lowercase(locale, "ROOT", trimmed, locale, "toLowerCase(...)");
        // Tokens come from the lowercased line, so every later token test is on lowercase text,
        // and empty pieces from the split are dropped.
        Iterable parts = tokenizer.split(lower, 0);
        ArrayList words = new ArrayList();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                words.add(part);
            }
        }
        for (Object word : words) {
            String token = (String) word;
            // A bare app name is kept as a token so it can act as a keyword below.
            if (appNames.contains(token)) {
                tokens.add(token);
                continue;
            }
            Matcher shapeMatcher = handleShapeRegex.toPattern().matcher(token);
            MatchResult shapeMatch = !shapeMatcher.matches() ? null : handleShapeRegex.matchEntire(token);
            // A token whose first group is a keyword is split into keyword and rest, so the loop
            // below can treat "keyword + value" glued in one token like two tokens.
            if (shapeMatch != null && handleKeywords.contains(shapeMatch.getGroupValues().get(1))) {
                tokens.add(shapeMatch.getGroupValues().get(1));
                tokens.add(shapeMatch.getGroupValues().get(2));
                continue;
            }
            // The reverse shape, value then keyword in one token, returns at once as
            // "keyword:value" once the value passes isHandleValid.
            if (shapeMatch != null && handleKeywords.contains(shapeMatch.getGroupValues().get(2))
                    && isHandleValid(shapeMatch.getGroupValues().get(1))) {
                return new TypedValue("HANDLE", shapeMatch.getGroupValues().get(2) + ":" + shapeMatch.getGroupValues().get(1));
            }
            tokens.add(token);
        }
        int size = tokens.size();
        // For each keyword token, next skips any run of separators and further keywords. For
        // example, tokens ["insta", "-", "blue_fox42"] stop at index 2.
        for (int index = 0; index < size; index++) {
            if (handleKeywords.contains(tokens.get(index))) {
                int next;
                for (next = index + 1; next < tokens.size() && (separatorTokens.contains(tokens.get(next)) || handleKeywords.contains(tokens.get(next))); next++) {
                }
                String after = (String) CollectionsKt.getOrNull(tokens, next);
                // Surrounding '.', '-', '_' and '@' are stripped before validation, so
                // "@blue_fox42." becomes "blue_fox42".
                String afterHandle = after != null ? StringsKt.trim(after, '.', '-', '_', '@') : null;
                if (afterHandle != null && isHandleValid(afterHandle)) {
                    return new TypedValue("HANDLE", tokens.get(index) + ":" + afterHandle);
                }
                String before = (String) CollectionsKt.getOrNull(tokens, index - 1);
                String beforeHandle = before != null ? StringsKt.trim(before, '.', '-', '_', '@') : null;
                // A backward look is allowed only when the keyword ends the line, that is no token
                // follows it, and it is one of the app keywords. Then "blue_fox42 insta" gives
                // "insta:blue_fox42".
                if (next >= tokens.size() && beforeHandle != null && appKeywordList.contains(tokens.get(index)) && isHandleValid(beforeHandle)) {
                    return new TypedValue("HANDLE", tokens.get(index) + ":" + beforeHandle);
                }
            }
        }
        // Fallback for one glued token: the first token, unless it is a bare app name, is checked
        // for an app keyword at either end.
        String candidate = (String) CollectionsKt.firstOrNull(tokens);
        if (candidate != null) {
            if (appNames.contains(candidate)) {
                candidate = null;
            }
            if (candidate != null) {
                for (String keyword : (List<String>) appKeywordList) {
                    String rest;
                    // The suffix is tested first and then the prefix. For example, "bluefoxinsta"
                    // does not end with "instagram" but does end with "insta", so the rest is
                    // "bluefox".
                    if (StringsKt.endsWith(candidate, keyword, false)) {
                        rest = StringsKt.removeSuffix(candidate, keyword);
                    } else {
                        if (!StringsKt.startsWith(candidate, keyword, false)) {
                            continue;
                        }
                        rest = StringsKt.removePrefix(candidate, keyword);
                    }
                    String handle = StringsKt.trim(rest, '.', '-', '_', '@');
                    int letters = 0;
                    for (int i = 0; i < handle.length(); i++) {
                        char c = handle.charAt(i);
                        // The range 'a' to before '{' is the ASCII letters a to z; the rest needs
                        // at least 4 of them, so "insta1234" does not qualify.
                        if ('a' <= c && c < '{') {
                            letters++;
                        }
                    }
                    if (letters >= 4 && isHandleValid(handle)) {
                        return new TypedValue("HANDLE", StringConcat.join(keyword, ":", handle));
                    }
                }
            }
        }
        // Last fallback: the first token taken as a bare handle, with '@', '.', '-' and '_'
        // stripped from its ends.
        String firstToken = (String) CollectionsKt.firstOrNull(tokens);
        if (firstToken != null) {
            String handle = StringsKt.trim(firstToken, '@', '.', '-', '_');
            if (handle != null) {
                int letters = 0;
                for (int i = 0; i < handle.length(); i++) {
                    char c = handle.charAt(i);
                    if ('a' <= c && c < '{') {
                        letters++;
                    }
                }
                int digits = 0;
                for (int i = 0; i < handle.length(); i++) {
                    if (Character.isDigit(handle.charAt(i))) {
                        digits++;
                    }
                }
                boolean shaped;
                // A plain word needs some handle-like shape to count: 2 or more digits, or an
                // underscore, or a dot together with the pattern below finding no match. For
                // example, "bluefox" is not shaped, but "blue_fox" and "bluefox42" are.
                if (digits < 2 && !StringsKt.contains(handle, '_', false)) {
                    if (StringsKt.contains(handle, '.', false)) {
                        Pattern pattern = Pattern.compile("");
                        shaped = !pattern.matcher(handle).find();
                    } else {
                        shaped = false;
                    }
                } else {
                    shaped = true;
                }
                // Loop over the original trimmed line that ends at the first lowercase character.
                // It only accepts the token when the line has some lowercase letter, so an
                // all-caps line gives null.
                for (int i = 0; i < trimmed.length(); i++) {
                    if (Character.isLowerCase(trimmed.charAt(i))) {
                        int length = handle.length();
                        // Length 5 to 30, at least 3 ASCII letters, the shape rule and
                        // isHandleValid must all hold. A leading '@' on the original line is put
                        // back on the value.
                        if (5 <= length && length < 31 && letters >= 3 && shaped && isHandleValid(handle)) {
                            String value = StringsKt.startsWith(trimmed, "@", false) ? "@".concat(handle) : handle;
                            return new TypedValue("HANDLE", value);
                        }
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Reads a single-word handle from an overlay-style line, such as a name printed on a cover
     * image. It returns the lowercased word as "HANDLE", or null.
     */
    public static TypedValue extractCoverHandle(OcrLine line) {
        String trimmed = StringsKt.trim(line.text).toString();
        // The split below copies Kotlin's split: text between matches is kept, including an empty
        // first piece when the text starts with a match.
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(trimmed);
        boolean found = matcher.find();
        int i = 0;
        List pieces;
        if (!found) {
            // With no match, the whole trimmed text is the only piece.
            pieces = CollectionsKt.listOf(trimmed.toString());
        } else {
            ArrayList split = new ArrayList(10);
            int start = 0;
            do {
                split.add(trimmed.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            split.add(trimmed.subSequence(start, trimmed.length()).toString());
            pieces = split;
        }
        ArrayList words = new ArrayList();
        for (Object piece : pieces) {
            // Pieces shorter than 2 characters are dropped, and only the first remaining piece is
            // examined.
            if (((String) piece).length() >= 2) {
                words.add(piece);
            }
        }
        String word = (String) CollectionsKt.firstOrNull(words);
        // The word must match coverRegex in full, score must be at least 0.85 and handwriting
        // under 0.6. The negated comparisons also reject NaN values.
        if (word != null && coverRegex.matches(word) && !(line.score < 0.85f) && !(line.handwriting >= 0.6f)) {
            for (; i < word.length(); i++) {
                // As in extractIdentifier, the loop stops at the first lowercase character; a word
                // with none gives null.
                if (Character.isLowerCase(word.charAt(i))) {
                    // Lines touching a frame edge within 0.015 are refused, as are words with a
                    // letter repeated many times.
                    if (!(line.top <= 0.015f) && !(line.left <= 0.015f) && !(line.bottom >= 0.985f) && !(line.right >= 0.985f) && !isRepeatedLetters(word)) {
                        Locale locale = Locale.ROOT;
                        String lower = LocaleText.lowercase(locale, "ROOT", word, locale, "toLowerCase(...)");
                        // Words naming an app or matching profile-UI vocabulary are app chrome,
                        // not a person's handle.
                        if (!appNameRegex.containsMatchIn(lower) && !regionalAppRegex.containsMatchIn(lower)
                                && !socialUiPhraseRegex.containsMatchIn(lower) && !friendUiRegex.containsMatchIn(lower)) {
                            return new TypedValue("HANDLE", lower);
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns (rule name, summary) the first time in a session that some rule has qualified in at
     * least two frames still counted by TimeoutFilter. Otherwise it returns null. text is the
     * frame's lowercased screen text from analyzeFrame.
     */
    public static Pair detectAppScreen(ScanSession tracker, String text, long now) {
        // A frame that mentions a regional app name gets no app-screen report at all.
        if (!StringsKt.isBlank(text) && !regionalAppRegex.containsMatchIn(text)) {
            for (AppScreenRule rule : (List<AppScreenRule>) appRules) {
                List keywords = rule.keywords;
                String name = rule.name;
                ArrayList matched = new ArrayList();
                for (Object keyword : keywords) {
                    // Plain substring tests with no word bounds, so "follow" also matches inside
                    // "followers".
                    if (StringsKt.contains(text, (String) keyword, false)) {
                        matched.add(keyword);
                    }
                }
                boolean named = rule.pattern.containsMatchIn(text);
                // A rule qualifies when its app name matches and at least one keyword appears.
                // When keywordsSuffice is true, two keywords alone also qualify.
                if (named && !matched.isEmpty() || rule.keywordsSuffice && matched.size() >= 2) {
                    HashMap hits = tracker.appHits;
                    Object times = hits.get(name);
                    if (times == null) {
                        times = new ArrayList();
                        hits.put(name, times);
                    }
                    ArrayList timestamps = (ArrayList) times;
                    timestamps.add(Long.valueOf(now));
                    // Timestamps outside TimeoutFilter's window are pruned after the new one is
                    // added, so the count covers recent frames only.
                    CollectionsKt.removeAll(timestamps, new TimeoutFilter(now, 3));
                    // seenKeys holds rule names and detected values in one set, so each app screen
                    // is reported at most once per session.
                    if (timestamps.size() >= 2 && tracker.seenKeys.add("" + name)) {
                        // For example "Name screen: Name, followers, posts" when the app was
                        // named, cut to 120 characters.
                        String summary = StringsKt.take(
                                name + " screen: " + CollectionsKt.joinToString(CollectionsKt.plus((Collection) (named ? CollectionsKt.listOf(name) : CollectionsKt.emptyList()), matched),
                                        ", ", "", "", -1, "...", null), 120);
                        return new Pair(name, summary);
                    }
                }
            }
        }
        return null;
    }

    /** True when the same text has stayed in place long enough to count as part of the background. */
    public static boolean isStaticBackground(long now, OcrLine ocrLine, ScanSession scanSession, String text) {
        try {
            HashMap map = scanSession.bestByKey;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }
            // The key keeps only letters and digits, so "Follow-us!" and "Follow us" share one
            // entry. Keys under 3 characters never count as background.
            String key = builder.toString();
            if (key.length() >= 3) {
                long sessionStart = scanSession.startMs;
                BackgroundEntry entry = (BackgroundEntry) map.get(key);
                float confidence = ocrLine.confidence;
                // Sure means no reported confidence or at least 0.7, the same test classifyText
                // uses.
                boolean sure = confidence <= 0.0f || confidence >= 0.7f;
                // A new text is stored with its position. It counts as background at once only
                // when it is sure and appears within the first 15 s of the session, as text
                // already on screen when the call starts.
                if (entry == null) {
                    double x = ocrLine.getCenterX();
                    double y = ocrLine.getCenterY();
                    BackgroundEntry created = new BackgroundEntry();
                    created.since = now;
                    created.x = x;
                    created.y = y;
                    created.lastSeen = now;
                    map.put(key, created);
                    if (!sure || now - sessionStart > 15000L) {
                        return false;
                    }
                } else {
                    // lastSeen is refreshed before the checks below, so a line seen at least every
                    // 5 s keeps its entry alive.
                    boolean gap = now - entry.lastSeen > 5000L;
                    entry.lastSeen = now;
                    // A gap over 5 s, or a move over 0.1 in line-centre distance, restarts the
                    // text's stay here, and the text does not count this time.
                    if (gap || Math.hypot(entry.x - ocrLine.getCenterX(), entry.y - ocrLine.getCenterY()) > 0.1d) {
                        entry.since = now;
                        entry.x = ocrLine.getCenterX();
                        entry.y = ocrLine.getCenterY();
                        return false;
                    }
                    // Otherwise, a text that is unsure or first appeared after the first 15 s
                    // needs 60 s in place. For example, a sure line first seen 20 s into the
                    // session and still in place 65 s later counts as background.
                    if ((!sure || entry.since - sessionStart > 15000L) && now - entry.since < 60000L) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            // Rethrows whatever was caught unchanged; sneakyThrow only keeps checked exceptions
            // out of the signature.
            throw sneakyThrow(thrown);
        }
    }

    /** Reads the text as two-digit pairs (from offset 0 and 1) and checks for day-like or evenly stepping sequences. */
    public static boolean looksLikeDate(String text) {
        outer:
        for (int offset = 0; offset < 2; offset++) {
            // Pair starts offset, offset+2, and so on up to length-2, so for odd lengths the last
            // character is unused at offset 0.
            IntProgression positions = RangesKt.step(RangesKt.until(offset, text.length() - 1), 2);
            ArrayList numbers = new ArrayList(CollectionsKt.collectionSizeOrDefault(positions, 10));
            Iterator it = positions.iterator();
            while (((IntProgressionIterator) it).hasNext()) {
                int start = ((IntProgressionIterator) it).nextInt();
                String pair = text.substring(start, start + 2);
                Integer value = StringsKt.toIntOrNull(pair);
                // A pair that is not a number becomes -1, which never falls in the day range.
                numbers.add(Integer.valueOf(value != null ? value.intValue() : -1));
            }
            // Fewer than 3 pairs at this offset is never judged a date.
            if (numbers.size() >= 3) {
                Iterator numberIt = numbers.iterator();
                List diffs;
                if (!numberIt.hasNext()) {
                    diffs = CollectionsKt.emptyList();
                } else {
                    ArrayList steps = new ArrayList();
                    Object previous = numberIt.next();
                    while (numberIt.hasNext()) {
                        Object next = numberIt.next();
                        steps.add(Integer.valueOf(((Number) next).intValue() - ((Number) previous).intValue()));
                        previous = next;
                    }
                    diffs = steps;
                }
                int days = 0;
                for (Object number : numbers) {
                    int value = ((Number) number).intValue();
                    if (1 <= value && value < 32 && ++days < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
                // At least 75% of pairs must lie in 1..31 and at least 60% of steps must be +1 or
                // +7. For example, "010203040506" gives [1,2,3,4,5,6] with all steps 1, so it
                // returns true.
                if (days >= numbers.size() * 0.75d) {
                    int steps = 0;
                    for (Number number : (Iterable<Number>) diffs) {
                        int value = number.intValue();
                        if ((value == 1 || value == 7) && ++steps < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                    if (steps >= diffs.size() * 0.6d) {
                        return true;
                    }
                }
                // The step-10 test needs at least 4 pairs. With fewer, the loop goes on to the
                // next offset.
                if (numbers.size() < 4) {
                    continue;
                }
                // Every step exactly +10 also counts. For example, "10203040" gives [10,20,30,40]:
                // the day test passes (3 of 4) but the step test fails, so this branch returns
                // true.
                for (Number number : (Iterable<Number>) diffs) {
                    if (number.intValue() != 10) {
                        continue outer;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a one-line log entry: a short origin label, the formatted confidence, height, score
     * and handwriting values, the kind name or a fallback when the line was kept, and up to 60
     * characters of text in quotes.
     */
    public static String formatDebugLine(String origin, OcrLine ocrLine, TextKind textKind) {
        String dev = Intrinsics.areEqual(origin, "") ? "lat" : "dev";
        Locale locale = Locale.ROOT;
        String confidence = String.format(locale, "", Arrays.copyOf(new Object[]{Float.valueOf(ocrLine.confidence)}, 1));
        String height = String.format(locale, "", Arrays.copyOf(new Object[]{Float.valueOf(ocrLine.getHeight())}, 1));
        String score = String.format(locale, "", Arrays.copyOf(new Object[]{Float.valueOf(ocrLine.score)}, 1));
        String handwriting = String.format(locale, "", Arrays.copyOf(new Object[]{Float.valueOf(ocrLine.handwriting)}, 1));
        String kindName;
        // A null kind means classifyText kept the line, so a fallback label is used.
        if (textKind == null || (kindName = textKind.name()) == null) {
            if (Intrinsics.areEqual(origin, "") && isPhoneNumberBox(ocrLine)) {
                kindName = "";
            } else {
                kindName = "KEPT";
            }
        }
        String shown = StringsKt.take(ocrLine.text, 60);
        StringBuilder builder = new StringBuilder();
        builder.append(dev);
        builder.append("");
        builder.append(confidence);
        builder.append("");
        builder.append(height);
        StringConcat.appendAll(builder, "", score, "", handwriting);
        StringConcat.appendAll(builder, " ", kindName, " \"", shown);
        return builder.append("\"").toString();
    }

    /**
     * Splits text into runs of digit-like tokens, each run a list of normalized pieces where '?'
     * marks an unreadable character. A token that reads as a word ends the current run, so digits
     * on either side of a word land in separate groups.
     */
    public static ArrayList splitIntoWordGroups(String text) {
        ArrayList groups = new ArrayList();
        ArrayList current = new ArrayList();
        String cleaned = PhoneticCodes.clean(text);
        for (String word : (List<String>) splitRegex.split(cleaned, 0)) {
            // Leading and trailing '.', '-', '+', '/', '!' and '?' are trimmed, and tokens left
            // empty are skipped.
            String token = StringsKt.trim(word, '.', '-', '+', '/', '!', '?');
            if (token.length() == 0) {
                continue;
            }
            boolean phoneLike = isPhoneLike(token);
            Object lookalikes = digitLookalikes;
            // A long token that fails isPhoneLike gets one stray letter dropped at each end when
            // that letter is not a digit lookalike. It is replaced only if the result has at least
            // 7 digit-like characters and is phone-like. For example, "x98765432k" becomes
            // "98765432".
            if (!phoneLike && token.length() >= 8) {
                if (token.length() == 0) {
                    throw new NoSuchElementException("Char sequence is empty.");
                }
                int dropFirst;
                if (Character.isLetter(token.charAt(0))) {
                    if (token.length() == 0) {
                        throw new NoSuchElementException("Char sequence is empty.");
                    }
                    dropFirst = !((Map) lookalikes).containsKey(token.charAt(0)) ? 1 : 0;
                } else {
                    dropFirst = 0;
                }
                String withoutFirst = StringsKt.drop(token, dropFirst);
                int dropLast = Character.isLetter(StringsKt.last(withoutFirst)) && !((Map) lookalikes).containsKey(StringsKt.last(withoutFirst)) ? 1 : 0;
                if (dropLast < 0) {
                    String message = StringConcat.surround(dropLast, "Requested character count ", " is less than zero.");
                    throw new IllegalArgumentException(message.toString());
                }
                int keep = withoutFirst.length() - dropLast;
                if (keep < 0) {
                    keep = 0;
                }
                String shortened = StringsKt.take(withoutFirst, keep);
                if (normalizeDigits(shortened).length() >= 7 && isPhoneLike(shortened)) {
                    token = shortened;
                }
            }
            // For a token that is still not phone-like, this block decides whether it is a number
            // with one or two misread letters.
            if (!isPhoneLike(token)) {
                int nameChars = 0;
                for (int i = 0; i < token.length(); i++) {
                    if (isNameChar(token.charAt(i))) {
                        nameChars++;
                    }
                }
                int digits = 0;
                for (int i = 0; i < token.length(); i++) {
                    if (Character.isDigit(token.charAt(i))) {
                        digits++;
                    }
                }
                boolean mostlyDigits = false;
                // Mostly-digit rule: 1 or 2 name characters, at least 3 digits, and digits at
                // least 60% of letters-or-digits plus '%' and '?' marks. Every character must also
                // be alphanumeric, "-./+" or "%?". For example, "98k76" passes: 4 digits against
                // 0.6 × 5 = 3.
                if (1 <= nameChars && nameChars < 3 && digits >= 3) {
                    double digitCount = digits;
                    int alphanumeric = 0;
                    for (int i = 0; i < token.length(); i++) {
                        if (Character.isLetterOrDigit(token.charAt(i))) {
                            alphanumeric++;
                        }
                    }
                    int marks = 0;
                    for (int i = 0; i < token.length(); i++) {
                        if (StringsKt.contains("%?", token.charAt(i), false)) {
                            marks++;
                        }
                    }
                    if (digitCount >= (alphanumeric + marks) * 0.6) {
                        mostlyDigits = true;
                        for (int i = 0; i < token.length(); i++) {
                            char c = token.charAt(i);
                            if (!Character.isLetterOrDigit(c) && !StringsKt.contains("-./+", c, false) && !StringsKt.contains("%?", c, false)) {
                                mostlyDigits = false;
                                break;
                            }
                        }
                    }
                }
                // A word-like token closes the current run, and the token itself is discarded.
                if (!mostlyDigits) {
                    if (!current.isEmpty()) {
                        groups.add(current);
                        current = new ArrayList();
                    }
                    continue;
                }
            }
            // Phone-like and mostly-digit tokens are cut into pieces by the given delimiters, and
            // each piece is normalized below.
            Iterable pieces = StringsKt.split(token, new char[]{}, false, 0);
            ArrayList normalized = new ArrayList(CollectionsKt.collectionSizeOrDefault(pieces, 10));
            for (String piece : (Iterable<String>) pieces) {
                ArrayList digitChars = new ArrayList();
                for (int i = 0; i < piece.length(); i++) {
                    char c = piece.charAt(i);
                    Character mapped;
                    // Digits stay, lookalikes become their digit, other name characters become
                    // '?', and anything else is dropped. For example, "98k76" becomes "98?76".
                    if (!Character.isDigit(c)) {
                        mapped = (Character) ((Map) lookalikes).get(c);
                        if (mapped == null) {
                            mapped = isNameChar(c) ? Character.valueOf('?') : null;
                        }
                    } else {
                        mapped = c;
                    }
                    if (mapped != null) {
                        digitChars.add(mapped);
                    }
                }
                normalized.add(CollectionsKt.joinToString(digitChars, "", "", "", -1, "...", null));
            }
            ArrayList nonEmpty = new ArrayList();
            for (Object piece : normalized) {
                if (((String) piece).length() > 0) {
                    nonEmpty.add(piece);
                }
            }
            for (Object piece : nonEmpty) {
                current.add((String) piece);
            }
        }
        // The last open run is added at the end, so a text ending in digits still yields its
        // group.
        if (!current.isEmpty()) {
            groups.add(current);
        }
        return groups;
    }

    /**
     * True when text has at least one digit, uses only digits, lookalikes and "-./+", and digits
     * make up at least half of the letters and digits. For example, "9876S43" gives 6 × 2 ≥ 7, so
     * true, while "SOS1" gives 1 × 2 < 4, so false.
     */
    public static final boolean isPhoneLike(String text) {
        int digitCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digitCount++;
            }
        }
        if (digitCount < 1) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // One character outside digits, lookalikes and separators fails the whole text, so
            // "98765x" is not phone-like.
            if (!Character.isDigit(c) && !((Map) digitLookalikes).containsKey(c) && !StringsKt.contains("-./+", c, false)) {
                return false;
            }
        }
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits++;
            }
        }
        // Separators are not counted on either side of this comparison.
        int doubled = digits * 2;
        int alnumCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                alnumCount++;
            }
        }
        return doubled >= alnumCount;
    }

    /**
     * Keeps digits, turns lookalikes into their digit and drops everything else. For example,
     * "9O8-7" becomes "9087".
     */
    public static String normalizeDigits(String text) {
        ArrayList digits = new ArrayList();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Character mapped;
            if (Character.isDigit(c)) {
                mapped = c;
            } else {
                mapped = (Character) ((Map) digitLookalikes).get(c);
            }
            if (mapped != null) {
                digits.add(mapped);
            }
        }
        return CollectionsKt.joinToString(digits, "", "", "", -1, "...", null);
    }

    /** Edit distance where '?' matches any character. */
    public static int editDistance(String a, String b) {
        // Single-row Levenshtein: row[j] holds the previous row's value until overwritten, and
        // diagonal holds the previous row's j-1 value. Memory is |b|+1 ints and time is |a|·|b|.
        // An empty a gives |b|.
        int[] row = new int[b.length() + 1];
        for (int i = 0; i < row.length; i++) {
            row[i] = i;
        }
        int aLength = a.length();
        for (int i = 1; i <= aLength; i++) {
            int diagonal = row[0];
            row[0] = i;
            int bLength = b.length();
            for (int j = 1; j <= bLength; j++) {
                int above = row[j];
                int jPrev = j - 1;
                // same is 1 on a match or when either side is '?', so "98?76" against "98176"
                // costs 0.
                int same = (a.charAt(i + (-1)) == b.charAt(jPrev) || a.charAt(i + (-1)) == '?' || b.charAt(jPrev) == '?') ? 1 : 0;
                row[j] = Math.min(row[j] + 1, Math.min(row[jPrev] + 1, diagonal + (same ^ 1)));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /**
     * True only when a person is in the frame (personScore at least 0.1), the frame is not a phone
     * screen, the line is mostly behind the person (behind at least 0.7), it is under 0.15 high
     * and its score is under 0.97. Such a number is logged and left unused.
     */
    public static boolean isMaskedNumber(OcrLine line, OcrFrame frame, boolean phoneScreen, Function1 log) {
        if (frame.personScore < 0.1f || phoneScreen || line.behind < 0.7f || line.getHeight() >= 0.15f || line.score >= 0.97f) {
            return false;
        }
        if (log != null) {
            log.invoke(Strings.concat("mask: number \"", StringsKt.take(line.text, 40), "\" printed behind the person (",
                    String.format(Locale.ROOT, "", Arrays.copyOf(new Object[]{Float.valueOf(line.getHeight())}, 1)),
                    " high), not used"));
        }
        return true;
    }

    /**
     * Decides whether handwriting reads as a name, handle or number, which marks the handwriting
     * track done in analyzeFrame. Text with a letter repeated many times never qualifies.
     */
    public static boolean isNameLike(String text) {
        if (isRepeatedLetters(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any ASCII digit or Devanagari digit (U+0966 to U+096F) qualifies at once.
            if (('0' <= c && c < ':') || ('\u0966' <= c && c < '\u0970')) {
                return true;
            }
        }
        // Unsure mode is used here, so a whole-line field match also counts.
        if (extractIdentifier(text, false) != null) {
            return true;
        }
        Iterable words = TextFeatures.splitWords(text);
        outer:
        for (String word : (Iterable<String>) words) {
            // Any word that PiiValidator accepts qualifies.
            if (PiiValidator.isValid(word)) {
                return true;
            }
            Locale locale = Locale.ROOT;
            String lower = LocaleText.lowercase(locale, "ROOT", word, locale, "toLowerCase(...)");
            // Only words of at least 4 characters, all in a to z, reach the remaining character
            // and pattern checks; other words are skipped.
            if (lower.length() >= 4) {
                for (int i = 0; i < lower.length(); i++) {
                    char c = lower.charAt(i);
                    if ('a' > c || c >= '{') {
                        continue outer;
                    }
                }
                for (int i = 0; i < lower.length(); i++) {
                    if (StringsKt.contains("", lower.charAt(i), false)) {
                        if (StringsKt.toSet(lower).size() >= 3) {
                            Pattern pattern = Pattern.compile("");
                            if (!pattern.matcher(lower).find()) {
                                return true;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shape rules for a handle. The length must be 3 to 30, and only lowercase a to z, digits,
     * '_', '.' and '-' are allowed. Uppercase fails, so callers are expected to lowercase first.
     */
    public static boolean isHandleValid(String handle) {
        try {
            int length = handle.length();
            if (3 <= length && length < 31) {
                for (int i = 0; i < handle.length(); i++) {
                    char c = handle.charAt(i);
                    if (('a' > c || c >= '{') && !Character.isDigit(c) && !StringsKt.contains("_.-", c, false)) {
                        return false;
                    }
                }
                int letters = 0;
                for (int i = 0; i < handle.length(); i++) {
                    char c = handle.charAt(i);
                    if ('a' <= c && c < '{') {
                        letters++;
                    }
                }
                // At least 3 letters, so "ab12" fails.
                if (letters < 3) {
                    return false;
                }
                boolean allLetters = true;
                for (int i = 0; i < handle.length(); i++) {
                    char c = handle.charAt(i);
                    if ('a' > c || c >= '{') {
                        allLetters = false;
                        break;
                    }
                }
                // A handle made only of letters needs at least 4 of them, so "abc" fails while
                // "abc1" goes on.
                if (allLetters && handle.length() < 4) {
                    return false;
                }
                // Listed common words, keywords and separators are never handles. A regional app
                // name at the start also rejects the handle.
                if (!commonWords.contains(handle) && !handleKeywords.contains(handle) && !separatorTokens.contains(handle)) {
                    for (Object name : regionalAppNames) {
                        if (StringsKt.startsWith(handle, (String) name, false)) {
                            return false;
                        }
                    }
                    // The handle is cut into parts and empty parts are dropped; each part must
                    // then pass handlePartRegex and avoid handlePartRejectRegex.
                    Iterable split = StringsKt.split(handle, new char[]{}, false, 0);
                    ArrayList parts = new ArrayList();
                    for (Object part : split) {
                        if (((String) part).length() > 0) {
                            parts.add(part);
                        }
                    }
                    if (!parts.isEmpty()) {
                        for (Object part : parts) {
                            String piece = (String) part;
                            if (!handlePartRegex.matches(piece) || handlePartRejectRegex.containsMatchIn(piece)) {
                                return false;
                            }
                        }
                    }
                    // A handle of two or more parts needs one part longer than 4 characters, so
                    // "ab.cd" fails.
                    if (parts.size() >= 2) {
                        if (parts.isEmpty()) {
                            return false;
                        }
                        boolean hasLongPart = false;
                        for (Object part : parts) {
                            if (((String) part).length() > 4) {
                                hasLongPart = true;
                                break;
                            }
                        }
                        if (!hasLongPart) {
                            return false;
                        }
                    }
                    if (parts.isEmpty()) {
                        return false;
                    }
                    // Final test: some part with at least 3 letters must contain one of the listed
                    // characters and have at least 2 distinct letters. If no part passes, the
                    // handle fails.
                    for (Object part : parts) {
                        String piece = (String) part;
                        int partLetters = 0;
                        for (int i = 0; i < piece.length(); i++) {
                            char c = piece.charAt(i);
                            if ('a' <= c && c < '{') {
                                partLetters++;
                            }
                        }
                        if (partLetters >= 3) {
                            for (int i = 0; i < piece.length(); i++) {
                                if (StringsKt.contains("", piece.charAt(i), false)) {
                                    StringBuilder builder = new StringBuilder();
                                    int pieceLength = piece.length();
                                    for (int j = 0; j < pieceLength; j++) {
                                        char c = piece.charAt(j);
                                        if ('a' <= c && c < '{') {
                                            builder.append(c);
                                        }
                                    }
                                    if (StringsKt.toSet(builder.toString()).size() >= 2) {
                                        return true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Accepts a phone-looking line only when its confidence is reported and in [0.3, 0.7).
     * classifyText uses it to keep blurry numbers that would otherwise be UNSURE.
     */
    public static boolean isPhoneNumberBox(OcrLine line) {
        float f = line.confidence;
        if (f <= 0.0f || f >= 0.7f || f < 0.3f) {
            return false;
        }
        return isPhoneNumber(line.text);
    }

    /**
     * Combines the session's pending number readings, plus spoken fragments in partials, into at
     * most one reported number per call. It returns (shown text, TypedValue) or null. Types tried
     * in turn are PHONE_CONFIRMED, then PHONE_JOINED, then NUMBER_SHOWN. recordNumber must already
     * have added this frame's readings to tracker.pending.
     */
    public static Pair detectPhoneNumber(ScanSession tracker, long now, List partials, Function1 log) {
        try {
            ArrayList pending = tracker.pending;
            ArrayList results = tracker.results;
            // Expired pending entries go first, and doneKeys keeps only entries still pending, so
            // used entries are forgotten once they expire.
            CollectionsKt.removeAll(pending, new TimeoutFilter(now, 0));
            HashSet doneKeys = tracker.doneKeys;
            doneKeys.retainAll(CollectionsKt.toSet(pending));
            if (!pending.isEmpty()) {
                ArrayList repeated = new ArrayList();
                for (Object entry : pending) {
                    // Only entries read in at least two frames take part, which filters one-frame
                    // OCR noise.
                    if (((CacheEntry) entry).texts.size() >= 2) {
                        repeated.add(entry);
                    }
                }
                List sorted = CollectionsKt.sortedWith(repeated, new DetectionSelector(10));
                // Rebuilt texts in the order given by DetectionSelector, with adjacent duplicates
                // removed.
                ArrayList texts = reconstructTexts(sorted);
                String joined = CollectionsKt.joinToString(texts, "", "", "", -1, "...", null);
                // When the combined digits read as a date sequence, those entries are dropped from
                // the session, so the same date is not tried again.
                if (looksLikeDate(joined)) {
                    pending.removeAll(CollectionsKt.toSet(sorted));
                    doneKeys.removeAll(CollectionsKt.toSet(sorted));
                    return null;
                }
                // The entry seen most recently is chosen from all pending entries, including those
                // read only once; its text is combined with spoken fragments below.
                Iterator it = pending.iterator();
                Object latest;
                if (!it.hasNext()) {
                    latest = null;
                } else {
                    latest = it.next();
                    if (it.hasNext()) {
                        long latestMs = ((CacheEntry) latest).lastSeenMs;
                        do {
                            Object next = it.next();
                            long seenMs = ((CacheEntry) next).lastSeenMs;
                            if (latestMs < seenMs) {
                                latestMs = seenMs;
                                latest = next;
                            }
                        } while (it.hasNext());
                    }
                }
                CacheEntry newest = (CacheEntry) latest;
                String newestText = newest != null ? reconstructText(newest) : null;
                String confirmed = null;
                // The first single text that already forms a mobile number is the strongest
                // result.
                for (Object text : texts) {
                    if (isMobileNumber((String) text)) {
                        confirmed = (String) text;
                        break;
                    }
                }
                Pair found;
                if (confirmed == null) {
                    String joinedNumber = null;
                    // Next, the candidates PiiValidator builds from the texts together are tried,
                    // for a number split across lines.
                    Iterator candidates = PiiValidator.phoneCandidates(texts).iterator();
                    while (candidates.hasNext()) {
                        Object candidate = candidates.next();
                        if (isMobileNumber((String) candidate)) {
                            joinedNumber = (String) candidate;
                            break;
                        }
                    }
                    if (joinedNumber != null) {
                        found = new Pair(joinedNumber, "PHONE_JOINED");
                    } else {
                        found = null;
                        if (newestText != null) {
                            ArrayList fragments = new ArrayList();
                            for (Object partial : partials) {
                                int length = ((String) partial).length();
                                // Spoken fragments of 2 to 8 characters are joined to the newest
                                // text in both orders, for a number partly shown and partly said.
                                if (2 <= length && length < 9) {
                                    fragments.add(partial);
                                }
                            }
                            for (Object fragment : fragments) {
                                String part = (String) fragment;
                                List combined = CollectionsKt.plus(
                                        (Collection) PiiValidator.phoneCandidates(CollectionsKt.listOf(new String[]{part, newestText})),
                                        PiiValidator.phoneCandidates(CollectionsKt.listOf(new String[]{newestText, part})));
                                String match = null;
                                for (Object candidate : combined) {
                                    if (isMobileNumber((String) candidate)) {
                                        match = (String) candidate;
                                        break;
                                    }
                                }
                                if (match != null) {
                                    found = new Pair(match, "PHONE_JOINED");
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    found = new Pair(confirmed, "PHONE_CONFIRMED");
                }
                if (found != null) {
                    Object number = found.getFirst();
                    // A number already in seenKeys is not reported again, but it does not stop the
                    // fallback below either.
                    if (tracker.seenKeys.add("" + number)) {
                        // All readings used for this number are marked done, so the fallback never
                        // reuses them.
                        doneKeys.addAll((Collection) sorted);
                        results.add(number);
                        String shown = joined.length() == 0 ? (String) number : joined;
                        TypedValue value = new TypedValue((String) found.getSecond(), (String) number);
                        return new Pair(shown, value);
                    }
                }
                // Fallback: readings not yet used are joined into one shown number.
                ArrayList unused = new ArrayList();
                for (Object entry : sorted) {
                    if (!doneKeys.contains((CacheEntry) entry)) {
                        unused.add(entry);
                    }
                }
                ArrayList unusedTexts = reconstructTexts(unused);
                String number = CollectionsKt.joinToString(unusedTexts, "", "", "", -1, "...", null);
                // A joined text over 12 characters is too long for one number, so only the longest
                // single text is used.
                if (number.length() > 12) {
                    Iterator unusedIt = unusedTexts.iterator();
                    Object longest;
                    if (!unusedIt.hasNext()) {
                        longest = null;
                    } else {
                        longest = unusedIt.next();
                        if (unusedIt.hasNext()) {
                            int longestLength = ((String) longest).length();
                            do {
                                Object next = unusedIt.next();
                                int length = ((String) next).length();
                                if (longestLength < length) {
                                    longest = next;
                                    longestLength = length;
                                }
                            } while (unusedIt.hasNext());
                        }
                    }
                    number = (String) longest;
                    if (number == null) {
                        number = "";
                    }
                }
                if (number.length() >= 5) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < number.length(); i++) {
                        char c = number.charAt(i);
                        if (Character.isDigit(c)) {
                            builder.append(c);
                        }
                    }
                    String digits = builder.toString();
                    // Needs at least 4 distinct digits, and no digit count may exceed half the
                    // text length, which includes any '?'. For example, "1111112" fails both
                    // tests.
                    Map counts = GroupingKt.eachCount(new CharGrouping(digits, 22));
                    if (counts.isEmpty() || counts.size() < 4
                            || ((Number) CollectionsKt.maxOrThrow((Iterable<Integer>) counts.values())).intValue() * 2 > number.length()) {
                        return null;
                    }
                    if (results == null || !results.isEmpty()) {
                        for (Object previous : results) {
                            String earlier = (String) previous;
                            // Rejected when it contains or is contained in an earlier result, or
                            // when its edit distance is at most 40% of the longer one. For
                            // example, "987654321?" against an earlier "9876543210" costs 0.
                            if (StringsKt.contains(earlier, number, false) || StringsKt.contains(number, earlier, false)
                                    || editDistance(earlier, number) <= Math.max(earlier.length(), number.length()) * 0.4d) {
                                return null;
                            }
                        }
                    }
                    // Under 7 characters, nothing is marked done, so the same readings can grow
                    // into a longer number in later frames.
                    if (number.length() < 7) {
                        if (log != null) {
                            log.invoke("number: \"" + number + "\" under 7 digits, waiting for the rest");
                            return null;
                        }
                        return null;
                    }
                    // Marks these readings done and records the number, so later near-copies fail
                    // the check above.
                    doneKeys.addAll(unused);
                    results.add(number);
                    return new Pair(number, new TypedValue("NUMBER_SHOWN", number));
                }
                return null;
            }
            return null;
        } catch (Throwable thrown) {
            // isMobileNumber declares IOException, and sneakyThrow lets it pass without a throws
            // clause here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rebuilds each entry's text in list order and drops only adjacent duplicates. For example,
     * [A, A, B, A] gives [A, B, A].
     */
    public static final ArrayList reconstructTexts(List list) {
        ArrayList texts = new ArrayList();
        ArrayList rebuilt = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            rebuilt.add(reconstructText((CacheEntry) it.next()));
        }
        Iterator textIt = rebuilt.iterator();
        while (textIt.hasNext()) {
            String text = (String) textIt.next();
            if (!Intrinsics.areEqual(CollectionsKt.lastOrNull(texts), text)) {
                texts.add(text);
            }
        }
        return texts;
    }

    public static boolean isPhoneNumber(String text) {
        try {
            // Only letters and digits are counted, so spaces and punctuation do not dilute the
            // ratios.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }
            String alphanumeric = builder.toString();
            int digitCount = 0;
            for (int i = 0; i < alphanumeric.length(); i++) {
                if (Character.isDigit(alphanumeric.charAt(i))) {
                    digitCount++;
                }
            }
            // Digits must number at least 2 and make up at least 40%, and digits plus lookalikes
            // at least 70%. For example, "Call 98765" gives "Call98765", with 5 digits against 3.6
            // and 7 digit-like characters ('l' counts) against 6.3, so it returns true.
            if (digitCount >= 2 && digitCount >= alphanumeric.length() * 0.4) {
                int digitLikeCount = 0;
                for (int i = 0; i < alphanumeric.length(); i++) {
                    char c = alphanumeric.charAt(i);
                    if (Character.isDigit(c) || ((Map) digitLookalikes).containsKey(c)) {
                        digitLikeCount++;
                    }
                }
                if (digitLikeCount >= alphanumeric.length() * 0.7) {
                    return true;
                }
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Pulls one plausible number, possibly with '?' for unreadable digits, from a line, or returns
     * null. The line must pass isPhoneNumber and must not match numberExclusionRegex.
     */
    public static String extractNumber(String text) {
        if (isPhoneNumber(text) && !numberExclusionRegex.containsMatchIn(text)) {
            // The group with the largest total piece length wins, and the first one wins ties.
            Iterator it = splitIntoWordGroups(text).iterator();
            int sequential = 0;
            Object best;
            if (!it.hasNext()) {
                best = null;
            } else {
                best = it.next();
                if (it.hasNext()) {
                    int bestLength = 0;
                    for (String part : (List<String>) best) {
                        bestLength += part.length();
                    }
                    do {
                        Object next = it.next();
                        int length = 0;
                        for (String part : (List<String>) next) {
                            length += part.length();
                        }
                        if (bestLength < length) {
                            best = next;
                            bestLength = length;
                        }
                    } while (it.hasNext());
                }
            }
            List group = (List) best;
            if (group != null) {
                List parts = CollectionsKt.toMutableList((Collection) group);
                // Leading and trailing '?' are trimmed off the outer pieces, and pieces that
                // become empty are removed.
                while (!parts.isEmpty()) {
                    String head = StringsKt.trimStart((String) CollectionsKt.first(parts), '?');
                    if (head.length() > 0) {
                        parts.set(0, head);
                        break;
                    }
                    parts.remove(0);
                }
                while (!parts.isEmpty()) {
                    String tail = StringsKt.trimEnd((String) CollectionsKt.last(parts), '?');
                    if (tail.length() > 0) {
                        parts.set(CollectionsKt.getLastIndex(parts), tail);
                        break;
                    }
                    parts.remove(CollectionsKt.getLastIndex(parts));
                }
                if (parts.isEmpty()) {
                    return null;
                }
                String number = CollectionsKt.joinToString(parts, "", "", "", -1, "...", null);
                int unknown = 0;
                for (int i = 0; i < number.length(); i++) {
                    if (number.charAt(i) == '?') {
                        unknown++;
                    }
                }
                // Rejects more than 2 unknowns, lengths outside 2 to 12, 3 or more of one repeated
                // character, and 5 or more characters with at most 2 distinct ones. For example,
                // "1212121" is rejected.
                if (unknown > 2 || number.length() < 2 || number.length() > 12 || number.length() >= 3 && StringsKt.toSet(number).size() == 1
                        || number.length() >= 5 && StringsKt.toSet(number).size() <= 2) {
                    return null;
                }
                if (parts.size() <= 2) {
                    CharSequence first = (CharSequence) parts.get(0);
                    if (firstGroupRegex.matches(first)) {
                        return null;
                    }
                }
                ArrayList pairs = new ArrayList();
                // Collects pieces of exactly two digits; pieces containing '?' are skipped.
                outerPairs:
                for (Object part : parts) {
                    String piece = (String) part;
                    if (piece.length() == 2) {
                        for (int i = 0; i < piece.length(); i++) {
                            if (!Character.isDigit(piece.charAt(i))) {
                                continue outerPairs;
                            }
                        }
                        pairs.add(part);
                    }
                }
                ArrayList pairValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                for (Object pair : pairs) {
                    pairValues.add(Integer.valueOf(Integer.parseInt((String) pair)));
                }
                if (pairValues.size() >= 3) {
                    int days = 0;
                    for (Object value : pairValues) {
                        int day = ((Number) value).intValue();
                        if (1 <= day && day < 32 && ++days < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                    // Three or more such pairs, mostly day values and mostly rising, read as a
                    // date. For example, ["12","15","20"] gives null.
                    if (days >= pairValues.size() * 0.75d) {
                        Iterable steps = CollectionsKt.zipWithNext(pairValues);
                        int rising = 0;
                        for (Pair step : (Iterable<Pair>) steps) {
                            int previous = ((Number) step.getFirst()).intValue();
                            if (((Number) step.getSecond()).intValue() > previous && ++rising < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                        if (rising >= (pairValues.size() - 1) * 0.6d) {
                            return null;
                        }
                    }
                }
                ArrayList shortParts = new ArrayList();
                // Collects digit pieces of at most 2 characters for a counting test.
                outerShort:
                for (Object part : parts) {
                    String piece = (String) part;
                    if (piece.length() <= 2) {
                        for (int i = 0; i < piece.length(); i++) {
                            if (!Character.isDigit(piece.charAt(i))) {
                                continue outerShort;
                            }
                        }
                        shortParts.add(part);
                    }
                }
                ArrayList shortValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(shortParts, 10));
                for (Object part : shortParts) {
                    shortValues.add(Integer.valueOf(Integer.parseInt((String) part)));
                }
                if (shortValues.size() >= 3) {
                    Iterable steps = CollectionsKt.zipWithNext(shortValues);
                    for (Pair step : (Iterable<Pair>) steps) {
                        int previous = ((Number) step.getFirst()).intValue();
                        if (((Number) step.getSecond()).intValue() == previous + 1 && ++sequential < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                    // With at least 3 short pieces, sequential +1 steps numbering at least the
                    // count minus 2 read as counting. For example, ["1","2","3","4"] has 3 steps
                    // against 2, so it gives null.
                    if (sequential >= shortValues.size() - 2) {
                        return null;
                    }
                }
                // A final date check runs on the joined number, and a pattern check runs on
                // numbers of 9 characters or fewer.
                if (looksLikeDate(number) || number.length() <= 9 && shortNumberRejectRegex.containsMatchIn(number)) {
                    return null;
                }
                return number;
            }
        }
        return null;
    }

    /**
     * True, with a log line, when a person is in the frame, the frame is not a phone screen, and
     * the line lies behind the person (unless ignoreBehind) or on their clothes (clothes at least
     * 0.4).
     */
    public static boolean isRejectedMask(OcrLine line, OcrFrame frame, boolean phoneScreen, Function1 log, boolean ignoreBehind) {
        float personScore = frame.personScore;
        if (!(personScore < 0.1f) && !phoneScreen) {
            String where;
            if (!ignoreBehind && line.behind >= 0.7f) {
                where = "behind the person";
            } else {
                // With ignoreBehind set, only the clothes test can reject the line.
                if (!(line.clothes >= 0.4f)) {
                    return false;
                }
                where = "on clothes";
            }
            if (log != null) {
                String shown = StringsKt.take(line.text, 40);
                String person = String.format(Locale.ROOT, "", Arrays.copyOf(new Object[]{Float.valueOf(personScore)}, 1));
                log.invoke(Strings.builder("mask: \"", shown, "\" ", where, " (person ").append(person).append("), not used").toString());
            }
            return true;
        }
        return false;
    }

    /**
     * The default form, where a line behind the person is also rejected.
     */
    public static boolean isRejectedDefault(OcrLine line, OcrFrame frame, boolean phoneScreen, Function1 log) {
        return isRejectedMask(line, frame, phoneScreen, log, false);
    }

    /**
     * A mobile number here is 10 characters starting with 6, 7, 8 or 9, with at most 2 '?'. The
     * digit counts from FrequencyCounter must have at least 4 keys, and no count may be above 5.
     */
    public static boolean isMobileNumber(String text) throws IOException {
        if (text.length() == 10 && StringsKt.contains("6789", text.charAt(0), false)) {
            int unknown = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '?') {
                    unknown++;
                }
            }
            if (unknown <= 2) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isDigit(c)) {
                        builder.append(c);
                    }
                }
                String digits = builder.toString();
                Map counts = GroupingKt.eachCount(new FrequencyCounter(digits, 21));
                if (counts.size() >= 4 && ((Number) CollectionsKt.maxOrThrow((Iterable<Integer>) counts.values())).intValue() <= 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs every detector on one frame and returns what it found as FrameStats. The lock on this
     * instance serializes access to trackers and to each session. source gives recent text since a
     * time, and spokenNumbers gives spoken fragments for a side since a time.
     */
    public final ArrayList analyzeFrame(OcrFrame frame, FunctionReferenceAdapter source, SpokenNumbers spokenNumbers, LogLinePrinter log) {
        synchronized (this) {
            ScanSession tracker = getTracker(frame);
            long now = frame.getTimeMs();
            int digitTotal = 0;
            // digitTotal counts digits on Latin lines; when it is under 4, numbers from lines with
            // other origin tags may also be used below.
            for (Object point : frame.latinLines) {
                String text = ((OcrLine) point).getText();
                int digits = 0;
                for (int i = 0; i < text.length(); i++) {
                    if (Character.isDigit(text.charAt(i))) {
                        digits++;
                    }
                }
                digitTotal += digits;
            }
            ArrayList lines = new ArrayList();
            for (Object point : frame.latinLines) {
                OcrLine ocrLine = (OcrLine) point;
                // Classification happens once per line and drives every pass below; it also
                // updates the background map.
                TextKind kind = classifyText(ocrLine, false, frame, tracker);
                lines.add(new Triple("", ocrLine, kind));
            }
            for (OcrLine label : (List<OcrLine>) frame.getDevanagariLines()) {
                Function1 labelSource = frame.getTransliterator();
                String text = label.getText();
                // Devanagari lines are stored as transliterated copies, but they are classified on
                // the original so that classifyText can count Devanagari-specific matches.
                OcrLine converted = label.copy((String) ((FunctionReferenceAdapter) labelSource).invoke(text));
                TextKind kind = classifyText(label, true, frame, tracker);
                lines.add(new Triple("", converted, kind));
            }
            for (Object entry : lines) {
                Triple triple = (Triple) entry;
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                TextKind kind = (TextKind) triple.component3();
                if (log != null) {
                    log.invoke(formatDebugLine(origin, line, kind));
                }
            }
            ArrayList found = new ArrayList();
            // Both the recent-text lookup and the spoken-number lookup cover the last 90 s.
            long since = now - 90000L;
            String recent = CollectionsKt.joinToString((Iterable) source.invoke(since), " ", "", "", -1, "...", null);
            String recentLower = recent.toLowerCase(Locale.ROOT);
            ArrayList screenLines = new ArrayList();
            for (Object entry : lines) {
                Triple triple = (Triple) entry;
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                TextKind kind = (TextKind) triple.component3();
                // Screen text is built from readable lines only: kept, SMALL or TEXTURED lines at
                // least 0.015 high with no reported confidence or confidence of at least 0.6.
                if (Intrinsics.areEqual(origin, "") && (kind == null || kind == TextKind.SMALL || kind == TextKind.TEXTURED) && line.getHeight() >= 0.015f
                        && (line.getConfidence() <= 0.0f || line.getConfidence() >= 0.6f)) {
                    screenLines.add(entry);
                }
            }
            String screenText = CollectionsKt.joinToString(screenLines, " ", "", "", -1, "...", new JoinSeparatorFormatter(11));
            String screenLower = screenText.toLowerCase(Locale.ROOT);
            // handleHint turns on word-level handle hunting in the first pass, and socialApp
            // allows cover handles in the second pass.
            boolean handleHint = appNameRegex.containsMatchIn(screenLower) || appNameRegex.containsMatchIn(recentLower) || hasSocialText(lines);
            boolean socialApp = socialAppRegex.containsMatchIn(screenLower) || socialAppRegex.containsMatchIn(recentLower) || hasSocialText(lines);
            int smallSharpLines = 0;
            for (Object entry : lines) {
                Triple triple = (Triple) entry;
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                // Two or more small sharp lines (confidence at least 0.7, height under 0.04, 3 or
                // more letters or digits) mark a phone screen. Person-based mask rejection is then
                // turned off, because the text is on a device, not on the person.
                if (Intrinsics.areEqual(origin, "") && line.getConfidence() >= 0.7f && line.getHeight() < 0.04f) {
                    String text = line.getText();
                    int count = 0;
                    for (int i = 0; i < text.length(); i++) {
                        if (Character.isLetterOrDigit(text.charAt(i))) {
                            count++;
                        }
                    }
                    if (count >= 3) {
                        smallSharpLines++;
                        if (smallSharpLines < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
            }
            boolean phoneScreen = smallSharpLines >= 2;
            if (phoneScreen && frame.getScreenScore() >= 0.0f && log != null) {
                log.invoke("mask: a phone screen in the frame, not used");
            }
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                Triple triple = (Triple) it.next();
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                TextKind kind = (TextKind) triple.component3();
                // First pass: kept lines, or SMALL lines at least 0.015 high, that are not in the
                // unsure confidence band.
                boolean usable = kind == null || (kind == TextKind.SMALL && line.getHeight() >= 0.015f);
                if (usable && Intrinsics.areEqual(origin, "") && (!(line.getConfidence() > 0.0f) || !(line.getConfidence() < 0.7f))) {
                    LinkedHashSet values = new LinkedHashSet();
                    Iterable all = PiiValidator.findAll(line.getText());
                    ArrayList sensitive = new ArrayList();
                    for (Object value : all) {
                        if (sensitiveTypes.contains(((TypedValue) value).type)) {
                            sensitive.add(value);
                        }
                    }
                    for (Object value : sensitive) {
                        values.add((TypedValue) value);
                    }
                    // On a social screen, when the validator gave no handle, valid words from the
                    // line are added as handles. Lines on the person's clothes are excluded.
                    if (handleHint) {
                        boolean noHandle = true;
                        for (Object value : values) {
                            if (Intrinsics.areEqual(((TypedValue) value).type, "HANDLE")) {
                                noHandle = false;
                                break;
                            }
                        }
                        if (noHandle && !isRejectedMask(line, frame, phoneScreen, log, true)) {
                            Iterable words = TextFeatures.splitWords(line.getText());
                            ArrayList handles = new ArrayList();
                            for (Object word : words) {
                                String candidate = (String) word;
                                if (PiiValidator.isValid(candidate) && !appNameRegex.matches(candidate) && !regionalAppRegex.matches(candidate)) {
                                    handles.add(word);
                                }
                            }
                            for (Object handle : handles) {
                                values.add(new TypedValue("HANDLE", (String) handle));
                            }
                        }
                    }
                    // Values that SwitchLambda matches for this session are removed before
                    // anything is reported.
                    CollectionsKt.removeAll(values, new SwitchLambda(tracker, 7));
                    if (!values.isEmpty()) {
                        for (Object value : values) {
                            // First-pass values are recorded at once, so the tracked second pass
                            // will not report them again.
                            tracker.seenKeys.add("" + ((TypedValue) value).value);
                        }
                        String text = line.getText();
                        List list = CollectionsKt.toList(values);
                        found.add(new FrameStats(origin, text, list, 0L));
                    }
                }
            }
            Iterator it2 = lines.iterator();
            while (it2.hasNext()) {
                Triple triple = (Triple) it2.next();
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                TextKind kind = (TextKind) triple.component3();
                // Second pass for identifiers: lines at least 0.03 high with score at least 0.4,
                // kept or UNSURE, and confidence of at least 0.25 or not reported.
                if (Intrinsics.areEqual(origin, "") && !(line.getHeight() < 0.03f) && !(line.score < 0.4f) && (kind == null || kind == TextKind.UNSURE)
                        && (!(line.getConfidence() > 0.0f) || !(line.getConfidence() < 0.25f))) {
                    // UNSURE lines never reached the background check in classifyText, so it runs
                    // here for them.
                    if (kind == TextKind.UNSURE) {
                        String lower = line.getText().toLowerCase(Locale.ROOT);
                        if (isStaticBackground(now, line, tracker, lower)) {
                            continue;
                        }
                    }
                    boolean sure = line.getConfidence() <= 0.0f || line.getConfidence() >= 0.7f;
                    TypedValue value = extractIdentifier(line.getText(), sure);
                    if (value == null) {
                        // An unsure line that gives no identifier falls back to the validator's
                        // sensitive types, and then, on a social screen, to a cover handle. A sure
                        // line gets no fallback.
                        if (!sure) {
                            Iterator candidates = PiiValidator.findAll(line.getText()).iterator();
                            while (candidates.hasNext()) {
                                TypedValue candidate = (TypedValue) candidates.next();
                                if (sensitiveTypes.contains(candidate.type)) {
                                    value = candidate;
                                    break;
                                }
                            }
                        } else {
                            value = null;
                        }
                        if (value == null) {
                            if (!sure && socialApp && !isMaskedNumber(line, frame, phoneScreen, log)) {
                                value = extractCoverHandle(line);
                            } else {
                                value = null;
                            }
                            if (value == null) {
                                continue;
                            }
                        }
                    }
                    // Filters: a handle containing "www" is dropped. A handle without '@' on the
                    // line is dropped when the line is on clothes. A value already in seenKeys is
                    // dropped.
                    if (!(Intrinsics.areEqual(value.type, "HANDLE") && StringsKt.contains(value.value, "www", false))
                            && (!Intrinsics.areEqual(value.type, "HANDLE") || StringsKt.contains(line.getText(), '@', false) || !isRejectedMask(line, frame, phoneScreen, log, true))
                            && !tracker.seenKeys.contains("" + value.value)) {
                        // Mask 16 limits matching to nearby tracks, and SwitchLambda also filters
                        // by value, so each value follows its own box across frames.
                        TrackedBox track = findOrCreateTrack(tracker.getHandleBoxes(), line, now, tracker, new SwitchLambda(value, 8), 16);
                        String label = value.value;
                        float confidence = line.getConfidence();
                        // The track keeps the label from its highest-confidence reading and when
                        // that reading was made.
                        if (confidence > track.score) {
                            track.label = label;
                            track.score = confidence;
                            track.bestReadingMs = now;
                        }
                        // Reported once, after the track has been seen in at least two frames.
                        // Tracks flagged persistent, created in the first 15 s of the session, are
                        // never reported from this pass.
                        if (track.count >= 2 && !track.reported && !track.persistent && tracker.seenKeys.add("" + track.label)) {
                            track.reported = true;
                            String text = line.getText();
                            List list = CollectionsKt.listOf(new TypedValue(value.type, track.label));
                            found.add(new FrameStats(origin, text, list, track.bestReadingMs));
                        }
                    }
                }
            }
            // A date screen is one with a month name, or with at least 3 lines matching
            // dateLineRegex whose every found number lies in 1..31.
            boolean hasMonth = false;
            for (Object entry : lines) {
                Triple triple = (Triple) entry;
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                if (Intrinsics.areEqual(origin, "") && monthRegex.containsMatchIn(line.getText())) {
                    hasMonth = true;
                    break;
                }
            }
            boolean dateScreen;
            if (!hasMonth) {
                int dateLines = 0;
                for (Object entry : lines) {
                    Triple triple = (Triple) entry;
                    String origin = (String) triple.component1();
                    OcrLine line = (OcrLine) triple.component2();
                    boolean allDays = false;
                    if (Intrinsics.areEqual(origin, "") && dateLineRegex.matches(StringsKt.trim(line.getText()).toString())) {
                        Iterator numbers = new Regex("").findAll(line.getText(), 0).iterator();
                        allDays = true;
                        while (numbers.hasNext()) {
                            int day = Integer.parseInt(((MatchResult) numbers.next()).getValue());
                            if (!(1 <= day && day < 32)) {
                                allDays = false;
                                break;
                            }
                        }
                    }
                    if (allDays && ++dateLines < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
                dateScreen = dateLines >= 3;
            } else {
                dateScreen = true;
            }
            ArrayList plain = new ArrayList();
            for (Object entry : lines) {
                Triple triple = (Triple) entry;
                String origin = (String) triple.component1();
                // Only kept lines feed the number pass; lines with other origin tags join only
                // when the Latin digit total is under 4.
                if ((TextKind) triple.component3() == null && (Intrinsics.areEqual(origin, "") || digitTotal < 4)) {
                    plain.add(entry);
                }
            }
            ArrayList numbers = new ArrayList();
            for (Object entry : plain) {
                OcrLine line = (OcrLine) ((Triple) entry).component2();
                String number = extractNumber(line.getText());
                Pair pair = number != null ? TuplesKt.to(line, number) : null;
                if (pair != null) {
                    numbers.add(pair);
                }
            }
            ArrayList longEnough = new ArrayList();
            for (Object entry : numbers) {
                String number = (String) ((Pair) entry).getSecond();
                // On a date screen, numbers under 7 characters are taken for dates and dropped.
                if (!(dateScreen && number.length() < 7)) {
                    longEnough.add(entry);
                }
            }
            ArrayList unmasked = new ArrayList();
            for (Object entry : longEnough) {
                if (!isMaskedNumber((OcrLine) ((Pair) entry).getFirst(), frame, phoneScreen, log)) {
                    unmasked.add(entry);
                }
            }
            // When three or more number lines fall in one FrequencyCounter group, the frame is
            // taken for a repeated pattern, such as a list or table, and no readings are recorded.
            Integer most = (Integer) CollectionsKt.maxOrNull((Iterable<Integer>) GroupingKt.eachCount(new FrequencyCounter(unmasked, 1)).values());
            int repeats = most != null ? most : 0;
            if (repeats < 3) {
                for (Object entry : unmasked) {
                    Pair pair = (Pair) entry;
                    recordNumber(now, (OcrLine) pair.getFirst(), tracker, (String) pair.getSecond());
                }
            } else if (log != null) {
                log.invoke("pattern: " + repeats + " number lines alike, none counted");
            }
            // Runs after recordNumber, so this frame's readings take part.
            Pair phone = detectPhoneNumber(tracker, now, (List) spokenNumbers.invoke(frame.getSide(), since), log);
            if (phone != null) {
                String text = (String) phone.getFirst();
                List list = CollectionsKt.listOf((TypedValue) phone.getSecond());
                found.add(new FrameStats("", text, list, 0L));
            }
            Pair appScreen = detectAppScreen(tracker, screenLower, now);
            if (appScreen != null) {
                String app = (String) appScreen.getFirst();
                String summary = (String) appScreen.getSecond();
                List list = CollectionsKt.listOf(new TypedValue("OTHER_APP", app));
                found.add(new FrameStats("", summary, list, 0L));
            }
            // Two or more lines with high handwriting and confidence of at least 0.7 switch off
            // the handwriting pass for the whole frame.
            int printedLines = 0;
            for (Object entry : lines) {
                Triple triple = (Triple) entry;
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                if (Intrinsics.areEqual(origin, "") && line.handwriting >= 0.6f && line.getConfidence() >= 0.7f && ++printedLines < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            boolean printedScreen = printedLines >= 2;
            Iterator it3 = lines.iterator();
            while (it3.hasNext()) {
                Triple triple = (Triple) it3.next();
                String origin = (String) triple.component1();
                OcrLine line = (OcrLine) triple.component2();
                TextKind kind = (TextKind) triple.component3();
                // Handwriting candidates: handwriting at least 0.6, score at least 0.75, height at
                // least 0.03, not SHORT, and at least 3 letters or digits.
                if (!printedScreen && !(line.handwriting < 0.6f) && !(line.score < 0.75f) && !(line.getHeight() < 0.03f) && kind != TextKind.SHORT) {
                    String text = line.getText();
                    int count = 0;
                    for (int i = 0; i < text.length(); i++) {
                        if (Character.isLetterOrDigit(text.charAt(i))) {
                            count++;
                        }
                    }
                    if (count >= 3) {
                        if (isRepeatedLetters(line.getText())) {
                            if (log != null) {
                                log.invoke("hand: \"" + StringsKt.take(line.getText(), 40) + "\" letter repeated 3+ times, junk");
                            }
                            continue;
                        }
                        String lineText = line.getText();
                        boolean noLetters = true;
                        for (int i = 0; i < lineText.length(); i++) {
                            if (Character.isLetter(lineText.charAt(i))) {
                                noLetters = false;
                                break;
                            }
                        }
                        // A line without letters counts only when it yields a number, and that
                        // number must have some piece of 3 or more characters after splitting.
                        if (noLetters) {
                            if (extractNumber(line.getText()) == null) {
                                continue;
                            }
                            ArrayList pieces = (ArrayList) CollectionsKt.flatten(splitIntoWordGroups(line.getText()));
                            boolean allShort = true;
                            for (Object piece : pieces) {
                                if (((String) piece).length() >= 3) {
                                    allShort = false;
                                    break;
                                }
                            }
                            if (allShort) {
                                continue;
                            }
                        }
                        if (!isRejectedDefault(line, frame, phoneScreen, log)) {
                            float skin = line.skin;
                            // A skin value in [0, 0.5] means the text is not on a hand. A negative
                            // skin value skips this test.
                            if (0.0f <= skin && skin <= 0.5f) {
                                if (log != null) {
                                    log.invoke("mask: \"" + StringsKt.take(line.getText(), 40) + "\" not on skin ("
                                            + String.format(Locale.ROOT, "", Arrays.copyOf(new Object[]{Float.valueOf(line.skin)}, 1)) + "), not a hand");
                                }
                                continue;
                            }
                            // Mask 32 turns off both the filter and the distance limit, so the
                            // nearest handwriting track anywhere in the frame is reused.
                            TrackedBox track = findOrCreateTrack(tracker.getHandwritingBoxes(), line, now, tracker, null, 32);
                            String label = line.getText();
                            // Lines whose origin tag differs from the one compared here lose 1.0
                            // of confidence, so their reading becomes the label only when no
                            // better-tagged reading exists.
                            float confidence = Intrinsics.areEqual(origin, "") ? line.getConfidence() : line.getConfidence() - 1.0f;
                            if (confidence > track.score) {
                                track.label = label;
                                track.score = confidence;
                                track.bestReadingMs = now;
                            }
                            // markDone only happens once the text reads as a name, handle or
                            // number, and reporting below requires that.
                            if (isNameLike(line.getText())) {
                                track.markDone();
                            }
                            boolean settled = track.persistent && track.getScore() >= 0.7f;
                            // Reported once per track: seen in at least two frames, done, not
                            // settled persistent, best reading within 60 s, and at least 30 s
                            // since the session's last handwriting report.
                            if (track.count >= 2 && track.isDone() && !track.reported && !settled && now - track.getBestReadingMs() < 60000L
                                    && now - tracker.getLastHandwritingMs() >= 30000L) {
                                track.reported = true;
                                tracker.setLastHandwritingMs(now);
                                String best = track.label;
                                List list = CollectionsKt.listOf(new TypedValue("HAND_WRITING", best));
                                found.add(new FrameStats(origin, best, list, track.bestReadingMs));
                            }
                        }
                    }
                }
            }
            return found;
        }
    }

    /**
     * True when readable lines show profile-style UI: one phrase from socialUiPhraseRegex, or at
     * least two distinct items from friendUiRegex.
     */
    public static boolean hasSocialText(ArrayList lines) {
        ArrayList sureLines = new ArrayList();
        for (Object entry : lines) {
            Triple triple = (Triple) entry;
            String origin = (String) triple.getFirst();
            OcrLine line = (OcrLine) triple.getSecond();
            if (Intrinsics.areEqual(origin, "")) {
                float confidence = line.confidence;
                // Only lines with no reported confidence or confidence of at least 0.4 are joined.
                if (!(confidence <= 0.0f) && !(confidence >= 0.4f)) {
                    continue;
                }
                sureLines.add(entry);
            }
        }
        String joined = CollectionsKt.joinToString(sureLines, " ", "", "", -1, "...", new JoinSeparatorFormatter(14));
        Locale locale = Locale.ROOT;
        String lower = LocaleText.lowercase(locale, "ROOT", joined, locale, "toLowerCase(...)");
        if (!socialUiPhraseRegex.containsMatchIn(lower)) {
            Sequence matches = friendUiRegex.findAll(lower, 0);
            JoinSeparatorFormatter mapper = new JoinSeparatorFormatter(15);
            Sequence mapped = SequencesKt.map(matches, mapper);
            ResultMapper selector = new ResultMapper(4);
            // Matches are mapped, then made distinct by the ResultMapper key, so a word repeated
            // on screen counts once.
            Iterator distinct = SequencesKt.distinctBy(mapped, selector).iterator();
            int count = 0;
            while (distinct.hasNext()) {
                distinct.next();
                if (++count < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            if (count < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text matches repeatedLetterRegex after lowercasing. Any ASCII or Devanagari
     * digit, '_', '.' or '@' excludes it, so handles and numbers are never junked here.
     */
    public static boolean isRepeatedLetters(String text) {
        String trimmed = StringsKt.trim(text).toString();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (('0' <= c && c < ':') || ('\u0966' <= c && c < '\u0970') || StringsKt.contains("_.@", c, false)) {
                return false;
            }
        }
        Locale locale = Locale.ROOT;
        String lower = LocaleText.lowercase(locale, "ROOT", trimmed, locale, "toLowerCase(...)");
        return repeatedLetterRegex.containsMatchIn(lower);
    }

    /**
     * Returns the tracked box this line belongs to and moves the box onto the line, creating a box
     * when none matches.
     */
    public static TrackedBox findOrCreateTrack(ArrayList tracks, OcrLine ocrLine, long now, ScanSession scanSession, SwitchLambda filter, int mask) {
        // mask bit 16 set: only tracks near the line; bit 32 set: no filter
        boolean anyDistance = (mask & 16) == 0;
        SwitchLambda check;
        if ((mask & 32) != 0) {
            check = null;
        } else {
            check = filter;
        }
        // Expired tracks are removed first, so a returning text after a long gap starts a new
        // track.
        CollectionsKt.removeAll(tracks, new TimeoutFilter(now, 2));
        ArrayList candidates = new ArrayList();
        for (Object obj : tracks) {
            TrackedBox track = (TrackedBox) obj;
            if ((anyDistance || Math.hypot(track.x - ocrLine.getCenterX(), track.y - ocrLine.getCenterY()) <= 0.15d)
                    && (check == null || (Boolean) check.invoke(track))) {
                candidates.add(obj);
            }
        }
        // The nearest candidate wins, and the first wins on equal distance.
        Object nearest = null;
        Iterator it = candidates.iterator();
        if (it.hasNext()) {
            nearest = it.next();
            if (it.hasNext()) {
                TrackedBox first = (TrackedBox) nearest;
                double distance = Math.hypot(first.x - ocrLine.getCenterX(), first.y - ocrLine.getCenterY());
                do {
                    Object next = it.next();
                    TrackedBox other = (TrackedBox) next;
                    double otherDistance = Math.hypot(other.x - ocrLine.getCenterX(), other.y - ocrLine.getCenterY());
                    if (Double.compare(distance, otherDistance) > 0) {
                        nearest = next;
                        distance = otherDistance;
                    }
                } while (it.hasNext());
            }
        }
        TrackedBox track = (TrackedBox) nearest;
        if (track == null) {
            // The persistent flag is set on tracks created within the first 15 s of the session.
            track = new TrackedBox(ocrLine.getCenterX(), ocrLine.getCenterY(), now, now - scanSession.startMs <= 15000L);
            tracks.add(track);
        }
        // count rises once per frame time, so two lines in one frame matched to the same track add
        // only one.
        if (track.lastSeenMs != now) {
            track.count++;
        }
        track.x = ocrLine.getCenterX();
        track.y = ocrLine.getCenterY();
        track.lastSeenMs = now;
        return track;
    }

    /**
     * One session per call and track key. Entries that LogLinePrinter matches for this frame are
     * removed on each call, before the lookup.
     */
    public static ScanSession getTracker(OcrFrame frame) {
        String key = StringConcat.join(frame.callId, "|", frame.track);
        Set entries = trackers.entrySet();
        CollectionsKt.removeAll(entries, new LogLinePrinter(frame, 0));
        Object session = trackers.get(key);
        if (session == null) {
            session = new ScanSession(frame.sessionStartMs);
            trackers.put(key, session);
        }
        ScanSession tracker = (ScanSession) session;
        // cursorMs records the time of the frame being processed.
        tracker.cursorMs = frame.timeMs;
        return tracker;
    }

    /**
     * Adds one number reading to the session's pending entries, joining it to the nearest matching
     * entry or starting a new one. detectPhoneNumber later combines these readings.
     */
    public static void recordNumber(long now, OcrLine ocrLine, ScanSession tracker, String number) {
        ArrayList pending = tracker.pending;
        CollectionsKt.removeAll(pending, new TimeoutFilter(now, 1));
        ArrayList candidates = new ArrayList();
        for (Object obj : pending) {
            CacheEntry entry = (CacheEntry) obj;
            // A match needs a reading within 4 s, a centre within 0.15, and text within 40% edit
            // distance of the longer one. For example, "98765?3210" and "9876543210" differ by 0,
            // under the 4 allowed.
            if (now - entry.lastSeenMs <= 4000L && Math.hypot(entry.x - ocrLine.getCenterX(), entry.y - ocrLine.getCenterY()) <= 0.15d
                    && editDistance(reconstructText(entry), number) <= Math.max(number.length(), reconstructText(entry).length()) * 0.4d) {
                candidates.add(obj);
            }
        }
        Iterator it = candidates.iterator();
        Object nearest;
        if (!it.hasNext()) {
            nearest = null;
        } else {
            nearest = it.next();
            if (it.hasNext()) {
                CacheEntry first = (CacheEntry) nearest;
                double distance = Math.hypot(first.x - ocrLine.getCenterX(), first.y - ocrLine.getCenterY());
                do {
                    Object next = it.next();
                    CacheEntry other = (CacheEntry) next;
                    double otherDistance = Math.hypot(other.x - ocrLine.getCenterX(), other.y - ocrLine.getCenterY());
                    if (Double.compare(distance, otherDistance) > 0) {
                        nearest = next;
                        distance = otherDistance;
                    }
                } while (it.hasNext());
            }
        }
        CacheEntry entry = (CacheEntry) nearest;
        if (entry == null) {
            entry = new CacheEntry(ocrLine.getCenterX(), ocrLine.getCenterY(), now, now);
            pending.add(entry);
        }
        // Readings accumulate, and reconstructText later votes over them.
        entry.texts.add(number);
        entry.x = ocrLine.getCenterX();
        entry.y = ocrLine.getCenterY();
        entry.lastSeenMs = now;
    }

    /**
     * Letters that do not stand in for digits, plus '%' and '?'. For example, 'k' is true and 'o'
     * is false.
     */
    public static boolean isNameChar(char c) {
        return (Character.isLetter(c) && !((Map) digitLookalikes).containsKey(c)) || StringsKt.contains("%?", c, false);
    }

    /**
     * Because of type erasure, the cast to T is unchecked, so any Throwable, checked or not, is
     * rethrown unchanged without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
