/*
 * Turns text into string features and hashes them into 65536 buckets for PiiModel. splitWords
 * cleans, lowercases and tokenizes the text. extractFeatures builds word, shape, character n-gram,
 * bigram and run features from those tokens. hashFeatures maps each feature to a bucket index. The
 * only shared state is the constant token pattern.
 */
package app.pii;

import app.sessions.JoinSeparatorFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public abstract class TextFeatures {
    /**
     * A token is a maximal run of characters that are not whitespace, Unicode separators or the
     * listed punctuation; dots, @, hyphens and digits stay inside tokens.
     */
    public static final Regex TOKEN_PATTERN = new Regex("[^\\s\\p{Z},!?;:()\"'\\[\\]{}|]+");

    public static int[] hashFeatures(ArrayList features) {
        String feature;
        // Empty input yields bucket 0 rather than an empty array, which keeps PiiModel's averaging
        // from dividing by zero.
        if (features.isEmpty()) {
            return new int[]{0};
        }
        int size = features.size();
        int[] buckets = new int[size];
        for (int i = 0; i < size; i++) {
            feature = (String) features.get(i);
            Intrinsics.checkNotNullParameter(feature, "s");
            byte[] bytes = feature.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // 32-bit FNV-1a over the UTF-8 bytes: each unsigned byte is xored in, then multiplied,
            // and int overflow performs the mod 2^32.
            int hash = -2128831035;
            for (byte b : bytes) {
                hash = (hash ^ (b & 255)) * 16777619;
            }
            // Masking reads the hash as unsigned before the modulo, so buckets lie in 0..65535; a
            // hash of −1 becomes 4294967295, which is bucket 65535.
            buckets[i] = (int) ((((long) hash) & 4294967295L) % 65536);
        }
        return buckets;
    }

    public static ArrayList extractFeatures(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        List<String> words = splitWords(text);
        ArrayList features = new ArrayList(words.size() * 12);
        String empty = "";
        for (String word : words) {
            features.add("w:" + word);
            int n = 3;
            boolean hasDigit = false;
            for (int k = 0; k < word.length(); k++) {
                if (Character.isDigit(word.charAt(k))) {
                    hasDigit = true;
                }
            }
            if (hasDigit || StringsKt.contains((CharSequence) word, '@', false)) {
                StringBuilder sb = new StringBuilder();
                // Starting from a space ensures the first letter is always appended.
                char last = 32;
                for (int k = 0; k < word.length(); k++) {
                    char c = word.charAt(k);
                    if (Character.isDigit(c)) {
                        c = '0';
                    } else if (Character.isLetter(c)) {
                        c = 'a';
                    }
                    if (c != 'a' || last != 'a') {
                        sb.append(c);
                        last = c;
                    }
                }
                String shape = sb.toString();
                Intrinsics.checkNotNullExpressionValue(shape, "toString(...)");
                features.add("shape:".concat(shape));
            }
            // Only digit-free words get code-point n-grams of lengths 3, 4 and 5 over the word
            // wrapped in < and >; hi gives c:<hi, c:hi> and c:<hi>, and none of length 5.
            if (!hasDigit) {
                // Works on code points, so a surrogate pair is never split across n-grams.
                int[] codePoints = ("<" + word + ">").codePoints().toArray();
                while (n < 6) {
                    int lastStart = codePoints.length - n;
                    if (lastStart >= 0) {
                        int start = 0;
                        while (true) {
                            features.add("c:".concat(new String(codePoints, start, n)));
                            if (start == lastStart) {
                                break;
                            }
                            start++;
                        }
                    }
                    n++;
                }
            }
        }
        int pairCount = words.size() - 1;
        for (int i = 0; i < pairCount; i++) {
            // Adjacent word pairs, e.g. b:my_number.
            features.add("b:" + words.get(i) + "_" + words.get(i + 1));
        }
        // The empty entry after the words never takes the isKnown branch, so unless lookup returns
        // a code for it, it emits any run that reaches the last word.
        ArrayList wordsThenEnd = (ArrayList) CollectionsKt.plus((java.util.Collection) words, empty);
        int count = wordsThenEnd.size();
        boolean afterTens = false;
        String current = empty;
        int run = 0;
        // Accumulates a run length over consecutive coded words; a word that breaks the chain emits the run.
        for (int i = 0; i < count; i++) {
            current = (String) wordsThenEnd.get(i);
            String code = PhoneticCodes.lookup(current);
            if (code != null) {
                // A code beginning with T adds 2 and sets afterTens; a single-character code right
                // after it adds nothing; any other code adds its length. Example: codes T2, 4, 55,
                // then an unmatched word give run 2, 2, 4 and emit run:4.
                if (StringsKt.startsWith(code, "T", false)) {
                    run += 2;
                    afterTens = true;
                } else if (afterTens && code.length() == 1) {
                    afterTens = false;
                } else {
                    run += code.length();
                    afterTens = false;
                }
            } else if (current.length() > 0 && PhoneticCodes.isKnown(current)) {
                run++;
                afterTens = false;
            } else {
                // Runs under 3 are dropped and longer runs capped, so a run of 20 emits run:16.
                if (run >= 3) {
                    features.add("run:" + Math.min(run, 16));
                }
                run = 0;
                afterTens = false;
            }
        }
        return features;
    }

    public static List splitWords(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // PhoneticCodes.clean runs before lowercasing; Locale.ROOT keeps case mapping independent
        // of the device locale.
        String cleaned = PhoneticCodes.clean(text);
        Locale locale = Locale.ROOT;
        String lower = cleaned.toLowerCase(locale);
        // Each regex match is mapped through JoinSeparatorFormatter(28) before being collected
        // into the list.
        return SequencesKt.toList(SequencesKt.map(TOKEN_PATTERN.findAll(lower, 0), new JoinSeparatorFormatter(28)));
    }
}
