package app.pii;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codes for normalized words, loaded from a JSON object with a "words" table
 * (word -> code) and a "repeat" table (word -> count).
 */
public abstract class PhoneticCodes {
    public static final PhoneticCodes INSTANCE = new PhoneticCodes() { };

    /**
     * load replaces wordMap and repeatMap one after the other, so a reader can briefly see the new
     * word table with the old repeat table.
     */
    public static volatile Map<String, String> wordMap = Collections.emptyMap();
    public static volatile Map<String, Integer> repeatMap = wordMap == null ? null : Collections.emptyMap();

    /** The code for a word; for a token made only of digits and "+-./" that
     *  holds at least one digit, its digits. Null for an empty or unknown word. */
    public static String lookup(String tok) {
        // Examples: "+49-30/1234" gives "49301234"; "12ab" is looked up as a word.
        if (tok.length() == 0) {
            return null;
        }
        var first = -1;
        for (var i = 0; i < tok.length(); i++) {
            if (Character.isDigit(tok.charAt(i))) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            return wordMap.get(normalize(tok));
        }
        for (var i = 0; i < tok.length(); i++) {
            var ch = tok.charAt(i);
            if (!Character.isDigit(ch) && "+-./".indexOf(ch) < 0) {
                return wordMap.get(normalize(tok));
            }
        }
        var sb = new StringBuilder();
        for (var i = 0; i < tok.length(); i++) {
            var ch = tok.charAt(i);
            if (Character.isDigit(ch)) sb.append(ch);
        }
        return sb.toString();
    }

    public static boolean isKnown(String tok) {
        // Tables are keyed by normalized form, so both must store keys as normalize produces them.
        return repeatMap.containsKey(normalize(tok));
    }

    /** Lower-cases with Locale.ROOT, so the result does not depend on the
     *  device locale, keeps only a..z, folds aa -> a, ee -> i, oo -> u,
     *  w -> v and z -> j, collapses runs of one letter and drops a final 'a'
     *  from words longer than three letters. */
    public static String normalize(String word) {
        var s = word.toLowerCase(Locale.ROOT);
        var dropped = new StringBuilder();
        for (var i = 0; i < s.length(); i++) {
            var c = s.charAt(i);
            // Non-ASCII letters are dropped, e.g. "José" becomes "jos".
            if (c >= 'a' && c < 'z' + 1) {
                dropped.append(c);
            }
        }
        s = dropped.toString();
        // Replacements run before the collapse: "Weena" becomes "wina", then "vina", then "vin"
        // after the final 'a' drop.
        s = s.replace("aa", "a").replace("ee", "i").replace("oo", "u");
        s = s.replace('w', 'v').replace('z', 'j');
        var collapsed = new StringBuilder(s.length());
        for (var i = 0; i < s.length(); i++) {
            var c = s.charAt(i);
            if (collapsed.length() == 0 || collapsed.charAt(collapsed.length() - 1) != c) {
                collapsed.append(c);
            }
        }
        // Counted after collapsing: "mala" becomes "mal", "ana" stays.
        if (collapsed.length() > 3 && collapsed.toString().endsWith("a")) {
            collapsed.setLength(collapsed.length() - 1);
        }
        return collapsed.toString();
    }

    public static void load(String json) throws JSONException {
        var root = new JSONObject(json);
        var words = root.getJSONObject("words");
        Map<String, String> wordCodes = new LinkedHashMap<>();
        for (Iterator<String> keys = words.keys(); keys.hasNext();) {
            var key = keys.next();
            wordCodes.put(key, words.getString(key));
        }
        // A missing "repeat" table throws before either table is replaced.
        var repeat = root.getJSONObject("repeat");
        Map<String, Integer> repeatCodes = new LinkedHashMap<>();
        for (Iterator<String> keys = repeat.keys(); keys.hasNext();) {
            var key = keys.next();
            repeatCodes.put(key, repeat.getInt(key));
        }
        wordMap = wordCodes;
        repeatMap = repeatCodes;
    }

    /** Drops combining marks, turns non-ASCII digits into ASCII ones and
     *  removes apostrophes that stand between two ASCII letters. */
    public static String clean(String script) {
        var normalized = new StringBuilder(script.length());
        for (var i = 0; i < script.length(); i++) {
            var ch = script.charAt(i);
            // Only separate combining marks go: "e" plus U+0301 becomes "e"; a precomposed "é" is
            // kept.
            if (Character.getType(ch) == Character.NON_SPACING_MARK) {
                continue;
            }
            // Digits outside '0'..'9', e.g. U+0663, become their ASCII digit '3'.
            if (Character.isDigit(ch) && (ch < '0' || ch >= ('9' + 1))) {
                var value = Character.digit(ch, 10);
                normalized.append(value >= 0 ? (char) ('0' + value) : ch);
            } else {
                normalized.append(ch);
            }
        }
        var text = new StringBuilder(normalized.length());
        for (var i = 0; i < normalized.length(); i++) {
            var ch = normalized.charAt(i);
            var isApostrophe = ch == '\'' || ch == '\u2019';
            // "O'Brien" becomes "OBrien"; apostrophes at either end or next to a digit are kept.
            if (isApostrophe && i > 0 && i < normalized.length() - 1) {
                var before = normalized.charAt(i - 1);
                var after = normalized.charAt(i + 1);
                if ((before >= 'a' && before <= 'z' || before >= 'A' && before <= 'Z')
                        && (after >= 'a' && after <= 'z' || after >= 'A' && after <= 'Z')) {
                    continue;
                }
            }
            text.append(ch);
        }
        return text.toString();
    }
}
